package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.internal.core.mbs.BuildStyle;
import com.alrarix.tools.utils.StringUtil;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * Utility class that reads/sets custom launch configuration attributes.
 */
public class BBTLaunchConfigurationAttributes {
	
	private BBTLaunchConfigurationAttributes() {
		//Not to be instantiated.
	}
	
	/**
	 * Path to the BAR package source project to include during packaging (relative to the C project).
	 */
	public static final String BAR_PACKAGING_FOLDER="com.alrarix.tools.ide.bbt.debug.core.BARPackagingFolder";
	
	/**
	 * Extra options to pass to the package command when packaging in 'release' mode.
	 */
	public static final String BAR_PACKAGING_OPTIONS = "com.alrarix.tools.ide.bbt.debug.core.BARPackagingExtraOptions";
	
	/**
	 * Indicate if the BAR is packaged in an optimized format for use by QDE
	 */
	public static final String BAR_PACKAGING_REL_MODE = "com.alrarix.tools.ide.bbt.debug.core.BARPackagingRelMode";
	
	/**
	 * Indicate if the BAR package should be signed or not.
	 */
	public static final String BAR_PACKAGING_SIGN = "com.alrarix.tools.ide.bbt.debug.core.BARPackagingSign";
	
	/**
	 * Identifies the option to enable the entryPoint
	 */
	public static final String ATTR_ENTRY_POINT = "com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch.ENTRY_POINT_ATTR";
	
	/**
	 * Identifies the option to attach to the program on startup
	 */
	public static final String ATTR_ATTACH_ON_STARTUP = "com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch.ATTACH_ON_STARTUP_ATTR";
	
	/**
	 * Identifies the runtime wrapper launch option
	 */
	public static final String RUNTIME_WRAPPER = "com.alrarix.tools.ide.bbt.debug.core.RuntimeWrapper";
	
	/**
	 * Indicates if the configuration has the BAR packaging path attribute defined.
	 * @param config Launch configuration to be tested.
	 * @return True if the attribute is defined.
	 */
	public static boolean hasBARPackagingPath(ILaunchConfiguration config) {
		boolean result = false;
		try {
			result = config.hasAttribute(BAR_PACKAGING_FOLDER);
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}		
		return result;
	}
	
	/**
	 * Attempt to return the BAR packaging path attribute. If the attribute is not defined,
	 * then return the empty string. The path is relative to the project. No path separator
	 * is guaranteed.
	 * @param config Launch configuration to be tested.
	 * @return Packaging path setting. Never null.
	 */
	public static String getRawBARPackagingPath(ILaunchConfiguration config) {
		String result ="";
		try {
			result = config.getAttribute(BAR_PACKAGING_FOLDER,"");
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}
		return result;
	}

	public static String getBARPackagingExtraOptions(ILaunchConfiguration config) {
		String result = "";
		try {
			result = config.getAttribute(BAR_PACKAGING_OPTIONS, "");
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}
		return result;
	}
	
	/**
	 * Return the workspace path to use for BAR packaging, starting with the project name.
	 * If the BAR_PACKAGING_FOLDER attribute is blank, the default location from
	 * {@link #getDefaultBARPackagingPath(ICConfigurationDescription)} is used.
	 * 
	 * @param config Launch configuration to be tested.
	 * @param cconfig Active configuration
	 * @return Workspace path object. Never null.
	 */
	public static IPath getBARPackagingPath(ILaunchConfiguration config, ICConfigurationDescription cconfig) {
		String path = getRawBARPackagingPath(config);		
		IPath result;
		if ( StringUtil.isBlank(path)) {
			result = getDefaultBARPackagingPath(cconfig);
		} else {
			result = cconfig.getProjectDescription().getProject().getFullPath().append(path);
		}
		return result;
	}

	/**
	 * Return the default BAR packaging location for the given project.
	 * The path is an absolute path in the workspace, starting with the project name.
	 * For managed builds, the configuration folder is used. Otherwise, if the entry point
	 * is defined inside the project, use its parent folder; else return the project root folder.
	 * @param cconfig Active configuration. No entry point returns the project root folder.
	 * @return IPath of the directory. Never null.
	 */
	public static IPath getDefaultBARPackagingPath(ICConfigurationDescription cconfig) {
		IPath base = cconfig.getProjectDescription().getProject().getFullPath();
		IPath result = base;
		IConfiguration config = ManagedBuildManager.getConfigurationForDescription(cconfig);
		if ( config != null && BuildStyle.MANAGED.matches( config)) {
			result = result.append(new Path(config.getName()));
		} else {
			BlackBerryTabletXML bbtXML = BBTLaunchUtils.getBlackBerryTabletXML(cconfig.getProjectDescription().getProject());
			IBBTConfiguration bbtConfig = bbtXML == null ? null : bbtXML.getConfiguration().getChild(cconfig.getName());
			//retrieve the entry point of that configuration
			BBTAsset entryPoint = bbtConfig == null ? null : bbtConfig.getEntryPoint();		
			if (entryPoint != null){
				IPath progPath = entryPoint.getLocalOSPath(bbtConfig);
				//get project location
				IPath resolvedBase = cconfig.getProjectDescription().getProject().getLocation();
				//check is the entry program is in the workspace
				if (progPath != null && resolvedBase.isPrefixOf(progPath)) {
					progPath = progPath.makeRelativeTo(resolvedBase);
					if ( progPath.segmentCount() > 1) {
						result = result.append( progPath.removeLastSegments(1));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Return BAR_PACKAGING_REL_MODE option value
	 */
	public static boolean getBARPackagingRelMode(ILaunchConfiguration config) {
		String result="";
		try {
			result = config.getAttribute(BAR_PACKAGING_REL_MODE, "false");
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}
		return Boolean.valueOf(result);
	}
	
	/**
	 * Return BAR_PACKAGING_SIGN option value
	 */
	public static boolean getBARPackagingSign(ILaunchConfiguration config) {
		String result="";
		try {
			result = config.getAttribute(BAR_PACKAGING_SIGN, "false");
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}
		return Boolean.valueOf(result);
	}		

	/**
	 * Remove the BAR packaging path attribute from the launch configuration working copy.
	 * @param config Launch configuration working copy.
	 */
	public static void removeBARPackagingPath(ILaunchConfigurationWorkingCopy config) {
		config.removeAttribute(BAR_PACKAGING_FOLDER);
	}
	
	/**
	 * Set up the BAR packaging path attribute on the launch configuration working copy.
	 * @param config Launch configuration working copy object to modify.
	 * @param path New relative packaging value for BAR_PACKAGING_FOLDER.
	 */
	public static void setBARPackagingPath(ILaunchConfigurationWorkingCopy config, String path) {
		config.setAttribute(BAR_PACKAGING_FOLDER, StringUtil.safeBlank(path));
	}

	/**
	 * Set up the 'Extra Options' to be added to the BAR packaging command line when packaging in 'release' mode.
	 * @param config Launch configuration working copy object to modify.
	 * @param options New 'extra options' value for BAR_PACKAGING_OPTIONS.
	 */
	public static void setBARPackagingExtraOptions(ILaunchConfigurationWorkingCopy config, String options) {
		config.setAttribute(BAR_PACKAGING_OPTIONS, StringUtil.safeBlank(options));
	}
	
	/**
	 * Set up the BAR packaging rel mode attribute on the launch configuration working copy.
	 * @param config Launch configuration working copy object to modify.
	 * @param devMode New packaging rel mode value for BAR_PACKAGING_REL_MODE.
	 */
	public static void setBARPackagingRelMode(ILaunchConfigurationWorkingCopy config, boolean devMode) {
		config.setAttribute(BAR_PACKAGING_REL_MODE, String.valueOf(devMode));
	}

	/**
	 * Set up the BAR packaging sign attribute on the launch configuration working copy.
	 * @param config Launch configuration working copy object to modify.
	 * @param sign New packaging sign value for BAR_PACKAGING_SIGN.
	 */
	public static void setBARPackagingSign(ILaunchConfigurationWorkingCopy config, boolean sign) {
		config.setAttribute(BAR_PACKAGING_SIGN, String.valueOf(sign));
	}

	public static void setDefaultsForUpload(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute( "com.alrarix.tools.ide.bbt.debug.core.upload", "upload_sync");
		setBARPackagingExtraOptions(configuration, ""); //$NON-NLS-1$		
		setBARPackagingRelMode(configuration, false);
		setBARPackagingSign(configuration, false);
	}
	
	public static String getRuntimeWrapperOption(ILaunchConfiguration config) {
		String result = "";
		try {
			result = config.getAttribute(RUNTIME_WRAPPER, "");
		} catch (CoreException e) {
			BBTDebugCore.log(e.getStatus());
		}
		return result;		
	}
}
