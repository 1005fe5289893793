package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.google.common.collect.ImmutableList;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.BlackBerryEntryPoint;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetUtil;
import com.alrarix.tools.ide.debug.core.ILaunchWithTarget;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.utils.target.TargetServiceCntl;
import com.alrarix.tools.ide.utils.target.TargetServiceSysInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchMode;

@SuppressWarnings("restriction")
public class BBTLaunchUtils {

	public static BlackBerryTabletXML getBlackBerryTabletXML(IProject project) {
		IBlackBerryTabletSDKDescriptor sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE
				.getSDK(BBTNativeSDK.KIND, project);
		// Null when no native SDK is registered for the project.
		return sdk == null ? null : sdk.getBlackBerryTabletXML(project);
	}

	public static IBBTConfiguration getBBTConfigByName(IProject project, String configName) {
		BlackBerryTabletXML bbtXML = BBTLaunchUtils.getBlackBerryTabletXML(project);
		return bbtXML == null ? null : bbtXML.getConfiguration().getChild(configName);
	}

	public static List<BBTAsset> getAssets(IBBTConfiguration bbtConfig) {
		// The result is an immutable copy, so callers cannot add to or remove from it. Null means
		// there is no configuration.
		return (bbtConfig != null) ? ImmutableList.copyOf(bbtConfig.getAssets(true)) : null;
	}

	/**
	 * Get the project configuration description by id. If the specified
	 * id is not found, returns the active configuration. If there is no
	 * project description null is returned.
	 */
	public static ICConfigurationDescription getProjectConfigById(IProject proj, String configId) {
		ICConfigurationDescription projConfig = null;
		ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(proj);
		if (projectDescription != null) {
			projConfig = projectDescription.getConfigurationById(configId);
			if (projConfig == null) {
				projConfig = projectDescription.getActiveConfiguration();
			}
		}
		return projConfig;
	}

	public static List<BBTAsset> getSharedLibAssets(Iterable<? extends BBTAsset> assets) {
		List<BBTAsset> sharedLibAsset = new ArrayList<BBTAsset>();
		for (BBTAsset asset : assets) {
			// Only shared-library assets are kept, in their original order.
			if (asset.getType().equals(BBTAsset.BBTAssetType.SHARED_LIBRARY))
				sharedLibAsset.add(asset);
		}
		return sharedLibAsset;
	}
	
	/**
	 * Return environment variables set through the launch configuration
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getLaunchEnvironment(ILaunchConfiguration config) {
		Map<String, String> env = new HashMap<String, String>();
		try {
			// If the attribute cannot be read, an empty map is returned instead of failing the
			// launch.
			env = config.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap());
		} catch (CoreException e) {
		}
		return env;
	}
	
	public static BBTLauncher getBBTLauncher(IQDELaunch launch, ILaunchConfigurationWorkingCopy configCopy, String launchMode, List<IQDELaunchToolDelegate> toolDelegates) throws CoreException {
		return new BBTLauncher(launch, configCopy,
				BBTTargetUtil.getBBTTargetDescriptor(launch.getTargetConnection()), launchMode, toolDelegates);
	}

	public static void connectToTarget(ILaunchWithTarget launch, BBTTargetDescriptor descriptor, IProgressMonitor monitor)
			throws CoreException {
		ITargetConnection conn = launch.getTargetConnection();
		BBTTargetUtil.connectToTarget(conn, monitor);
	}
	
	public static Map<String, String> getEnvironmentVars(ILaunchConfigurationWorkingCopy configCopy, boolean isDebugMode) {
		Map<String, String> env = BBTLaunchUtils.getLaunchEnvironment(configCopy);
		if (isDebugMode) {
			// A value the user already set is kept; the default is only added in debug mode.
			if (!env.containsKey("LD_BIND_NOW"))
				env.put("LD_BIND_NOW", "1");
		}
		return env;
	}

	public static void ensureBinary(IProject project, IPath binary, IBBTConfiguration bbtConfig, Collection<BBTAsset> assets) throws CoreException {
		if (binary == null || binary.isEmpty()) return;
		boolean found = false;
		BBTAsset oldBinary = null;
		for (Iterator<BBTAsset> iterator = assets.iterator(); iterator.hasNext();) {
			BBTAsset next = iterator.next();
			// The loop stops at the first asset whose local path equals the binary. Until then it
			// remembers the last entry-point asset seen, which is replaced only when no match is
			// found.
			if (binary.equals(next.getLocalOSPath(bbtConfig))) {
				found = true;
				break;
			} else if (next.getType() == BBTAsset.BBTAssetType.ENTRY_POINT) {
				oldBinary = next;
			}
		}
		if (!found) {
			BBTAsset newAsset;
			// The first workspace file at that location is used. Inside this project it is stored
			// project-relative, in another project as a ${workspace_loc:...} reference, and
			// outside the workspace as the absolute OS path.
			IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(binary.toFile().toURI());
			if (files.length > 0) {
				IFile file = files[0];
				if (file.getProject().equals(project)) {
					newAsset = new BBTAsset(file.getProjectRelativePath().toString(), file.getName(), BBTAsset.BBTAssetType.ENTRY_POINT);
				} else {
					newAsset = new BBTAsset("${workspace_loc:" + file.getFullPath() + "}", file.getName(), BBTAsset.BBTAssetType.ENTRY_POINT);
				}
			} else {
				newAsset = new BBTAsset(binary.toOSString(), binary.lastSegment(), BBTAsset.BBTAssetType.ENTRY_POINT);
			}
			// The new entry point is added before the old one is removed, and both changes are
			// written back to the XML file by save(). The assets collection must be modifiable, so
			// a list from getAssets cannot be passed here.
			assets.add(bbtConfig.addAsset(newAsset));
			if (oldBinary != null) {
				bbtConfig.removeAsset(oldBinary);
				assets.remove(oldBinary);
			}
			bbtConfig.getBlackBerryTabletXML().save();
		}
	}
	
	public static String getPluginID() {
		return "com.alrarix.tools.ide.bbt.debug.core";
	}
	
	/**
	 * Sends signal 25 to the launched process unless the BAR was packaged in rel mode.
	 * A "No such process" error is ignored.
	 */
	public static void releaseApplicationOnTarget(IQDELaunch launch) throws CoreException{
		// notify the kernel that the process is gone and no longer needs to be released...
		boolean relMode = Boolean.valueOf(launch.getLaunchConfiguration().getAttribute(BBTLaunchConfigurationAttributes.BAR_PACKAGING_REL_MODE,"false"));
		if ( ! relMode ) {
			// have not installed package.
			// command is service of control service
			TargetServiceCntl ctlservice =  launch.getControlService();
			try {
				int pid = launch.getLaunchService().getPid();
				ctlservice.kill(pid, 25);
			} catch (IOException e) {
				BBTDebugCore.log(e);
				// Failures whose message mentions "No such process" are only logged, since the
				// process is already gone. A null message is still rethrown.
				if (e.getMessage() == null || !e.getMessage().contains("No such process") )
				throw new CoreException(new Status(Status.ERROR,getPluginID(),"Unable to release application on target",e));
			}
		}
	}
	
	/**
	 * Migrate launch config between different versions.
	 * @param config
	 * @throws CoreException
	 */
	public static void migrateLaunchConfig(ILaunchConfigurationWorkingCopy config) throws CoreException {
		// The automatic build configuration flag is turned off, and the attribute is only written
		// when it is currently set.
		if (config.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", false)) {			
			config.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_AUTO_ATTR", false);
		}
	}
	
	/**
	 * Read the HOME variable from the target process environment over qconn and
	 * derive the location of its logs/log file from it.
	 * @return Location of the remote log file for the target program, or an empty string.
	 * @throws CoreException Error in ILaunchService or programId is invalid
	 * @throws IOException Error in qconn connection.
	 * 
	 */
	public static String getProcessLog(IQDELaunch launch) throws CoreException, IOException {
		String logFile = "";
		final String ENV_HOME_STR = "HOME=";
		int pid = launch.getLaunchService().getPid();
		
		String pidHome = "";
		TargetServiceSysInfo sysInfo = new TargetServiceSysInfo(launch.getLaunchService().getQConnSocket());
		sysInfo.getProcessesInfo();
		String env = sysInfo.getProcessEnv(pid);
		if( !env.isEmpty()){
			// The process environment arrives as NAME=value entries separated by '@'; only the
			// first HOME= entry is used, and without one an empty string is returned.
			StringTokenizer st = new StringTokenizer(env, "@");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.startsWith(ENV_HOME_STR)) {
					pidHome = token.substring(ENV_HOME_STR.length());
					break;
				}
			}
		}
		
		if(!pidHome.isEmpty()){ 
			// Drops the last segment of HOME and appends logs/log, so HOME=/a/b/data gives
			// /a/b/logs/log.
			logFile = pidHome.substring(0, pidHome.lastIndexOf("/")) + "/logs/log";
		}
		return logFile;
	}

	/**
	 * Return the process id to attach to. If it is not configured or known from the launch,
	 * the target processes are searched for a single one matching the program name.
	 */
	public static int getAttachPid(ILaunchConfiguration config, ILaunch launch) throws CoreException {
		int ATTACH_TIMEOUT = 2000;
		DataKey[] PROCESS_KEYS = new DataKey[] { IDataKeyList.sysProcesses };
		// -1 means no process id was configured.
		int pid = config.getAttribute("org.eclipse.cdt.launch.ATTACH_PROCESS_ID", -1);
		
		if (pid == -1 && launch instanceof IQDELaunch) {
			pid = ((IQDELaunch) launch).getTargetProcessId();
			// A nonpositive id from the launch is treated as unknown and triggers a search of the
			// target's process list.
			if (pid <= 0) {
				// try to find the process on the target and connect to it
				ITargetConnection connection = ((IQDELaunch) launch).getTargetConnection();
				ITargetDataElement system = connection.getTargetModel().getSystem();
				ITargetRefreshRequest request = system.createRefreshRequest(PROCESS_KEYS);
				// The process list is refreshed before reading the children, waiting up to
				// ATTACH_TIMEOUT for the target.
				request.perform(ATTACH_TIMEOUT);
				Object[] children = system.getChildren();
				File executable = CDebugUtils.verifyProgramPath(config).toFile();
				HashSet<Integer> pids = new HashSet<Integer>();
				for (Object object : children) {
					ITargetDataElement element = (ITargetDataElement) object;
					String processName = element.getName();
					// Only file names are compared, so a process at any path with the same name as
					// the program counts. Two or more matches leave pid at the launch's
					// nonpositive value rather than guessing.
					if (new File(processName).getName().equals(executable.getName()))
						pids.add(Integer.valueOf(element.getID()));
				}
				if (pids.size() == 1) {
					pid = pids.iterator().next().intValue();
				}
			}
		}
		return pid;
	}
	
	
	/**
	 * Return remote exec. folder.
	 * 
	 * @param config
	 * @throws CoreException
	 */
	public static String getProgramFolder(ILaunchConfiguration config) throws CoreException {
		String programFolder = null;
		String programName = config.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", (String) null);
		if (programName != null) {
			// PROGRAM_NAME /a/b/app yields /a/b, written with the host OS separators.
			programFolder = new Path(programName).removeLastSegments(1).toOSString();
		}
		return programFolder;
	}
	
	/**
	 * @param packageConfigId Name or Id of the CProject configuration. Cannot be null.
	 * @return Path to the 1st BSA asset.
	 */
	public static String getPackagedLaunchProgramPath(String packageConfigId, IProject project) {
		return getPackagedLaunchProgramPath(packageConfigId, project, null);
	}

	/**
	 * @param packageConfigId Name or Id of the CProject configuration. Cannot be null.
	 * @return Path to the 1st BSA asset.
	 */
	public static String getPackagedLaunchProgramPath(String packageConfigId, IProject project, String entryPointId) {
		ICConfigurationDescription projConfig = null;

		ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(project);
		// null may be returned if the project is closed, etc...
		if (projectDescription != null) {
			// The lookup tries the configuration id, then the name, then the active configuration,
			// so either form of the argument works.
			projConfig = projectDescription.getConfigurationById(packageConfigId);
			if (projConfig == null)
				projConfig = projectDescription.getConfigurationByName(packageConfigId);
			if (projConfig == null)
				projConfig = projectDescription.getActiveConfiguration();
		}
		IBBTConfiguration bbtConfig = null;
		BBTAsset prog = null;

		if (projConfig != null) {
			BlackBerryTabletXML bbtXML = BBTLaunchUtils.getBlackBerryTabletXML(project);
			bbtConfig = bbtXML == null ? null : bbtXML.getConfiguration().getChild(projConfig.getName());
			if (bbtConfig != null) {
				if (entryPointId != null) {
					BlackBerryEntryPoint bbep = bbtConfig.getEntryPoint(entryPointId);
					if (bbep != null)
						return bbep.getBinaryPath();
				}
				prog = bbtConfig.getEntryPoint(); // assume first asset to
													// launch...
			}
		}
		// A portable string uses '/' separators, which getPackagedLaunchProgramName relies on when
		// it strips the project prefix.
		return prog != null ? prog.getLocalOSPath(bbtConfig).toPortableString() : null;
	}

	/**
	 * Return nice-looking simple name/path to the first BSA asset.
	 * 
	 * @param packageConfigId Name or Id of the CProject configuration. Cannot be null.
	 * @return Path to the 1st BSA asset, relative to the root of the project if it lies
	 * inside the project, otherwise the full path. Null if no asset is found.
	 */
	public static String getPackagedLaunchProgramName(String packageConfigId, IProject project) {
		// relative to project (shorten it)
		String projectPath = project.getLocation().toPortableString();
		String binPath = getPackagedLaunchProgramPath(packageConfigId, project);
		// The trailing "/" keeps a sibling project from being shortened: with project /ws/p, the
		// path /ws/p2/a.out stays unchanged while /ws/p/a.out becomes a.out.
		if (binPath != null && binPath.startsWith(projectPath + "/")) {
			binPath = binPath.substring(projectPath.length() + 1);
		}
		return binPath;
	}
	
	public static BlackBerryEntryPoint getEntryPoint(ILaunchConfiguration configuration) throws CoreException{
		String projectName = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$
		if ( projectName.isEmpty() ) {
			return null;
		}

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if ( project == null || ! project.isOpen() ) {
			return null;
		}
		String configId = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
		ICConfigurationDescription configDesc = null;
		// Without a configuration id the active configuration of the project is used. An id that
		// is not found also falls back to the active one.
		if (configId !=null && configId.length() > 0) configDesc= getProjectConfigById(project, configId);
		else configDesc = CCorePlugin.getDefault().getProjectDescription(project).getActiveConfiguration();
		String configName = configDesc.getName();
		BlackBerryTabletXML bbtXML = getBlackBerryTabletXML(project);
		IBBTConfiguration bbtConfig = bbtXML == null ? null : bbtXML.getConfiguration().getChild(configName);
		if( bbtConfig == null ) {
			BBTDebugCore.log("Cannot find configuration for " + configDesc.getName());
			return null;
		}
		String entryPointName = configuration.getAttribute(BBTLaunchConfigurationAttributes.ATTR_ENTRY_POINT, "");
		// An empty entry-point attribute and an unknown entry-point name both fall back to the
		// first entry point of the configuration.
		if ("".equals(entryPointName)) {
			return bbtConfig.getFirstEntryPoint();
		}

		BlackBerryEntryPoint result = bbtConfig.getEntryPoint(entryPointName);
		if (result == null) {
			result = bbtConfig.getFirstEntryPoint();
		}
		return result;
	}	
	
	public static boolean isDebugSymbolNeeded(ILaunchMode launchMode) {
		String identifier = launchMode.getIdentifier();
		switch ( identifier) {
			case ILaunchManager.RUN_MODE: {
				//since symbols are required when setting a breakpoint, these remain for the debug_mode to allow for runtime change
				//symbols is disabled for run at it is not needed are should be avoided.
				return false;
			}
			case ILaunchManager.DEBUG_MODE: {
				return true;
			}
			case "runrelease":
			case "qmlDebug":
			case "qmlProfile":{
				//no debug symbol
				return false;
			}
			// Profile mode and any unrecognised mode keep debug symbols.
			case ILaunchManager.PROFILE_MODE:
			default:{
				return true;
			}
		}
	}	

}
