/* Stand-in for DeviceInfo of the BlackBerry SDK core (com.alrarix.tools.bbt.core): the device's properties as the deployer lists them. */
package com.alrarix.tools.bbt.core.deployment;

public class DeviceInfo {

	public enum DeviceHardwareType {
		PRODUCTION, DEVELOPMENT, SIMULATOR
	}

	private final DeviceHardwareType hardwareType;
	private final String osVersion;
	private final boolean workPerimeter;

	public DeviceInfo(DeviceHardwareType hardwareType, String osVersion, boolean workPerimeter) {
		this.hardwareType = hardwareType;
		this.osVersion = osVersion;
		this.workPerimeter = workPerimeter;
	}

	public DeviceHardwareType getHardwareType() {
		return hardwareType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public boolean isWorkPerimeter() {
		return workPerimeter;
	}
}
