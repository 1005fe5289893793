/* Stand-in for IQNXProcess of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.core): the launch's
 * process for a process on a QNX target. */
package com.alrarix.tools.ide.qde.debug.core;

import org.eclipse.debug.core.model.IProcess;

public interface IQNXProcess extends IProcess {
}
