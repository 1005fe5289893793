/* Stand-in for TargetUtil of the BlackBerry SDK core (com.alrarix.tools.bbt.core): finds the debug token a device needs. */
package com.alrarix.tools.bbt.core.targets;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.core.deployment.DeviceInfo.DeviceHardwareType;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public final class TargetUtil {

	private TargetUtil() {
	}

	/**
	 * @return the debug token file to package a development app with for this device: none for the
	 *         simulator, else the file of the SDK's preference DEBUG_TOKEN_PATH when it exists
	 */
	public static String discoverTargetDebugToken(ITarget target, DeviceInfo deviceInfo, IProgressMonitor monitor) {
		if (deviceInfo == null || deviceInfo.getHardwareType() == DeviceHardwareType.SIMULATOR) {
			return null;
		}
		String path = BlackBerryTabletCorePlugin.getDefault().getPreferenceStore().get("DEBUG_TOKEN_PATH", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return new File(path).isFile() ? path : null;
	}
}
