/*
 * Launches this configuration on whichever target the registry reports as active, and leaves the
 * run itself to a BBT launcher. The platform calls getLaunch first and passes its result to
 * launch. launch then casts that launch to IQDELaunch, so any other kind of launch fails at the
 * cast. The two remaining methods tell the build step which attribute names the build
 * configuration, and which CDT configuration to build.
 */
package com.alrarix.tools.ide.bbt.debug.ui;

import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.debug.core.ILaunchBuildConfigurationProvider;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;

import java.util.ArrayList;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Launch delegate of BBT launch configurations: launches on the active target with BBTLauncher,
 * building the project's active CDT configuration.
 */
public class BBTDSFLaunchConfigurationDelegate extends LaunchConfigurationDelegate implements ILaunchBuildConfigurationProvider {

	@Override
	public ILaunch getLaunch(ILaunchConfiguration config, String mode) throws CoreException {
		// The active target is read once, here, when the launch object is created.
		return new QDEDSFLaunch(config, mode, TargetCorePlugin.getDefault().getTargetRegistry().getActiveTarget());
	}

	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		// The launcher receives a working copy of the configuration rather than the configuration
		// itself, and a new, empty list of tool delegates.
		BBTLaunchUtils.getBBTLauncher((IQDELaunch) launch, config.getWorkingCopy(), mode, new ArrayList<IQDELaunchToolDelegate>()).launch(monitor);
	}

	public String getBuildConfigAttributeId(ILaunchConfigurationWorkingCopy config, String mode) {
		// Both arguments are ignored, so every configuration and mode get this same CDT attribute
		// key.
		return "org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR"; //$NON-NLS-1$
	}

	public ICConfigurationDescription getActiveBuildConfig(ILaunchConfigurationWorkingCopy config, IProject project, String mode, ITargetConnection target) {
		ICProjectDescription desc = CCorePlugin.getDefault().getProjectDescription(project);
		// Yields null when CDT has no project description. The configuration, mode and target are
		// unused, so the result depends on the project alone.
		return desc == null ? null : desc.getActiveConfiguration();
	}
}
