/*
 * Launches a project's application on a target device and, when a PID is obtained, hands the
 * running process to the debug framework. launch(monitor) wraps doLaunch with delegate and
 * participant notifications. doLaunch runs init once and then goes through these steps: end
 * earlier launches and the running app, build a full or sync BAR (optionally signed), uninstall if
 * asked, then install, launch and hold through the deployer. Fields filled by init, a five-thread
 * executor and cached device and target data are shared across these steps. A debug event listener
 * and a target registry listener are registered in the constructor and removed either in launch's
 * cleanup or when this launch's process terminates. In debug-attach mode a PPS debug control is
 * connected and a polling job waits for the application PID.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.alrarix.bbt.packager.AbstractPackager;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool.DeploymentMethod;
import com.alrarix.tools.bbt.core.deployment.DeviceInfo;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool.PackagingMethod;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.BlackBerryEntryPoint;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.TargetUtil;
import com.alrarix.tools.bbt.internal.core.packaging.BARManifest;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.bbt.core.BBTProjectUtil;
import com.alrarix.tools.ide.bbt.core.packaging.INativeAsset;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCorePreferences;
import com.alrarix.tools.ide.bbt.debug.core.DebugControlFactory;
import com.alrarix.tools.ide.bbt.debug.core.IDebugControl;
import com.alrarix.tools.ide.bbt.debug.core.IJobDisplayer;
import com.alrarix.tools.ide.bbt.debug.core.LaunchTracing;
import com.alrarix.tools.ide.bbt.internal.core.mbs.MBSUtil;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetConfiguration;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetUtil;
import com.alrarix.tools.ide.core.ISDKDescriptor;
import com.alrarix.tools.ide.qde.debug.core.IQDELaunchParticipant;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.core.QDEDebugCorePlugin;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.qde.debug.internal.core.QDELaunch;
import com.alrarix.tools.ide.sdk.manager.core.LegacyAPIBaselineAdapter;
import com.alrarix.tools.ide.sdk.manager.core.LegacyAPIBaselineAdapter.LegacyAPIBaselineDefinition;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetRegistryListener;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetCPU;
import com.alrarix.tools.ide.utils.target.TargetServiceSysInfo;
import com.alrarix.tools.utils.ExtendedVersion;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.VersionDelta;
import com.alrarix.tools.utils.VersionSegment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.utils.CommandLineUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.osgi.util.NLS;

/**
 * One instance drives one launch: its executor is shut down at the end of launch(), and its
 * listeners are tied to this.launch.
 */
public class BBTLauncher implements IBBTLaunchConfigurationConstants {

	private final static ExtendedVersion QNX_TARGET_TRUNK_VERSIONS_10_0_99 = ExtendedVersion.parseString("10.0.99");

	private final static ExtendedVersion QNX_TARGET_TRUNK_VERSIONS_127_0_1 = ExtendedVersion.parseString("127.0.1");

	@SuppressWarnings("boxing")
	private final static Set<VersionSegment> QNX_DEVICE_TRUNK_MAJOR_VERSIONS = Sets.newHashSet(new VersionSegment("126"),
			new VersionSegment("127"));

	private final static int QNX_TARGET_VERSION_VARIANCE = 10;

	/**
	 * In this mode the constructor forces a clean upload, doLaunch requires device info and signs
	 * for production hardware, initPackager sets no debug token, and packageBar packages in
	 * RELEASE mode.
	 */
	@SuppressWarnings("nls")
	public final static String LAUNCH_MODE_RUN_RELEASE = "runrelease";

	@SuppressWarnings("nls")
	public final static String LAUNCH_MODE_RUN_QMLPROFILE = "qmlProfile";

	// suffix of the package directory inside the work perimeter
	private static final String ENTR_SUFFX = ".entr";

	/**
	 * The launch being driven; its project, processes, children and its debug-attach and
	 * target-required flags decide which steps doLaunch runs and what its cleanup removes.
	 */
	private final IQDELaunch launch;

	/**
	 * Working copy of the launch configuration; doLaunch may add an environment entry to it before
	 * the packager reads the environment from it.
	 */
	private final ILaunchConfigurationWorkingCopy configCopy;

	/**
	 * Target descriptor; getTargetConfiguration and initPackager allow it to be null, while
	 * terminateLaunches and the listeners read its name.
	 */
	private final BBTTargetDescriptor descriptor;

	private final String launchMode;

	/**
	 * Delegates notified at PRE_LAUNCH and POST_LAUNCH by launch() and at PRE_DOWNLOAD and
	 * POST_DOWNLOAD by doLaunch.
	 */
	private final List<IQDELaunchToolDelegate> toolDelegates;

	/**
	 * This field and the following fields down to deployer are set by init and are null until it
	 * has run, so getBarFilePath, initPackager and packageBar must not be called earlier.
	 */
	private Path workingDirectory;

	private String programName;

	private String configName;

	private ICConfigurationDescription configDesc;

	private IBBTConfiguration bbtConfig;

	private IBlackBerryTabletSDKDescriptor sdk;

	private AbstractBarPackagerTool packager;

	private BarSignerTool signer;

	/**
	 * True for the "debug" and "debugAttach" modes; it selects the environment variables given to
	 * the packager and turns off the app polling job of the created process.
	 */
	private boolean isDebugMode;

	/**
	 * The configuration's default entry point; its name gives the .bar file name and the remote
	 * executable path.
	 */
	private BBTAsset mainEntryPoint;

	/**
	 * Entry point chosen by the launch configuration's entry point attribute; it is used to set
	 * the PPS debug context and to find a headless process by name.
	 */
	private BlackBerryEntryPoint bbEntryPoint;

	private IPath binary;

	private ArrayList<BBTAsset> assets;

	private BarDeployerTool deployer;

	/**
	 * Lets doLaunch skip init when a caller already ran it; it stays false if init throws, so the
	 * next doLaunch tries again.
	 */
	private boolean initialized;

	/**
	 * Values handled by doLaunch: upload_sync (default), upload_clean, upload, upload_only,
	 * package_only and not_upload.
	 */
	private String uploadMode = "upload_sync";

	private ExtendedVersion deviceVersion;

	/**
	 * Filled lazily by getTargetConfiguration and only when a connection is found, so a failed
	 * lookup is retried on the next call.
	 */
	private BBTTargetConfiguration targetConfiguration;

	/**
	 * Cache read by getDeviceInfo: the device is queried only while this is null, and
	 * setfDeviceInfo can preset it so that no query is made.
	 */
	private DeviceInfo fDeviceInfo;

	/**
	 * Runs the app and launch termination tasks; it is shut down in launch's finally, after which
	 * it rejects any new submit.
	 */
	private final ExecutorService executor;

	/**
	 * Set only when the launch requires a target; launch() registers the development-support
	 * listeners only when it is non-null.
	 */
	private IPath appSandboxPath;

	private BlackBerryTabletXML bbtXML;

	/**
	 * Created only by connectToPPS in debug-attach launches and null otherwise, which is why
	 * getPPSError and disconnectFromPPS check for null.
	 */
	private IDebugControl debugCtrl;

	/**
	 * -1 means no PID is known; getPpsPID overwrites it with the value reported by the debug
	 * control or found in the process list.
	 */
	private int ppsPID = -1;
	
	/**
	 * Null unless launch(IJobDisplayer, ...) was used; when set, the PID wait job is shown in a
	 * dialog.
	 */
	private IJobDisplayer jobDisplayer;
	
	private TargetChangeListener targetChangeListener;
	
	private DebugEventListener debugEventListener;
	
	public BBTLauncher(final IQDELaunch launch, final ILaunchConfigurationWorkingCopy configCopy,
			final BBTTargetDescriptor descriptor, final String launchMode, final List<IQDELaunchToolDelegate> toolDelegates) {
		this.launch = launch;
		this.configCopy = configCopy;
		this.descriptor = descriptor;
		this.launchMode = launchMode;
		this.toolDelegates = toolDelegates;
		// Five threads let the app termination task run while terminateLaunches and packaging use
		// the executor as well.
		this.executor = Executors.newFixedThreadPool(5);

		// in runrelease mode always do a clean upload
		if (LAUNCH_MODE_RUN_RELEASE.equals(launchMode)) {
			this.uploadMode = "upload_clean";
		} else {
			// If reading the attribute throws, the assignment does not happen and the field keeps
			// its initial "upload_sync".
			try {
				this.uploadMode = configCopy.getAttribute("com.alrarix.tools.ide.bbt.debug.core.upload",
						"upload_sync");
			} catch (CoreException e) {
			}
		}

		// Timing in the trace output is measured from the moment this launcher is created.
		LaunchTracing.resetTimer();

		// Both listeners are registered before anything runs; launch() removes them when the
		// launch fails or ends with no process, otherwise DebugEventListener removes them when
		// this launch's process terminates.
		debugEventListener = new DebugEventListener();
		DebugPlugin.getDefault().addDebugEventListener(debugEventListener);
		
		
		targetChangeListener = new TargetChangeListener();
		TargetCorePlugin.getDefault().getTargetRegistry().addRegistryListener(targetChangeListener);
	}

	public String getUploadMode() {
		return this.uploadMode;
	}

	/**
	 * Requires init; e.g. entry point "App" and a packaging path "proj/out/arm" give "<project
	 * location>/out/arm/App.bar", because the first segment is dropped before appending to the
	 * project location.
	 */
	protected String getBarFilePath() {
		final String name = this.mainEntryPoint.getName() + ".bar";
		final IPath basePath = BBTLaunchConfigurationAttributes.getBARPackagingPath(this.configCopy, this.configDesc)
				.removeFirstSegments(1);
		@SuppressWarnings("null")
		final String barPath = getProject().getLocation().append(basePath).append(name).toString();
		return barPath;
	}

	public final IProject getProject() {
		return this.launch.getProject().getProject();
	}

	
	/**
	 * Launch the selected BBT project.
	 * 
	 * @param jobDisplayer
	 * @param monitor
	 * @throws CoreException
	 * @throws OperationCanceledException
	 */
	public  void launch(IJobDisplayer jobDisplayer, IProgressMonitor monitor) 
			throws CoreException, OperationCanceledException {
		// Kept for doLaunch, which shows the PID wait job through it during a debug attach.
		this.jobDisplayer =  jobDisplayer;
		launch(monitor);
	}
	public  void launch(IProgressMonitor monitor) 
			throws CoreException, OperationCanceledException {
		// 110 units: 2 for pre-launch delegates, 96 for doLaunch, 2 for post-launch delegates and
		// 10 for the FINISHED participants.
		SubMonitor progress = SubMonitor.convert(monitor, 110);

		progress.setTaskName("Launching " + this.launch.getLaunchConfiguration().getName()); //$NON-NLS-1$

		// Set only after all four steps return, so any exception or cancel leaves it false and
		// triggers the ABORTED path below.
		boolean launchFinished = false;
		try {
			QDELaunchUtils.notifyDelegates(this.configCopy, this.launch, QDELaunchStage.PRE_LAUNCH, this.toolDelegates,
					progress.newChild(2));
			// work(2)

			doLaunch(progress.newChild(96));
			// work(96)

			QDELaunchUtils.notifyDelegates(this.configCopy, this.launch, QDELaunchStage.POST_LAUNCH, this.toolDelegates,
					progress.newChild(2));
			// work(2)

			QDELaunchUtils.notifyParticipants(this.configCopy, this.launch, IQDELaunchParticipant.LaunchStage.FINISHED,
					getTargetConfiguration(), this.launch.getSessionType(), progress.newChild(10));
			// work(10)
			launchFinished = true;
		} finally {
			// Queued termination tasks may still finish, but no new task is accepted from here on.
			this.executor.shutdown();
			// no process of this launch will terminate and remove the listeners: remove them here
			if (!launchFinished || this.launch.getProcesses().length == 0) {
				DebugPlugin.getDefault().removeDebugEventListener(this.debugEventListener);
				disconnectFromPPS();
				TargetCorePlugin.getDefault().getTargetRegistry().removeRegistryListener(this.targetChangeListener);
			}
			// if there was an error/cancel during launch, notify our
			// participants
			if (!launchFinished) {
				// Participants get the remainder of the progress monitor for the ABORTED stage.
				QDELaunchUtils.notifyParticipants(this.configCopy, this.launch, IQDELaunchParticipant.LaunchStage.ABORTED,
						getTargetConfiguration(), this.launch.getSessionType(), progress);
			} else {
				BBTDebugCore.log(IStatus.INFO, "CsDevelopmentSupportEnabled: " +  BBTDebugCorePreferences.isCsDevelopmentSupportEnabled());

				if (BBTDebugCorePreferences.isCsDevelopmentSupportEnabled() == true) {
					// if the launch is not cancelled and if 'CASCADES DSA' is enabled
					// register listeners for detecting source file changes and maintain
					// the location of the bar directory on the target.
					final IWorkspace workspace = ResourcesPlugin.getWorkspace();
					// appSandboxPath is only set when the launch required a target, so local
					// launches get no development-support listeners.
					if (this.appSandboxPath != null) {
						IResourceChangeListener developmentSupportListener = new BBTDevelopmentSupportListener(
								getProject(), this.appSandboxPath, this.launch.getFileService());
						workspace.addResourceChangeListener(developmentSupportListener);
						DebugPlugin.getDefault().addDebugEventListener(
								new BBTDevelopmentSupport(this.launch, developmentSupportListener));
					}
				}
			}

			monitor.done();
		}

	}

	/**
	 * Do the launch
	 * 
	 * @param monitor
	 * @throws CoreException
	 * @throws OperationCanceledException
	 */
	@SuppressWarnings({ "boxing", "unchecked", "null", })
	protected void doLaunch(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
		// Child monitors are carved from these 100 units per step; skipped steps call worked() or
		// newChild() so the bar still advances.
		final SubMonitor progress = SubMonitor.convert(monitor, 100);

		LaunchTracing.trace("BBTLauncher.doLaunch started"); //$NON-NLS-1$

		if (!this.initialized) {
			init(progress.newChild(10));
			// work(10)
		}

		// Only not_upload and package_only skip installing on the device.
		boolean needUpload = !"not_upload".equals(this.uploadMode)
				&& !"package_only".equals(this.uploadMode);
		 
		// getDeviceInfo returns the cached value or queries the device; it yields null when no
		// target configuration resolves or the query fails.
		if ((LAUNCH_MODE_RUN_RELEASE.equals(this.launchMode) || this.launch.isTargetRequired()) && getDeviceInfo() == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Cannot get the device information")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// getDeviceInfo() cannot be null here: && only evaluates it in runrelease mode, and the
		// check above has already thrown for a null result in that mode.
		boolean signForRelease = LAUNCH_MODE_RUN_RELEASE.equals(this.launchMode)
				&& getDeviceInfo().getHardwareType() == DeviceInfo.DeviceHardwareType.PRODUCTION;
		// set the signing flag
		boolean needSigning = signForRelease || BBTLaunchConfigurationAttributes.getBARPackagingSign(this.configCopy);

		// set the flag for whole app upload
		boolean noSync = "upload".equals(this.uploadMode);
		// we need whole bar file if any of next conditions are true:
		//	1. whole app upload (no sync)
		//	2. upload is in effect and signing needed
		//	3. package only
		boolean needFullBarFile = noSync
				|| (needUpload && needSigning)
				|| "package_only".equals(this.uploadMode);
		// Flag examples: upload_sync without attach sets needUpload, needLaunch and needPackaging;
		// upload_only sets no needLaunch; not_upload with debug attach still packages but neither
		// installs nor launches.
		boolean needUninstallFirst = "upload_clean".equals(this.uploadMode);
		boolean needLaunch = !"upload_only".equals(this.uploadMode)
				&& !"package_only".equals(this.uploadMode) && !this.launch.isDebugAttach();
		boolean needPackaging = !"not_upload".equals(this.uploadMode) || this.launch.isDebugAttach();

		File manifestBarFile = null;
		File mappingFile = null;
		// A new map with the development-support variable set to 1 is written back into the
		// working copy before initPackager reads the environment from it through
		// BBTLaunchUtils.getEnvironmentVars.
		if (BBTDebugCorePreferences.isCsDevelopmentSupportEnabled() == true) {
		Map<String, String> env = this.configCopy.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, new HashMap<String, String>());
		// add CASCADES_DEV_SUPPORT shell variable to the launch configuration copy
		final HashMap<String, String> envCopy = new HashMap<String, String>(env);
		envCopy.put("CASCADES_DEV_SUPPORT", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		this.configCopy.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, envCopy);
		}

		try {
			QDELaunchUtils.notifyDelegates(this.configCopy, this.launch, QDELaunchStage.PRE_DOWNLOAD, this.toolDelegates,
					progress.newChild(2));
			// work(2)

			String barPath = getBarFilePath();

			// 'appTermination' hold the reference to the future for the job, that terminates 
			// currently running application instance, on the device.
			Future<Boolean> appTermination = null;

			// terminate previous launches with this target and entrypoint.
			if (needUpload || needLaunch) {

				// terminate all active BBT launches associated with this target. 
				terminateLaunches(progress.newChild(10));
				// work(10)

				// schedule job that will terminate running instance of the
				// application on the device
				// it may take a while to terminate the application on the
				// device
				// therefore it make sense to launch it asynchronously
				// (i.e. do the next upload after a new bar file is created)
				// with a monitor of its own: the launch's monitor is not thread-safe
				appTermination = this.executor.submit(new TerminateAppCallable(this.deployer, this.bbtXML, this.descriptor,
						SubMonitor.convert(null)));
			} else {
				// won't be needed so just mark how much work is performed.
				progress.worked(10);
			}

			// Used below for the temp-file prefixes, the refresh and the lookup of the main launch
			// configuration.
			IProject project = getProject();

			if (needPackaging) {
				// Must precede packageBar, which relies on the packager already holding the
				// architecture, debug token, configuration, arguments and assets.
				initPackager(progress.newChild(5));
				// work(5)

				if (needFullBarFile) {
					packageBar(barPath, null, needSigning, this.configCopy, progress.newChild(15));
					// work(15)
				} else {
					// Create temporary name for the Manifest Bar File
					manifestBarFile = File.createTempFile(project.getName(), ".manifest.bar");//$NON-NLS-1$
					manifestBarFile.deleteOnExit();

					// Create temporary name for the Assets dependencies Map
					// file
					mappingFile = File.createTempFile(project.getName(), ".assets.map");//$NON-NLS-1$
					mappingFile.deleteOnExit();

					// On the sync path the manifest BAR stands in for the full BAR:
					// getFullPackageID reads it and the deployer receives it together with the
					// mapping file.
					barPath = manifestBarFile.getAbsolutePath();

					packageBar(barPath, mappingFile, needSigning, this.configCopy, progress.newChild(15));
					// work(15)
				}

				// Refreshing the project lets the workspace see the BAR written into the project
				// location.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} else {
				// Accounts for the 5 + 15 units that packaging would have used.
				progress.worked(20);
			}

			// wait for the job to complete: the debug context set next may start the app again
			if (appTermination != null) {
				LaunchTracing.trace("BBTLauncher.doLaunch start join termination"); //$NON-NLS-1$
				// Blocks until the device-side termination ends; a failure inside it surfaces as
				// ExecutionException and is turned into a CoreException below.
				appTermination.get();
				LaunchTracing.trace("BBTLauncher.doLaunch end join termination"); //$NON-NLS-1$
				// work(0) just wait for termination to complete
			}

			// Reads the manifest at barPath; when packaging was skipped, this relies on a BAR
			// already present at the configured path.
			String packageId = getFullPackageID(barPath);
			if (this.launch.isDebugAttach()) {
				// The debug context is set only after the old instance has been terminated, so the
				// termination does not hit an app started through this context.
				connectToPPS(packageId, monitor);
			}
			if (this.launch.isTargetRequired()) {
				this.appSandboxPath = getAppSandboxPath(packageId);
			}

			// Only upload_clean uninstalls first; the constructor forces that mode for runrelease.
			if (needUninstallFirst) {
				progress.subTask("Uninstalling application");
				this.deployer.deploy(barPath, null, false, null, this.descriptor, null,
						Collections.singleton(DeploymentMethod.UNINSTALL), progress.newChild(10));
				// work(10)
			} else {
				// The 10 units are allocated but unused; SubMonitor counts them as done when the
				// next child is created.
				progress.newChild(10);
			}

			QDELaunchUtils.notifyDelegates(this.configCopy, this.launch, QDELaunchStage.POST_DOWNLOAD, this.toolDelegates,
					progress.newChild(2));
			// work(2)

			if (!needUpload && !needLaunch && !this.launch.isDebugAttach()) {
				progress.worked(30);
			} else {
				// Order matters to the deployer call: INSTALL first, then LAUNCH and HOLD; with a
				// debug attach and no upload the list stays empty and deploy is skipped, leaving
				// deployResult null.
				List<DeploymentMethod> methods = new ArrayList<DeploymentMethod>(3);
				if (needUpload) {
					methods.add(DeploymentMethod.INSTALL);
					if (needLaunch) {
						progress.subTask("Installing and launching application");
					} else {
						progress.subTask("Installing application");
					}
				} else {
					progress.subTask("Launching application");
				}

				if (needLaunch) {
					methods.add(DeploymentMethod.LAUNCH);
					methods.add(DeploymentMethod.HOLD);
				}

				SDKToolResult deployResult = null;
				if (methods.size() > 0) {
					LaunchTracing.trace("BBTLauncher.doLaunch - calling deployer.deploy"); //$NON-NLS-1$
					// mappingFile is non-null only on the sync path; noSync asks the deployer for
					// a whole-BAR upload.
					deployResult = this.deployer.deploy(barPath, mappingFile != null ? mappingFile.getAbsolutePath()
							: null, noSync, null, this.descriptor, null, methods, progress.newChild(20));
					LaunchTracing.trace("BBTLauncher.doLaunch - returned from deployer.deploy"); //$NON-NLS-1$

					if (!deployResult.getStatus().isOK()) {
						throw new CoreException(deployResult.getStatus());
					}
				}

				if (this.launch.isDebugAttach()) {
					// An error reported by the PPS control before the PID wait aborts the attach
					// immediately.
					if (!getPPSError().isEmpty()) {
						throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", getPPSError()));
					}
					// No PID has been reported yet, so the user is asked to start the app while a
					// job polls for it.
					if (getPpsPID() <= 0) {
						// this debugAttach session need to attach to the PID of the main entry point 
						ILaunchConfiguration[] mainCfgs = DebugUIPlugin.getDefault()
								.getLaunchConfigurationManager()
								.getApplicableLaunchConfigurations(
										new String[] { "com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch" }, project);
						// The first applicable launch configuration of the main launch type for
						// this project is taken as the main one.
						if (mainCfgs.length > 0) {
							ILaunchConfiguration mainCfg = mainCfgs[0];
							String mainEPId = mainCfg.getAttribute(
									"com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch.ENTRY_POINT_ATTR", ""); //$NON-NLS-1$
							// Attaching to an entry point other than the main one requires the
							// main one to run, so its configuration is started in the background
							// in debug mode.
							if (mainEPId != null && !mainEPId.equals(this.bbEntryPoint.getEntryPointId())) {
								// If the client has not started the main entry point, 
								//	we will run the main entry point in background
								DebugUIPlugin.launchInBackground(mainCfg, "debug");
							}
						}

						final WaitForHPidJob job = new WaitForHPidJob("Please start/trigger the application you want to debug. Waiting for its PID...");
						if(jobDisplayer != null){
							jobDisplayer.showJobInDialog(job);
						}

						// join blocks this launch thread until the job returns after finding a
						// PID, being cancelled or losing the connection.
						job.schedule();

						job.join();
						final IStatus status = job.getResult();
						// Both the cancel/disconnect status and the CoreException status from the
						// job carry an exception, while the success status has none, so only
						// success passes.
						if (status.getException() != null) {
							throw new OperationCanceledException(status.getException().getMessage());
						}
					}
					// check again the error state of the ppsListener.
					if (!getPPSError().isEmpty()) {
						throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", getPPSError()));
					}

					// Still -1 means no PID was ever received, for example when the control was
					// disconnected.
					if (this.ppsPID < 0) {
						throw new OperationCanceledException("Can not get pid from the device.");
					}
				} 

				// The PID comes from PPS for an attach, otherwise from the LAUNCH result of the
				// deploy call, which always ran when needLaunch is true.
				if (this.ppsPID > 0 || needLaunch) {
					final int pid;
					if (this.ppsPID > 0) {
						pid = this.ppsPID;
					} else {
						pid = BarDeployerTool.parseLaunchResultForPID(deployResult);
					}
					this.launch.getLaunchService().setPid(pid);
					this.launch.setTargetProcessId(pid);
					this.launch.setRemoteExecutable(new Path(this.mainEntryPoint.getName()));

					// Debug sessions do not schedule the app polling job in the process wrapper.
					boolean scheduleAppPollingJob = !this.isDebugMode; 
					final BlackBerryTabletOSProcess process = new BlackBerryTabletOSProcess(this.launch, this.sdk,
							this.descriptor, new Path(barPath), this.programName, pid, scheduleAppPollingJob);
					// Registering the process gives the launch a child, so the cleanup in finally
					// no longer terminates and removes it.
					final IQNXProcess eprocess = QDEDebugCorePlugin.newProcess(this.launch, process,
							QDELaunchUtils.renderProcessLabel(this.launch));
					this.launch.setProcessToDebug(eprocess);

				} 

				progress.worked(10);
			}

		} catch (final IOException e) {
			// IOException can come from the temp files, the packager or reading the BAR manifest.
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", null, e));
		} catch (final InterruptedException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", null, e));
		} catch (final ExecutionException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", null, e));
		} finally {
			try {
				// Temporary sync files are deleted now that deployment has finished or failed.
				if (manifestBarFile != null) {
					manifestBarFile.delete();
				}
				if (mappingFile != null) {
					mappingFile.delete();
				}
				// if the launch has no processes and is not a debug attach,
				// it is terminated and removed from the launch manager
				if (this.launch != null && this.launch.getChildren().length == 0 && !this.launch.isDebugAttach()) {
					this.launch.terminate();

					if (this.launch instanceof QDELaunch) {
						final QDELaunch qdeLaunch = (QDELaunch) this.launch;
						qdeLaunch.cleanup();
					}

					DebugPlugin.getDefault().getLaunchManager().removeLaunch(this.launch);
				}
			} catch (final Exception e) {
				// Cleanup errors are only logged, so they do not replace an exception already
				// leaving the try block.
				BBTDebugCore.log(e);
			}

			progress.done();
		}

		LaunchTracing.trace("BBTLauncher.doLaunch finished."); //$NON-NLS-1$

	}

	/**
	 * Initialize the launch from the launch configuration. If anything is
	 * missing or incorrect throw a CoreException.
	 * 
	 * @param monitor
	 * @throws CoreException 
	 */
	@SuppressWarnings("null")
	public void init(final IProgressMonitor monitor) throws CoreException {
		LaunchTracing.trace("BBTLauncher.init() started"); //$NON-NLS-1$
		// Six units, one for each validated stage below.
		final SubMonitor progress = SubMonitor.convert(monitor, 6);
		progress.subTask("Initializing and validating launch parameters");
		// Initialize the binary and validate the project path
		this.binary = LaunchUtils.verifyProgramPath(this.configCopy, this.launch.getProject());
		progress.worked(1);

		// Initialize the working directory

		String projRoot = getProject().getLocation().toPortableString();
		// Project root; the packager packages relative to this directory.
		this.workingDirectory = new Path(projRoot);
		this.programName = this.configCopy.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "");
		// Initialize the config descriptor
		final String configId = this.configCopy.getAttribute(
				"org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
		// An explicit build configuration ID in the launch configuration wins; otherwise the
		// project's active configuration is used.
		if (configId != null && configId.length() > 0) {
			this.configDesc = BBTLaunchUtils.getProjectConfigById(getProject(), configId);
		} else {
			this.configDesc = CCorePlugin.getDefault().getProjectDescription(getProject()).getActiveConfiguration();
		}
		// Initialize the config name
		this.configName = this.configDesc.getName();
		progress.worked(1);
		// Initialize and validate the configuration
		this.bbtXML = BBTLaunchUtils.getBlackBerryTabletXML(this.getProject());
		this.bbtConfig = this.bbtXML.getConfiguration().getChild(this.configName);
		if (this.bbtConfig == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Cannot find configuration for "
					+ this.configDesc.getName()));
		}

		progress.worked(1);
		final IStatus configValidationStatus = this.bbtConfig.validate();
		// ERROR and CANCEL severities abort; WARNING and INFO results let the launch continue.
		if (configValidationStatus.getSeverity() >= IStatus.ERROR) {
			throw new CoreException(configValidationStatus);
		}
		progress.worked(1);

		// Initialize the debug mode flag
		this.isDebugMode = "debug".equals(this.launchMode) || "debugAttach".equals(this.launchMode);
		// Initialize and validate the assets
		this.assets = Lists.newArrayList(this.bbtConfig.getAssets(true));

		BBTLaunchUtils.ensureBinary(getProject(), this.binary, this.bbtConfig, this.assets);
		progress.worked(1);
		// Initialize and validate the entry point
		this.mainEntryPoint = this.bbtConfig.getEntryPoint();
		if (this.mainEntryPoint == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Entry Point is not defined"));
		}

		final String bbEntryPointN = this.configCopy.getAttribute(
				"com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch.ENTRY_POINT_ATTR", "");
		// Looked up by the configured entry point name; it is not null-checked here, but
		// connectToPPS, getPpsPID and doLaunch's attach path read it.
		this.bbEntryPoint = this.bbtConfig.getEntryPoint(bbEntryPointN);

		// Initialize the packager, deployer, and signer
		this.sdk = IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, getProject());
		this.packager = this.sdk.getBarPackager();
		this.deployer = this.sdk.getBarDeployer();
		this.signer = this.sdk.getBarSigner();
		progress.worked(1);
		//get deviceInfo in every launch
		if(this.launch.isTargetRequired()){
			getDeviceInfo();
		}
		// Reached only when every check passed.
		this.initialized = true;

		// If all is good, continue on with the launch
		LaunchTracing.trace("BBTLauncher.init() finished"); //$NON-NLS-1$
	}

	/**
	 * @param monitor
	 * @throws CoreException 
	 */
	@SuppressWarnings({ "boxing", "null" })
	protected void initPackager(IProgressMonitor monitor) throws CoreException {
		LaunchTracing.trace("BBTLauncher.initPackager started"); //$NON-NLS-1$
		final SubMonitor progress = SubMonitor.convert(monitor, 7);
		progress.subTask("Initializing BAR packager");

		// set the CPU
		TargetCPU.Variant arch = MBSUtil.getCPU(this.configDesc);
		if (arch.isNull() && this.mainEntryPoint instanceof INativeAsset) {
			arch = ((INativeAsset) this.mainEntryPoint).getArchitecture();
		}
		if (!arch.isNull()) {
			this.packager.setPackageArchitecture(MBSUtil.normalize(arch).key());
		}
		// set the debug token unless packaging in release mode
		if (!LAUNCH_MODE_RUN_RELEASE.equals(this.launchMode)
				&& !BBTLaunchConfigurationAttributes.getBARPackagingRelMode(this.configCopy)) {
			if (this.descriptor != null) {
				if (this.launch.isTargetRequired()) { 
					this.packager.setDebugToken(TargetUtil.discoverTargetDebugToken(this.descriptor, getDeviceInfo(), progress.newChild(5)));
					// work(5)
				} 
			}
		}
		this.packager.setConfiguration(this.bbtConfig);
		this.packager.setRuntimeWrapper(BBTLaunchConfigurationAttributes.getRuntimeWrapperOption(this.configCopy));
		// add the environment variables
		this.packager.setEnvironmentVariables(BBTLaunchUtils.getEnvironmentVars(this.configCopy, this.isDebugMode));
		progress.worked(1);
		// set the arguments
		StringBuilder sb = new StringBuilder();

		String programArguments = org.eclipse.cdt.launch.LaunchUtils.getProgramArguments(this.configCopy);
		if (programArguments != null) {
			sb.append(programArguments);
		}
		List<String> args = QDELaunchUtils.getLaunchParticipantsArguments(this.launch, this.configCopy, this.launch.getSessionType());
		Iterator<String> iterArg = args.iterator();
		while(iterArg.hasNext()) {
			sb.append(" " + iterArg.next());
		}
		this.packager.setArguments(CommandLineUtil.argumentsToArray(sb.toString()));
		this.packager.setAssets(this.assets);

		progress.worked(1);
		LaunchTracing.trace("BBTLauncher.initPackager finished"); //$NON-NLS-1$

	}

	/**
	 * @param barPath
	 * @param mappingFile
	 * @param sign
	 * @param config 
	 * @param monitor
	 * @throws CoreException
	 * @throws IOException 
	 */
	@SuppressWarnings({ "boxing", "null", "nls" })
	protected void packageBar(final String barPath, final File mappingFile, final boolean sign, ILaunchConfiguration config, IProgressMonitor monitor) throws CoreException, IOException {
		LaunchTracing.trace("BBTLauncher.packageBar started"); //$NON-NLS-1$
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		try {
			// set the extra package options
			final String options = BBTLaunchConfigurationAttributes.getBARPackagingExtraOptions(config);
			// Empty or missing options leave the packager's extra options as they were.
			if (options != null && options.length() > 0) {
				this.packager.setExtraPackagingOptions(options);
			}

			// set the packaging mode
			final boolean relMode = LAUNCH_MODE_RUN_RELEASE.equals(this.launchMode)|| BBTLaunchConfigurationAttributes.getBARPackagingRelMode(config);
			final PackagingMethod pkgMode = relMode ? PackagingMethod.RELEASE : PackagingMethod.DEVELOPMENT;
			
			AppDescriptor model = BBTProjectUtil.getAppDescriptorModel(getProject());
			// The platform version is only filled in when the app descriptor leaves it blank: the
			// SDK version, mapped through a legacy API baseline when one exists, unless it starts
			// with "<Unknown>".
			if (model != null && StringUtil.isBlank(model.getPlatformVersion())) {
				// no platform version in the app descriptor, use the SDK version
				String version = ISDKDescriptor.IRegistry.INSTANCE.getSDK(getProject()).getVersion();
				LegacyAPIBaselineDefinition apiBaseline = LegacyAPIBaselineAdapter.getAPIBaseline(ExtendedVersion.parseString(version));
				if(apiBaseline != null) {
					version = apiBaseline.getVersion().toString();
				}
				if(version != null && ! version.startsWith("<Unknown>"))
				packager.setPlatformVersion(version);
			}
			SDKToolResult pkgResult = null;
			// A mapping file selects a sync BAR, whose target file map is then written into that
			// file; otherwise a full BAR is built.
			if (mappingFile != null) {
				progress.subTask("Preparing BAR file for sync");
				pkgResult = this.packager.packageSyncBar(barPath, this.workingDirectory.toFile(), pkgMode, progress.newChild(90));
				this.packager.getTargetFileMap(pkgResult, mappingFile);
			} else {
				progress.subTask("Packaging BAR file");
				pkgResult = this.packager.packageBar(barPath, this.workingDirectory.toFile(), pkgMode, progress.newChild(90));
			}

			if (!pkgResult.getStatus().isOK()) {
				throw new CoreException(pkgResult.getStatus());
			}

			// Two signing passes with the certificate path from the preference store (empty by
			// default); the developer-key pass runs only if the first succeeds, and any failing
			// status aborts.
			if (sign) {
				String certificatePath = BlackBerryTabletCorePlugin.getDefault().getPreferenceStore()
						.get("DEVELOPER_CERTIFICATE_PATH", "");

				IStatus signingResult = this.signer.signWithRIMKey(barPath, certificatePath, progress.newChild(1));
				if(signingResult.isOK()) {
					signingResult = this.signer.signWithDeveloperKey(barPath, certificatePath, progress.newChild(1));									
				}
				if (!signingResult.isOK()) {
					throw new CoreException(signingResult);
				}
			}

			// getFileForLocation returns null for paths outside the workspace, e.g. a temporary
			// manifest BAR, which is then not refreshed.
			final IFile barFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(barPath));
			if (barFile != null) {
				barFile.refreshLocal(IResource.DEPTH_ZERO, progress.newChild(10));
			}
		} finally {
			progress.done();
			LaunchTracing.trace("BBTLauncher.packageBar finished"); //$NON-NLS-1$
		}

	}

	/**
	 * Terminate previous launches of the same executable on the same target.
	 * 
	 * @throws CoreException
	 */
	@SuppressWarnings({ "boxing", "restriction" })
	protected void terminateLaunches(IProgressMonitor monitor) throws CoreException {
		LaunchTracing.trace("BBTLauncher.terminateAlreadyRunningApp started"); //$NON-NLS-1$

		final ILaunch[] activeLaunches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		// One unit of work per registered launch, whether it matched or not.
		final SubMonitor progress = SubMonitor.convert(monitor, activeLaunches.length);
		progress.subTask("Terminating running application");
		
		// Matching uses the connection name of this launcher's descriptor; null when no such
		// connection is registered.
		final ITargetConnection currentTargetConnection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(this.descriptor.getName());
		
		for (int i = 0; i < activeLaunches.length; i++) {
			// Only live QDE launches other than this one are candidates.
			if (!activeLaunches[i].isTerminated() && (activeLaunches[i] instanceof IQDELaunch) && activeLaunches[i] != this.launch) {
				// terminate a launch if it belongs to the same target and links
				// to the same executable
				final IQDELaunch activeLaunch = (IQDELaunch) activeLaunches[i];
				final ITargetConnection conn = activeLaunch.getTargetConnection();
				// A candidate with no target connection counts as the same target; it also needs
				// the same local executable path and the same project.
				if ((conn == null || (currentTargetConnection != null && conn.getName().equals(currentTargetConnection.getName())))  
						&& activeLaunch.getLocalExecutable().getPath().equals(this.launch.getLocalExecutable().getPath())
						&& activeLaunch.getProject().equals(this.launch.getProject())) {

					try {
						// Termination runs on the executor but is awaited at once, so launches end
						// one after another; failures are logged and the loop moves on.
						this.executor.submit(new TerminateLaunchCallable(activeLaunch)).get();
					} catch (final InterruptedException e) {
						BBTDebugCore.log(e);
					} catch (final ExecutionException e) {
						BBTDebugCore.log(e);
					}
				}
			}
			progress.worked(1);
		}
		LaunchTracing.trace("BBTLauncher.terminateAlreadyRunningApp finished."); //$NON-NLS-1$
	}

	/**
	 * @return
	 */
	public BarDeployerTool getDeployer() {
		return this.deployer;
	}

	/**
	 * @return
	 */
	public ITarget getTarget() {
		return this.descriptor;
	}

	/**
	 * @return
	 */
	public IBlackBerryTabletSDKDescriptor getSDK() {
		return this.sdk;
	}

	/**
	 * @return
	 */
	public boolean isDebug() {
		return this.isDebugMode;
	}

	/**
	 * @return
	 * @throws CoreException
	 */
	@SuppressWarnings({ "boxing", "null" })
	public IStatus verifyArchitecture(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
		// Each check may replace the result, so the debug-attach version check, which runs last,
		// decides when both fail.
		IStatus result =  Status.OK_STATUS;

		LaunchTracing.trace("BBTLauncher.verifyArchitecture - started"); //$NON-NLS-1$
		final SubMonitor progress = SubMonitor.convert(monitor, 7);

		final DeviceInfo deviceInfo = getDeviceInfo();
		LaunchTracing.trace("BBTLauncher.verifyArchitecture - got device info"); //$NON-NLS-1$
		progress.worked(5);
		// Without device info, or when no CPU is found for the binary, the architecture check is
		// skipped and the result stays OK.
		if (deviceInfo != null) {
			String execFormat = null;

			final ICProject project = QDELaunchUtils.getCProject(this.configCopy);
			LaunchTracing.trace("BBTLauncher.verifyArchitecture - got project info"); //$NON-NLS-1$

			if (project != null) {
				final ICElement element = QDELaunchUtils.findElement(this.binary, project);
				if (element instanceof IBinary) {
					execFormat = ((IBinary) element).getCPU();
				}
				progress.worked(1);
			}

			if (execFormat != null) {
				// Example: a binary whose CPU string contains "x86" is rejected on PRODUCTION or
				// DEVELOPMENT hardware, and one without it is rejected on SIMULATOR.
				switch (deviceInfo.getHardwareType()) {
				case PRODUCTION:
				case DEVELOPMENT:
					if (execFormat.contains("x86")) { //$NON-NLS-1$
						result = new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core",  "You are attempting to run an application built for the simulator on a device. Please rebuild your application for the device."); //$NON-NLS-1$
					}
					break;
				case SIMULATOR:
					if (!execFormat.contains("x86")) { //$NON-NLS-1$
						result = new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core",  "You are attempting to run an application built for the device on the simulator. Please rebuild your application for the simulator."); //$NON-NLS-1$
					}
					break;
				default:
					break;
				}
				progress.worked(1);
			}
		}
		
		if (this.launch.isDebugAttach()) {
			// A non-null message means the target's version cannot do a headless debug attach.
			String validateMsg = BBTTargetUtil.validateHeadlessDebugTargetVer(getTarget().getName());
			progress.worked(1);
			if (validateMsg != null) {
				result= new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", validateMsg);
			}
		}
		
		progress.done();
		
		LaunchTracing.trace("BBTLauncher.verifyArchitecture - finished"); //$NON-NLS-1$
		return result;
	}

	@SuppressWarnings("restriction")
	public DeviceInfo getDeviceInfo() throws CoreException {
		// check if deviceInfo is already set via public setter function
		DeviceInfo deviceInfo = getfDeviceInfo();
		if (deviceInfo != null) {
			return deviceInfo;
		}

		// otherwise obtain deviceinfo from the device
		

		if (getTargetConfiguration() != null) {
			// A non-OK result leaves the cache empty and returns null, so a later call queries
			// again; a success is also stored on the target configuration.
			try {
				SDKToolResult infoResult = getDeployer().listDeviceInfo(getTarget());
				if (infoResult.getStatus().isOK()) {
					deviceInfo = BarDeployerTool.parseDeviceInfoResult(infoResult);
					setfDeviceInfo(deviceInfo);
					this.targetConfiguration.setDeviceInfo(deviceInfo);
				}
			} catch (final CoreException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", null, e));
			}
		}
		return deviceInfo;
	}

	/**
	 * Compare the API level version with the device version.
	 * 
	 * @param sdk
	 * @param deviceInfo
	 * @param debug
	 * @return
	 */
	@SuppressWarnings({ "restriction", "null" })
	private IStatus compareVersions(final IBlackBerryTabletSDKDescriptor.Extension1 sdk,final DeviceInfo deviceInfo, final boolean debug) {
		
		ExtendedVersion apiLevelVersion = ExtendedVersion.parseString(sdk.getTargetPlatformVersion());
		LegacyAPIBaselineDefinition apiBaseline =  LegacyAPIBaselineAdapter.getAPIBaseline(apiLevelVersion);
		
		if(apiBaseline != null) {
			apiLevelVersion = apiBaseline.getVersion();
		}
		
		this.deviceVersion = ExtendedVersion.parseVersion(deviceInfo.getOsVersion());

		if(apiLevelVersion == null || this.deviceVersion == null) {
			return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Unable to parse versions", null);
		}
		final VersionDelta delta = apiLevelVersion.compareTo(this.deviceVersion, ExtendedVersion.getFullSegment(4));		
		final boolean versionMismatch = !delta.doSegmentsMatch(ExtendedVersion.getFullSegment(3));
		final boolean buildIdMismatch = Math.abs(delta.getQualifierDelta()) > QNX_TARGET_VERSION_VARIANCE;

		if (versionMismatch || buildIdMismatch) {
			if (QNX_DEVICE_TRUNK_MAJOR_VERSIONS.contains(this.deviceVersion.getMajor())) {
				if (!isTrunkTarget(apiLevelVersion)) {
					return new Status(IStatus.WARNING, "com.alrarix.tools.ide.bbt.debug.core", NLS.bind(
							"The device is running a trunk version ({0}) and the project is not using a trunk API Level ({1}).\n\n",	this.deviceVersion, sdk.getName()));
				} else if (buildIdMismatch && delta.isDeltaNewer()) {
					return new Status(IStatus.WARNING, "com.alrarix.tools.ide.bbt.debug.core", NLS.bind(
							"The API Level you are using (Trunk {0}) is more recent than the device version (Trunk {1}).\n\n",
							apiLevelVersion.getQualifier(), this.deviceVersion.getQualifier()));
				}
			} else if(delta.getDelta() > 0) {
				return new Status(IStatus.WARNING, "com.alrarix.tools.ide.bbt.debug.core", NLS.bind(
						"The device version ({0}) does not support the API Level ({1}).\n\n", this.deviceVersion, sdk.getName()));
			}
		}

		return Status.OK_STATUS;
	}

	@SuppressWarnings("null")
	private static boolean isTrunkTarget(final ExtendedVersion qnxTargetVersion) {

		if (!QNX_TARGET_TRUNK_VERSIONS_10_0_99.compareTo(qnxTargetVersion, ExtendedVersion.getFullSegment(3))
				.doAllSegmentsMatch()
				&& QNX_TARGET_TRUNK_VERSIONS_127_0_1.compareTo(qnxTargetVersion) > 0) {
			return false;
		}
		return true;
	}

	public BBTTargetConfiguration getTargetConfiguration() {
		// A missing descriptor or connection returns null without caching, so later calls look
		// again; a found configuration is cast and cached.
		if (this.targetConfiguration == null) {
			if (this.descriptor == null) {
				return null;
			}
			final ITargetConnection currentTargetConnection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(this.descriptor.getName());
			if (currentTargetConnection != null) {
				final ITargetConfiguration targetConfig = currentTargetConnection.getTargetConfiguration();
				if (targetConfig != null) {
					this.targetConfiguration = (BBTTargetConfiguration) targetConfig;
				}
			}
		}
		return this.targetConfiguration;
	}

	public DeviceInfo getfDeviceInfo() {
		return this.fDeviceInfo;
	}

	public void setfDeviceInfo(DeviceInfo fDeviceInfo) {
		this.fDeviceInfo = fDeviceInfo;
	}

	/**
	 * return the path for the directory where application is put on the target.
	 * @param packageId 
	 * @return
	 * @throws IOException 
	 */
	protected IPath getAppSandboxPath(final String packageId) throws CoreException, IOException {
		// Example: package ID "com.ex.app.x" gives "/accounts/1000/appdata/com.ex.app.x/", or
		// "/accounts/1000-enterprise/appdata/com.ex.app.x.entr/" on a work perimeter.
		IPath appSandboxPath;
		boolean work = getDeviceInfo().isWorkPerimeter();		
		if (!work) {
			appSandboxPath = new Path("/accounts/1000/appdata/" + packageId + '/');
		} else {
			appSandboxPath = new Path("/accounts/1000-enterprise/appdata/" + packageId + ENTR_SUFFX + '/');
		}
		return appSandboxPath;
	}


	/**
	 * Example: Package-Name "com.ex.app" and Package-Id "ab-cd" give "com.ex.app.ab.cd"; dashes in
	 * the ID become dots.
	 */
	private String getFullPackageID(final String barPath) throws CoreException, IOException {
		final BARManifest hostManifest = new BARManifest(new File(barPath));
		final String packageName = hostManifest.getFirstAttribute("Package-Name"); //$NON-NLS-1$
		final String packageId = hostManifest.getFirstAttribute("Package-Id"); //$NON-NLS-1$

		return packageName + "." + packageId.replace('-', '.'); //$NON-NLS-1$
	}

	private void connectToPPS(String packageId, IProgressMonitor monitor) throws CoreException {
		try {
			LaunchTracing.trace("BBTLauncher.init() started"); //$NON-NLS-1$
			monitor.beginTask("Connect to pps", 1);
			
			// The control is kept in debugCtrl for the PID polling, the error checks and
			// disconnectFromPPS.
			this.debugCtrl = DebugControlFactory.createHeadLessDebugControl(this.descriptor);
			// The work perimeter adds the .entr suffix to the package ID; the entry point ID is
			// passed only for a headless entry point, otherwise an empty string.
			boolean connected = this.debugCtrl.setDebugContext((getDeviceInfo().isWorkPerimeter() ? packageId + ENTR_SUFFX : packageId), bbEntryPoint.isHeadless() ? bbEntryPoint.getEntryPointId() : ""); //$NON-NLS-1$
			LaunchTracing.trace( "Connected to target pps: " + connected); //$NON-NLS-1$

		} catch (CoreException e) {
			// The monitor is ended only when the connection fails; on success doLaunch goes on.
			monitor.done();
			throw e;
		}
	}

	/**
	 * Called from launch's cleanup and from DebugEventListener; the null check covers launches
	 * that never connected.
	 */
	private void disconnectFromPPS() {
		if (this.debugCtrl != null) {
			this.debugCtrl.disconnect();
		}		
	}

	/**
	 * Synchronized because doLaunch and WaitForHPidJob's thread both call it and write ppsPID.
	 */
	private synchronized int getPpsPID() throws CoreException {		
		if (!this.debugCtrl.isConnected()) {
			// While disconnected it reports -1 without changing the stored ppsPID.
			return -1;
		}
		
		if (this.debugCtrl != null) {			
			this.ppsPID = this.debugCtrl.getReceivedPID();
		}
		
		// For a headless entry point without a PPS-reported PID, the device process list is
		// searched for a name ending in "/" plus the entry point ID, and the first match gives the
		// PID.
		if (this.ppsPID <= 0 && this.bbEntryPoint.isHeadless()) {
			QConnSocket qcs;
			try {
				qcs = this.launch.getLaunchService().getQConnSocket();
				if (qcs != null) {
					IQConnDescriptor connDesc = qcs.getQConnDescriptor();
					if (connDesc != null) {
						final TargetServiceSysInfo tssi = new TargetServiceSysInfo(connDesc);
						// Check if process is running
						TargetServiceSysInfo.SystemInfoPid[] sipids = tssi.getProcessesInfo();
						for (TargetServiceSysInfo.SystemInfoPid sipid : sipids) {
							if (sipid.name.endsWith('/' + bbEntryPoint.getEntryPointId())) {
								this.ppsPID = sipid.pid;
								break;
							}
						}
					}
				}
			} catch (IOException e) {
				throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", null, e));
			}			
		}
		return this.ppsPID;
	}
	
	/**
	 * Synchronized like getPpsPID; without a debug control it reports no error, so non-attach
	 * flows are not affected.
	 */
	private synchronized String getPPSError() {
		if (this.debugCtrl != null) {
			return this.debugCtrl.getPPSError();
		}
		return "";
	}
	
	/**
	 * An IDebugEvent listener. Is listening for events for the process we are
	 * currently running We are only interested in these events not any other
	 * event for the debug plugin.
	 * 
	 */
	class DebugEventListener implements IDebugEventSetListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.debug.core.IDebugEventSetListener#handleDebugEvents(org
		 * .eclipse.debug.core.DebugEvent[])
		 */
		@SuppressWarnings("null")
		@Override
		public void handleDebugEvents(final DebugEvent[] events) {
			// Only TERMINATE events from a RuntimeProcess belonging to this launcher's own launch
			// lead to cleanup.
			for (final DebugEvent event : events) {
				if (event.getSource() instanceof RuntimeProcess) {
					final RuntimeProcess process = (RuntimeProcess) event.getSource();

					if (process.getLaunch() instanceof IQDELaunch) {
						final IQDELaunch processLaunch = (IQDELaunch) process.getLaunch();

						int kind = event.getKind();
						if (kind == DebugEvent.TERMINATE) {
							if (BBTLauncher.this.launch.equals(processLaunch)) {
								// This undoes the registrations made in the constructor and
								// disconnects PPS.
								DebugPlugin.getDefault().removeDebugEventListener(this);
								disconnectFromPPS();

								TargetCorePlugin.getDefault().getTargetRegistry().removeRegistryListener(
										BBTLauncher.this.targetChangeListener);
							}
						}
					}
				}
			}
		}
	}

	class TargetChangeListener implements ITargetRegistryListener {

		@SuppressWarnings("restriction")
		@Override
		public void targetChanged(ITargetConnection connection) {
			
			// Only the connection named like this launcher's descriptor matters; any other
			// connection change is ignored.
			final ITargetConnection currentTargetConnection = TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(
				BBTLauncher.this.descriptor.getName());
			
			if (currentTargetConnection == null) {
				return;
			}
			if (!currentTargetConnection.getName().equals(connection.getName())) {
				return;
			}
			// Losing the connection ends a launch that is still running; failures while
			// terminating are only logged.
			if (!connection.isConnected()) {
				// terminate the launch on the disconnection of the target if launch has not yet terminated
				if (!BBTLauncher.this.launch.isTerminated()) {
					try {
						BBTLauncher.this.launch.terminate();
					} catch (DebugException e) {
						BBTDebugCore.log(e);
					}
				}
			}
		}

		@Override
		public void targetAdded(ITargetConnection connection) {
		}

		@Override
		public void targetRemoved(ITargetConnection connection) {
		}

		@Override
		public void activeTargetChanged(ITargetConnection connection) {
		}
	}

	/**
	 * Callable that terminates the application.
	 * 
	 */
	private static final class TerminateAppCallable implements Callable<Boolean> {

		private final BarDeployerTool deployer;

		private final BlackBerryTabletXML bbtXml;

		private final ITarget target;

		private final SubMonitor progress;

		/**
		 * Gets the deployer, descriptor model and target from the launcher and its own monitor,
		 * since the launch's monitor is used on another thread.
		 */
		private TerminateAppCallable(final BarDeployerTool deployer, final BlackBerryTabletXML bbtXml,
				final ITarget target, final SubMonitor progress) {
			this.deployer = deployer;
			this.bbtXml = bbtXml;
			this.target = target;
			this.progress = progress;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		@SuppressWarnings({ "boxing", "null" })
		public Boolean call() throws CoreException {
			LaunchTracing.trace("Terminating app on device started"); //$NON-NLS-1$
			// The deploy call gets no BAR path, so the package to terminate is named through the
			// deployer's full package name first.
			setFullPackageName(this.deployer, this.bbtXml);
			this.deployer.deploy(null, null, false, null, this.target, null,
					Collections.singleton(BarDeployerTool.DeploymentMethod.TERMINATE), this.progress.newChild(20));
			LaunchTracing.trace("Terminating app on device done"); //$NON-NLS-1$
			return true;
		}

		/**
		 * @param deployer
		 * @param bbtXml
		 * @throws CoreException
		 */
		private void setFullPackageName(final BarDeployerTool deployer, final BlackBerryTabletXML bbtXml)
				throws CoreException {
			Object bbtXmlModel = bbtXml.getModel();
			// A model that is not an AppDescriptor leaves the deployer's package name unchanged.
			if (bbtXmlModel instanceof AppDescriptor) {
				AppDescriptor appDescriptor = (AppDescriptor) bbtXmlModel;
				String packageName = appDescriptor.getPackageName();
				if (packageName == null) {
					throw new CoreException(new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Package name not set")); //$NON-NLS-1$
				}

				String packageId = appDescriptor.getPackageID();
				if (packageId == null) {
					// Without an explicit package ID one is generated from the package name, and
					// the full name is "<name>.<id>".
					packageId = AbstractPackager.generatePackageId(packageName, true);											
				}

				deployer.setFullPackageName(packageName + "." + packageId); //$NON-NLS-1$
			}

		}

	}

	/**
	 * Callable that terminates a previous launch.
	 * 
	 */
	private static final class TerminateLaunchCallable implements Callable<Boolean> {

		private final IQDELaunch launch;

		/**
		 * Callable that terminates a previous launch
		 * 
		 * @param activeLaunch
		 */
		public TerminateLaunchCallable(final IQDELaunch activeLaunch) {
			this.launch = activeLaunch;
		}

		@SuppressWarnings("boxing")
		@Override
		public Boolean call() throws CoreException {
			LaunchTracing.trace("Terminating launch of process " + this.launch.getTargetProcessId() + " started"); //$NON-NLS-1$ //$NON-NLS-2$
			// Called on an executor thread; terminateLaunches waits for it before checking the
			// next launch.
			this.launch.terminate();
			LaunchTracing.trace("Terminating launch of process " + this.launch.getTargetProcessId() + " done"); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}

	}
	
	/**
	 *  The job that is displayed in modal dialog when pid for the main entry point 
	 *  is not been available before.
	 */
	class WaitForHPidJob extends Job {
	    public WaitForHPidJob(final String name) {
	        super(name);
	    }

	    @SuppressWarnings("null")
	    @Override
	    protected IStatus run(final IProgressMonitor monitor) {
	        // Polls about once a second until a PID arrives, the user cancels, or the debug
	        // control disconnects; an interrupted sleep just starts the next round.
	        while (!monitor.isCanceled() && debugCtrl.isConnected()){
	        	try {
					if (getPpsPID() > 0) {
						return Status.OK_STATUS;
					}
				} catch (CoreException e) {
					// doLaunch turns this status into an OperationCanceledException because it
					// carries an exception.
					return new Status(IStatus.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "Could not get the application PID from the device", e);
				}
	        	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
	        }
	        // cancelled or disconnected before a pid was received
	        return new Status(IStatus.INFO, "com.alrarix.tools.ide.bbt.debug.core", "Job is canceled", new OperationCanceledException());
	    }
	}

	

}
