/* Stand-in for BlackBerryEntryPoint of the BlackBerry SDK core (com.alrarix.tools.bbt.core.sdk): an entry point of a configuration with its binary. */
package com.alrarix.tools.bbt.core.sdk;

public class BlackBerryEntryPoint {

	private final String id;
	private final boolean headless;
	private final String binaryPath;

	public BlackBerryEntryPoint(String id, boolean headless, String binaryPath) {
		this.id = id;
		this.headless = headless;
		this.binaryPath = binaryPath;
	}

	public String getEntryPointId() {
		return id;
	}

	/** @return true when it holds the permission _sys_run_headless */
	public boolean isHeadless() {
		return headless;
	}

	/** @return the absolute path of its binary on this machine */
	public String getBinaryPath() {
		return binaryPath;
	}
}
