/* Stand-in for IQConnDescriptor of the maker's target utilities (com.alrarix.tools.ide.utils.target): where a
 * target's qconn agent is reached; here its connection and its device stand-in. */
package com.alrarix.tools.ide.utils.target;

import com.alrarix.tools.ide.target.core.ITargetConnection;

public interface IQConnDescriptor {

	ITargetConnection getTargetConnection();

	Device getDevice();
}
