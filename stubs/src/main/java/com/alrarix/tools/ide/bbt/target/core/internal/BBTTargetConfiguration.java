/* Stand-in for BBTTargetConfiguration of the maker's BlackBerry target core (com.alrarix.tools.ide.bbt.target.core):
 * the configuration of a BlackBerry target connection; it keeps the device info the launcher got from the deployer. */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;

public class BBTTargetConfiguration implements ITargetConfiguration {

	private static final String TYPE_ID = "com.alrarix.tools.ide.bbt.target.core.BBTTarget"; //$NON-NLS-1$

	private volatile DeviceInfo deviceInfo;

	@Override
	public Type getType() {
		return TYPE_ID::equals;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
