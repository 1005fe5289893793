/* Stand-in for ITargetConnection of the maker's target core (com.alrarix.tools.ide.target.core): the IDE's
 * connection to a target over qconn. Each BBTTargetDescriptor makes its own. */
package com.alrarix.tools.ide.target.core;

import com.alrarix.tools.ide.target.core.model.ITargetDataElement;

public interface ITargetConnection {

	/** @return the target's name, its host name */
	String getName();

	boolean isConnected();

	ITargetConfiguration getTargetConfiguration();

	void addTargetConnectionListener(ITargetConnectionListener listener);

	void removeTargetConnectionListener(ITargetConnectionListener listener);

	/** @return the root of the target model, its system element */
	ITargetDataElement getTargetModel();

	/** Connects (again) to the target; the registry's listeners hear targetChanged. */
	void connect();

	/**
	 * Tells the connection's listeners "aboutToDisconnect", disconnects, then the registry's listeners hear
	 * targetChanged.
	 */
	void disconnect();
}
