/* Stand-in for BuildStyle of the maker's BlackBerry IDE core (com.alrarix.tools.ide.bbt.internal.core.mbs): how a configuration is built. */
package com.alrarix.tools.ide.bbt.internal.core.mbs;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public enum BuildStyle {
	/** The managed build makes the makefiles. */
	MANAGED;

	public boolean matches(IConfiguration config) {
		return config.isManagedBuildOn();
	}
}
