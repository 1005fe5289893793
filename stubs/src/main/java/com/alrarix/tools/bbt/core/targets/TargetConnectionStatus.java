/* Stand-in for TargetConnectionStatus of the BlackBerry SDK core (com.alrarix.tools.bbt.core). */
package com.alrarix.tools.bbt.core.targets;

public enum TargetConnectionStatus {
	CONNECTED, DISCONNECTED
}
