/* Stand-in for MBSUtil of the maker's BlackBerry IDE core (com.alrarix.tools.ide.bbt.internal.core.mbs): the CPU of a build configuration. */
package com.alrarix.tools.ide.bbt.internal.core.mbs;

import com.alrarix.tools.ide.utils.target.TargetCPU;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

public class MBSUtil {

	/** @return the CPU the configuration builds for, NULL when it has none */
	public static TargetCPU.Variant getCPU(ICConfigurationDescription configDesc) {
		IConfiguration config = configDesc == null ? null : ManagedBuildManager.getConfigurationForDescription(configDesc);
		return config == null ? TargetCPU.Variant.NULL : TargetCPU.Variant.fromKey(config.getCPU());
	}

	/** @return the variant the packager names (the variants here are already those) */
	public static TargetCPU.Variant normalize(TargetCPU.Variant variant) {
		return variant;
	}
}
