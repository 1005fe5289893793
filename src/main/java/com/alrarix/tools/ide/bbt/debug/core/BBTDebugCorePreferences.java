/*
 * Reads two boolean debug preferences from the plugin's instance-scope store. The
 * development-support flag goes through a private PreferenceManager subclass bound to the plugin
 * ID. The pretty-printer flag is read straight from the instance-scope node.
 */
package com.alrarix.tools.ide.bbt.debug.core;

import com.alrarix.tools.ide.core.preferences.PreferenceManager;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class BBTDebugCorePreferences {
	public static final String KEY__CS_DEVELOPMENT_SUPPORT = "cascades.enableDevelopmentSupport";
	public static final String KEY__GDB_PRETTY_PRINTERS = "cascades.enableGdbPrettyPrinters";

	/**
	 * One shared manager is created when the class loads; the private constructor keeps this class
	 * static-only.
	 */
	private static final Manager mgr = new Manager();

	private BBTDebugCorePreferences() {
	}

	public static boolean isCsDevelopmentSupportEnabled() {
		return mgr.getBoolean(KEY__CS_DEVELOPMENT_SUPPORT);
	}

	public static boolean isGdbPrettyPrintersEnabled() {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(BBTDebugCore.PLUGIN_ID);
		// The pretty printers stay enabled when the key was never set.
		return prefs.getBoolean(KEY__GDB_PRETTY_PRINTERS, true);
	}

	private static final class Manager extends PreferenceManager {
		Manager() {
			super(BBTDebugCore.PLUGIN_ID);
		}
	}

}
