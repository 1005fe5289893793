/* Stand-in for the Activator of the maker's debug core plug-in (com.alrarix.tools.ide.debug.core): its log. */
package com.alrarix.tools.ide.debug.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class Activator {

	private static final String PLUGIN_ID = "com.alrarix.tools.ide.debug.core"; //$NON-NLS-1$

	/** Logs the exception as an error in the platform log. */
	public static void log(Throwable e) {
		Platform.getLog(Activator.class).log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e));
	}
}
