/* Stand-in for CDT's CDebugCorePlugin (org.eclipse.cdt.debug.core): the singleton holding the debuggers
 * (in CDT contributed as CDebugger extensions; here the host registers them). */
package org.eclipse.cdt.debug.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CDebugCorePlugin {

	private static final CDebugCorePlugin plugin = new CDebugCorePlugin();

	private final Map<String, ICDebugConfiguration> configs = new LinkedHashMap<String, ICDebugConfiguration>();

	public static CDebugCorePlugin getDefault() {
		return plugin;
	}

	public synchronized ICDebugConfiguration[] getDebugConfigurations() {
		return configs.values().toArray(new ICDebugConfiguration[0]);
	}

	/**
	 * Stand-in-only: registers (or replaces) a debugger, as a CDebugger extension does in CDT.
	 * 
	 * @param platform e.g. "qnx"
	 * @param modes the launch modes it supports, e.g. "run", "debug"
	 */
	public synchronized void registerDebugConfiguration(String id, String platform, String... modes) {
		List<String> supported = List.of(modes);
		configs.put(id, new ICDebugConfiguration() {
			public String getID() {
				return id;
			}

			public String getPlatform() {
				return platform;
			}

			public boolean supportsMode(String mode) {
				return supported.contains(mode);
			}
		});
	}
}
