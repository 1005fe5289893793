/* Stand-in for CDT's ManagedBuildManager (org.eclipse.cdt.managedbuilder.core): the managed build settings of
 * a configuration description (CCorePlugin's configurations carry them). */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public class ManagedBuildManager {

	/** @return the build configuration of the description, or null */
	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfg) {
		return cfg instanceof IConfiguration ? (IConfiguration) cfg : null;
	}
}
