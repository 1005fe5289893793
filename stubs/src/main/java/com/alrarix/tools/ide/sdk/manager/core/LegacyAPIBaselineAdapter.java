/* Stand-in for LegacyAPIBaselineAdapter of the maker's SDK manager (com.alrarix.tools.ide.sdk.manager.core): maps an API level to a
 * legacy API baseline installed with the SDK manager. No legacy baseline is installed in this host. */
package com.alrarix.tools.ide.sdk.manager.core;

import com.alrarix.tools.utils.ExtendedVersion;

public class LegacyAPIBaselineAdapter {

	/** A legacy API baseline: the version it stands for. */
	public interface LegacyAPIBaselineDefinition {
		ExtendedVersion getVersion();
	}

	/** @return the installed legacy baseline of the API level, null when there is none (always, here) */
	public static LegacyAPIBaselineDefinition getAPIBaseline(ExtendedVersion apiLevel) {
		return null;
	}
}
