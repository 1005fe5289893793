/* Stand-in for ITarget of the BlackBerry SDK core (com.alrarix.tools.bbt.core): a device the SDK tools reach. */
package com.alrarix.tools.bbt.core.targets;

public interface ITarget {

	String getName();

	TargetConnectionStatus getConnectionStatus();
}
