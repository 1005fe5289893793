/* Stand-in for the BlackBerry SDK core plug-in (com.alrarix.tools.bbt.core): its preferences. */
package com.alrarix.tools.bbt.core;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class BlackBerryTabletCorePlugin {

	public static final String PLUGIN_ID = "com.alrarix.tools.bbt.core"; //$NON-NLS-1$

	private static final BlackBerryTabletCorePlugin DEFAULT = new BlackBerryTabletCorePlugin();

	public static BlackBerryTabletCorePlugin getDefault() {
		return DEFAULT;
	}

	/** @return the plug-in's instance-scope preferences */
	public IEclipsePreferences getPreferenceStore() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}
}
