/* Stand-in for ILaunchWithTarget of the maker's debug core (com.alrarix.tools.ide.debug.core): a launch on a target. */
package com.alrarix.tools.ide.debug.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;

public interface ILaunchWithTarget {

	ITargetConnection getTargetConnection();
}
