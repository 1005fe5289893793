/* Stand-in for BBTTargetUtil of the maker's BlackBerry target core (com.alrarix.tools.ide.bbt.target.core). */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;

import org.eclipse.core.runtime.IProgressMonitor;

public class BBTTargetUtil {

	/** @return the BlackBerry target of the connection, or null */
	public static BBTTargetDescriptor getBBTTargetDescriptor(ITargetConnection connection) {
		return connection instanceof BBTTargetDescriptor.Connection c ? c.descriptor() : null;
	}

	public static void connectToTarget(ITargetConnection connection, IProgressMonitor monitor) {
		connection.connect();
	}

	/**
	 * @return null when the named target's OS supports attaching the debugger to a headless entry point (10.2 and
	 *         later), else why not
	 */
	public static String validateHeadlessDebugTargetVer(String targetName) {
		BBTTargetDescriptor target = getBBTTargetDescriptor(
				TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(targetName));
		if (target == null) {
			return "Unknown target " + targetName; //$NON-NLS-1$
		}
		String version = target.getDevice().getOsVersion();
		String[] parts = (version + ".0").split("\\."); //$NON-NLS-1$ //$NON-NLS-2$
		int major = Integer.parseInt(parts[0]), minor = Integer.parseInt(parts[1]);
		return major > 10 || major == 10 && minor >= 2 ? null
				: "Debugging a headless entry point needs a device OS of 10.2 or later; " + targetName + " runs " + version; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
