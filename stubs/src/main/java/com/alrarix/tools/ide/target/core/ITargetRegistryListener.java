/* Stand-in for ITargetRegistryListener of the maker's target core (com.alrarix.tools.ide.target.core). */
package com.alrarix.tools.ide.target.core;

public interface ITargetRegistryListener {

	/** The connection connected or disconnected. */
	void targetChanged(ITargetConnection connection);

	void targetAdded(ITargetConnection connection);

	void targetRemoved(ITargetConnection connection);

	void activeTargetChanged(ITargetConnection connection);
}
