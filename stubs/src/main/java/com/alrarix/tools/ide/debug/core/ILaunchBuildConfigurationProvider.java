/* Stand-in for ILaunchBuildConfigurationProvider of the maker's debug core (com.alrarix.tools.ide.debug.core): a launch delegate
 * that chooses the build configuration a launch builds and runs. */
package com.alrarix.tools.ide.debug.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public interface ILaunchBuildConfigurationProvider {

	/** @return the launch attribute that holds the build configuration id */
	String getBuildConfigAttributeId(ILaunchConfigurationWorkingCopy config, String mode);

	/** @return the build configuration to use, null when the project has none */
	ICConfigurationDescription getActiveBuildConfig(ILaunchConfigurationWorkingCopy config, IProject project, String mode, ITargetConnection target);
}
