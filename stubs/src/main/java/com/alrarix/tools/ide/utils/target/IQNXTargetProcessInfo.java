/* Stand-in for IQNXTargetProcessInfo of the maker's target utilities (com.alrarix.tools.ide.utils.target): a
 * process on a QNX target (nothing calls its members through it here). */
package com.alrarix.tools.ide.utils.target;

public interface IQNXTargetProcessInfo {
}
