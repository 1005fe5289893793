/*
 * Describes one BBT launch entry, either wrapping an existing launch configuration or standing in
 * as a virtual descriptor for a project that has none. When virtual, getLaunchConfiguration builds
 * a working copy of the BBT launch type on demand. It fills in debugger, platform, project, entry
 * point, build configuration and program path attributes, saves the copy and caches it in the
 * inherited config field, so later calls return that saved configuration. Launch modes come from
 * the superclass, with QML debug and profile modes removed for open projects lacking the QML
 * nature.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal;

import com.alrarix.tools.ide.bbt.core.BBTUtil;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.debug.core.internal.launch.BBTLaunchUtils;
import com.alrarix.tools.ide.debug.core.AbstractLaunchConfigurationDescriptor;
import com.alrarix.tools.ide.debug.core.ILaunchBuildConfigurationProvider;
import com.alrarix.tools.ide.qde.debug.core.QDEDebugCorePlugin;
import com.alrarix.tools.ide.target.core.ITargetConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.ICDebugConfiguration;
import org.eclipse.cdt.debug.mi.core.IMILaunchConfigurationConstants;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchMode;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

/**
 * Launch configuration descriptor for BBT launch configurations.
 * 
 */
public class BBTLaunchConfigurationDescriptor extends AbstractLaunchConfigurationDescriptor {
	/**
	 * Nature ID whose presence on an open project keeps the qmlDebug and qmlProfile modes in
	 * getLaunchModes.
	 */
	private static final String QML_NATURE_ID = "com.rim.tad.tools.qml.core.qmlNature";

	/**
	 * Project whose nature decides the QML modes; empty when a wrapped configuration has no
	 * project attribute.
	 */
	private final String projectName;
	/**
	 * Project written to the project attribute and used for build configuration and program path
	 * lookup; it differs from projectName only through the two-project constructor.
	 */
	private final String barProjectName;
	/**
	 * For wrapped configurations without an entry point attribute this falls back to the project
	 * name.
	 */
	private final String entryPointId;

	
	/**
	 * Create virtual launch descriptor. This method uses when user has project but no launch configuration available.
	 *  
	 * @param configProvider
	 * @param project
	 * @param entryPointId
	 */
	public BBTLaunchConfigurationDescriptor(BBTLaunchConfigurationsProvider configProvider, IProject project, String entryPointId) {
		super(configProvider);
		// The single project serves as both the code project and the packaging project.
		barProjectName = projectName = project.getName();
		this.entryPointId = entryPointId;
	}

	
	/**
	 * Create virtual launch descriptor. This method uses when user has project but no launch configuration available.
	 * 
	 * @param configProvider
	 * @param project
	 * @param barProject
	 * @param entryPointId
	 */
	public BBTLaunchConfigurationDescriptor(BBTLaunchConfigurationsProvider configProvider, IProject project, IProject barProject, String entryPointId) {
		super(configProvider);
		projectName = project.getName();
		barProjectName = barProject.getName();
		this.entryPointId = entryPointId;
	}

	
	/**
	 * Create descriptor wrapping existing BBT launch configuration.
	 * 
	 * @param configProvider 
	 * @param launchConfig
	 * @throws CoreException
	 */
	public BBTLaunchConfigurationDescriptor(BBTLaunchConfigurationsProvider configProvider, ILaunchConfiguration launchConfig) throws CoreException {
		super(configProvider);
		// Both names come from one attribute, so a two-project descriptor saved earlier reads back
		// with identical names.
		barProjectName = projectName = launchConfig.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$
		String epId = launchConfig.getAttribute("com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch.ENTRY_POINT_ATTR", ""); //$NON-NLS-1$
		// For example, a configuration for project "Foo" with no entry point attribute gets
		// entryPointId "Foo".
		if (epId.isEmpty()) {
			// virtual setting for package entry points
			epId = projectName;
		}
		entryPointId = epId;

		// Setting config makes this descriptor non-virtual; see isVirtual.
		config = launchConfig;
	}

	@Override
	public String getName() {
		// Virtual descriptors are named after their entry point ID, which also names the
		// configuration created later.
		return config != null ? config.getName() : entryPointId;
	}
	
	
	/**
	 * @return launch configuration type instance {@link ILaunchConfigurationType} for this descriptor.
	 */
	@Override
	public ILaunchConfigurationType getLaunchConfigurationType() {
		// Virtual descriptors look the type up by ID; wrapped ones ask their configuration and
		// return null after logging if that fails.
		if (config == null) {
			return DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch");
		} else {
			try {
				return config.getType();
			} catch (CoreException e) {
				QDEDebugCorePlugin.log(e);
			}
		}
		return null;
	}

	
	/**
	 * @return launch configuration for this descriptor
	 */
	public ILaunchConfiguration getLaunchConfiguration() {
		// Once wrapped or created, the same configuration is returned without rebuilding it.
		if (config != null) {
			return config;
		}
		try {
			ILaunchConfigurationType cfgType = getLaunchConfigurationType();
			// A null container creates the working copy as a local configuration.
			ILaunchConfigurationWorkingCopy wc = cfgType.newInstance(null, getName());

			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// Mapping is skipped when the project does not exist, leaving the configuration with
			// no mapped resource.
			if (project.exists()) {
				wc.setMappedResources(new IResource[]{project});
			}

			// The packaging project handle is taken whether or not it exists; it feeds the build
			// configuration and program path lookups below.
			IProject barProject = ResourcesPlugin.getWorkspace().getRoot().getProject(barProjectName);
			
			// Collects every mode this descriptor offers, already filtered for the QML nature, so
			// the preferred delegate is registered for exactly that mode set.
			Set<String> modesNeeded = new HashSet<String>();
			for (ILaunchMode mode : getLaunchModes()) {
				modesNeeded.add(mode.getIdentifier());
			}
			wc.setPreferredLaunchDelegate(modesNeeded, "com.alrarix.tools.ide.bbt.debug.ui.BBTDSFLaunchConfigurationDelegate");
			// Append to the native environment instead of replacing it
			wc.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
			
			// Find the appropriate platform debugger to use
			ICDebugConfiguration[] debugConfigs = CDebugCorePlugin.getDefault().getDebugConfigurations();
			// Picks the first debugger whose platform is "qnx" and that supports any needed mode;
			// the labelled break leaves both loops at that match, and no DEBUGGER_ID is set when
			// none matches.
			debugConfigLoop:
			for (int i = 0; i < debugConfigs.length; i++) {
				if (debugConfigs[i].getPlatform().equals("qnx")) {

					for (String mode : modesNeeded) {
						if (debugConfigs[i].supportsMode(mode)) {
							wc.setAttribute("org.eclipse.cdt.launch.DEBUGGER_ID", debugConfigs[i].getID());
							break debugConfigLoop;
						}
					}
				}
			}

			// set default values to other attributes used in BBT/QNX launches
			wc.setAttribute("org.eclipse.cdt.launch.ATTR_BUILD_BEFORE_LAUNCH_ATTR", 2);
			// The debugger starts in run mode without stopping at main, with register and variable
			// bookkeeping off.
			wc.setAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", "run");
			wc.setAttribute("org.eclipse.cdt.launch.DEBUGGER_STOP_AT_MAIN", false);
			wc.setAttribute("org.eclipse.cdt.launch.ENABLE_REGISTER_BOOKKEEPING", false);
			wc.setAttribute("org.eclipse.cdt.launch.ENABLE_VARIABLE_BOOKKEEPING", false);
			wc.setAttribute("org.eclipse.cdt.launch.PLATFFORM", BBTDebugCore.QNX_BBT_PLATFORM);
			// The packaging project, not projectName, is stored as the launch project.
			wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", barProjectName);
			wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", false);
			wc.setAttribute(IMILaunchConfigurationConstants.ATTR_DEBUGGER_COMMAND_FACTORY,
					"com.alrarix.tools.ide.qde.debug.internal.core.QNXCommandFactory"); // $NON-NLS-1$
			
			wc.setAttribute("com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch.ENTRY_POINT_ATTR", entryPointId);

			// When no delegate provides build configurations, the default attribute ID stays and
			// no build configuration or program name is written.
			ILaunchBuildConfigurationProvider buildConfigProvider = getBuildConfigProvider();
			
			String BCAttributeId = "org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR";
			// Only the active mode is used here, while the preferred delegate above covers the
			// full mode set.
			String launchMode = getActiveLaunchMode().getIdentifier();
			if (buildConfigProvider != null) {
				BCAttributeId = buildConfigProvider.getBuildConfigAttributeId(wc, launchMode);
			}
			
			ICConfigurationDescription configDesc = buildConfigProvider != null
					? buildConfigProvider.getActiveBuildConfig(wc, barProject, launchMode, getActiveLaunchTarget())
					: null;
			// Without an active build configuration, PROGRAM_NAME and the solib path are left
			// unset.
			if (configDesc != null) {
				String configId = configDesc.getId();
				wc.setAttribute(BCAttributeId, configId);
				
				// The name-only branch runs only when a virtual constructor received a null entry
				// point; the wrapping constructor never leaves it null.
				String progName = (entryPointId != null) ?
						BBTLaunchUtils.getPackagedLaunchProgramPath(configId, barProject, entryPointId) :
						BBTLaunchUtils.getPackagedLaunchProgramName(configId, barProject);
				wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", progName);

				BBTUtil.updateSolibPath(wc);			
			}

			// The saved configuration is cached, making this descriptor non-virtual; on
			// CoreException config stays null and null is returned, so the next call tries again.
			config = wc.doSave();
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}
		
		return config;
	}

	
	/**
	 * Returns the first delegate registered for the active mode on this descriptor's type that
	 * also implements ILaunchBuildConfigurationProvider, or null when none does.
	 */
	private ILaunchBuildConfigurationProvider getBuildConfigProvider() throws CoreException {
		ILaunchConfigurationType configType = getLaunchConfigurationType();
		String launchMode = getActiveLaunchMode().getIdentifier();
		Set<String> modes = new HashSet<String>();
		modes.add(launchMode);
		
		for (ILaunchDelegate delegate : configType.getDelegates(modes)) {
			ILaunchConfigurationDelegate cfgDelegate = delegate.getDelegate();
			if (cfgDelegate instanceof ILaunchBuildConfigurationProvider) {
				return (ILaunchBuildConfigurationProvider) cfgDelegate;
			}
		}
		return null;
	}

	public boolean supportsTarget(ITargetConnection target) {
		// Targets without a target configuration are rejected; otherwise the configuration type
		// must match the BBT target type.
		if (target.getTargetConfiguration() != null) {
			return target.getTargetConfiguration().getType().matchesType("com.alrarix.tools.ide.bbt.target.core.BBTTarget");
		}
		return false;
	}

	/**
	 * Virtual means no configuration has been wrapped, created or set yet.
	 */
	public boolean isVirtual() {
		if (config == null)
			return true;
		return false;
	}

	
	/**
	 * @return project name in Workspace
	 */
	public String getProjectName() {
		return projectName;
	}

	
	/**
	 * @return project name (with metadata) in Workspace
	 */
	public String getBarProjectName() {
		return barProjectName;
	}

	
	/**
	 * Reset launch configuration. Used when new launch object was created.
	 *  
	 * @param config new instance of launch configuration descriptor
	 */
	public void setLaunchConfiguration(ILaunchConfiguration config) {
		// Replacing config also changes isVirtual and what getName and getLaunchConfiguration
		// return.
		this.config = config;
	}
	
	
	/**
	 * @return entry point id.
	 */
	public String getEntryPointId() {
		return entryPointId;
	}
	
	
	/**
	 * An empty project name, a closed or missing project, or a project with the QML nature returns
	 * the superclass modes unchanged.
	 */
	public ILaunchMode[] getLaunchModes() {
		ILaunchMode[] modes = super.getLaunchModes();
		
		// QML debug and profile modes are only supported for projects with the QML nature
		if (projectName.isEmpty() == false) {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			try {
				if (project.isOpen() == false || project.hasNature(QML_NATURE_ID)) {
					return modes;
				}
				List<ILaunchMode> result = new ArrayList<ILaunchMode>();
				for (int i = 0; i < modes.length; i++) {
					String identifier = modes[i].getIdentifier();
					// For example, modes run, debug and qmlDebug become run and debug for an open
					// project without the nature.
					if ("qmlDebug".equals(identifier) || "qmlProfile".equals(identifier)) {
						continue;
					}
					result.add(modes[i]);
				}
				modes = result.toArray(new ILaunchMode[result.size()]);
			} catch (CoreException e) {
				BBTDebugCore.log(e);
				// If the nature check fails, no modes are offered, which also leaves the
				// preferred-delegate mode set in getLaunchConfiguration empty.
				modes = new ILaunchMode[0];
			}
		}
		return modes;
	}
}
