/*
 * Represents one application running on a tablet target both as a java.lang.Process and as an
 * Eclipse debug IProcess, with its liveness held in a single synchronized flag. The constructor
 * resolves the full package name from the bar file, can start a background job that polls the bar
 * deployer until the app stops, and registers for target connection events. Explicit termination,
 * the polling job and an impending disconnect all lead to setIsAppRunning(false), which fires the
 * TERMINATE debug event on the running-to-stopped change and unregisters the listener. The exit
 * code is fetched from the bar deployer only once that flag is false.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.fsys.core.FsysFileResourceLight;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionListener;
import com.alrarix.tools.ide.target.core.TargetConnectionEvent;
import com.alrarix.tools.ide.utils.target.IQNXTargetProcessInfo;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

public class BlackBerryTabletOSProcess extends Process implements IQNXTargetProcessInfo, IProcess, ITargetConnectionListener {

	/**
	 * Frequency in milliseconds of calls to check if the application is
	 * running.
	 */
	private static final int IS_APP_RUNNING_FREQUENCY = 10000;

	/**
	 * Backing store for setAttribute and getAttribute; nothing else in the class reads it.
	 */
	private final Map<String, String> attributes;
	private final ILaunch launch;
	/**
	 * Starts true and changes only through setIsAppRunning; isTerminated and canTerminate are both
	 * derived from it.
	 */
	private boolean isAppRunning;
	private final String applicationName;
	private final IBlackBerryTabletSDKDescriptor sdk;
	private final BBTTargetDescriptor target;
	/**
	 * Used only for the label and getPid; the remote signal in terminate goes through the launch
	 * instead.
	 */
	private final int pid;
	/**
	 * Resolved once in the constructor and used as the key for every bar deployer query and
	 * terminate call.
	 */
	private String fullPackageName;

	public BlackBerryTabletOSProcess(ILaunch launch, IBlackBerryTabletSDKDescriptor sdk, 
			BBTTargetDescriptor target, IPath barFile, String appName, int pid, 
			boolean scheduleAppPollingJob) {
		this.attributes = new HashMap<String, String>();
		this.launch = launch;
		this.target = target;
		this.applicationName = appName;
		this.isAppRunning = true;
		this.sdk = sdk;
		this.pid = pid;
		// Must run before the polling job is scheduled, because the job queries the deployer with
		// fullPackageName.
		this.setPackageName(barFile);
		
		// Poll the target to find out when the app is no longer running.
		if (scheduleAppPollingJob){
			Job isAppRunningJob = new IsAppRunningJob();
			isAppRunningJob.schedule();
		}
				
		// With no connection, no listener is registered, so a later disconnect will not trigger
		// terminate.
		ITargetConnection connection = target.getTargetConnection();
		if (connection != null) {
			connection.addTargetConnectionListener(this);
		}
	}

	private void setPackageName(IPath barFile) {
		fullPackageName = sdk.getBarPackager().getPackageFullName(barFile.toFile());
		
	}

	public String getPackageName(){
		return fullPackageName;
	}
	
	public boolean canTerminate() {
		return !isTerminated();
	}

	public boolean isTerminated() {
		return !isAppRunning();
	}

	/*
	 * Terminate the process: stop the remote process, send it SIGKILL and,
	 * unless this is a debug attach, terminate the app through the bar deployer.
	 */
		
	public void terminate(ITargetConnection targetConnection) throws DebugException {
		// Makes repeated calls from destroy, the disconnect event or the debug UI no-ops once the
		// app is already stopped.
		if (!isAppRunning){
			return;
		}
		if (targetConnection == null) {
			throw new DebugException(new Status(Status.ERROR, "com.alrarix.tools.ide.bbt.debug.core", "The target connection is not found."));
		}
		
		/*
		 * No more polling is needed since the app is being terminated now.
		 * Mark it as not running so the launch manager is notified at once.
		 */
		setIsAppRunning(false);
		// The flag is cleared before this check, so a disconnected target still gets its TERMINATE
		// event even though nothing is killed on the device.
		if (!targetConnection.isConnected()) {
			return;
		}
		
		try {
			// A failure here is only logged; the next steps escalate from remote process
			// termination to signal to bar deployer.
			QDELaunchUtils.terminateRemoteProcess(((IQDELaunch)this.launch));
		} catch (CoreException e) {
			BBTDebugCore.log(e);
		}
		
		BarDeployerTool barDeployer = sdk.getBarDeployer();
		
		try {
			// Each stage asks the deployer again before escalating; if that query itself fails,
			// the method stops instead of escalating blindly.
			if (!barDeployer.isAppRunning(fullPackageName, target)){
					return;
				}
		} catch (Exception e) {
			BBTDebugCore.log(e);
			return;
		}
				
		try {
			// 9 = SIGKILL
			QDELaunchUtils.signalRemoteProcess((IQDELaunch) launch, 9);
		} catch (CoreException e) {
			BBTDebugCore.log(e);
		}

		// For a debug attach the method stops after the signal and leaves the app to the bar
		// deployer untouched.
		boolean ppsDebugAttach = launch instanceof QDEDSFLaunch && ((QDEDSFLaunch) launch).isDebugAttach();
		if (ppsDebugAttach) {
			return;
		}
		
		try {
			if (!barDeployer.isAppRunning(fullPackageName, target)){
					return;
				}
		} catch (Exception e) {
			BBTDebugCore.log(e);
			return;
		}
		
		try {
			// First try to terminate using the package name as it is.
			barDeployer.terminateApp(fullPackageName, target);
		} catch (CoreException e) {
			// proceed to the attempts below to try to kill the application
			BBTDebugCore.log(e);
		}

		try {
			if (!barDeployer.isAppRunning(fullPackageName, target)){
					return;
				}
		} catch (Exception e) {
			BBTDebugCore.log(e);
			return;
		}
		
		// Try again with the dashes of the package name replaced by dots,
		// if the name has any.
		try {
			// Example: "com-sample-app" becomes "com.sample.app" and is retried; a name with no
			// dashes stays equal and the second attempt is skipped.
			String converted = fullPackageName.replace("-", ".");
			if (!fullPackageName.equals(converted)) {
				barDeployer.terminateApp(converted, target);
			}
		} catch (CoreException e) {
			BBTDebugCore.log(e);
		}
		
	}

	public void terminate() throws DebugException {
		// The connection may be null; if the app is still marked running, the overload then throws
		// a DebugException.
		ITargetConnection targetConnection = target.getTargetConnection();
		terminate(targetConnection);
	}

	public String getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	public String getLabel() {
		// For appName "Demo" and pid 42 the label reads "Demo on " followed by the target hostname
		// and " pid 42".
		return applicationName + " on " + target.getHostname() + " pid " + pid;
	}

	public ILaunch getLaunch() {
		return launch;
	}

	public void setAttribute(String attrName, String value) {
		attributes.put(attrName, value);
	}

	/**
	 * This method sets the isAppRunning attribute and dispatches a process
	 * terminated event if necessary.
	 */
	protected synchronized void setIsAppRunning(boolean isAppRunning) {
		// The event and listener removal happen only on a true-to-false change and only when the
		// debug plugin is available; the flag itself is assigned in every case.
		if (this.isAppRunning != isAppRunning) {
			DebugPlugin manager = DebugPlugin.getDefault();
			if (manager != null) {
				if (!isAppRunning) {
					DebugEvent event = new DebugEvent(this, DebugEvent.TERMINATE);
					manager.fireDebugEventSet(new DebugEvent[] { event });
					ITargetConnection connection = target.getTargetConnection();
					if (connection != null) {
						connection.removeTargetConnectionListener(this);
					}
				}
			}
		}
		this.isAppRunning = isAppRunning;
	}

	private synchronized boolean isAppRunning() {
		return isAppRunning;
	}

	private class IsAppRunningJob extends Job {

		public IsAppRunningJob() {
			super("Is app running job.");
			setSystem(true);
		}

		/**
		 * Each pass asks the deployer and sleeps 10 seconds while the app is reported running; an
		 * interrupt does not end the loop, and a CoreException ends it as if the app stopped.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			try {
				BarDeployerTool barDeployer = sdk.getBarDeployer();
				while (barDeployer.isAppRunning(fullPackageName, target)) {
					/* This call doesn't check if the process actually exited.
					 * That happens on exitValue.
					 */
					try {
						Thread.sleep(IS_APP_RUNNING_FREQUENCY);
					} catch (InterruptedException e) {
					}
				}
			} catch (CoreException e) {
				// Ignore treat as if app isn't running
			}
			setIsAppRunning(false);

			return Status.OK_STATUS;
		}
	}

	public TargetServiceLaunch getTargetLaunch() {
		// Returns null when the launch is not an IQDELaunch or its launch service cannot be
		// obtained.
		if (launch instanceof IQDELaunch) {
			try {
				return ((IQDELaunch) launch).getLaunchService();
			} catch (CoreException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		// A new in-memory buffer per call, so anything written never reaches the target.
		return new ByteArrayOutputStream();
	}

	@Override
	public InputStream getInputStream() {
		// When the launch reports a non-empty process log path, returns a stream over that file on
		// the named target; otherwise, or after a logged failure, an empty stream.
		if (launch instanceof IQDELaunch) {
			String processLog = null;
			try {
				// Get process log if available
				processLog = BBTLaunchUtils.getProcessLog((IQDELaunch) launch);
				if (processLog.length() > 0) {
					String targetName = this.getTargetLaunch()
							.getQConnSocket().getTargetName();
					FsysFileResourceLight fres = new FsysFileResourceLight(
							targetName, processLog);
					return new BBTOSProcessInputStream(fres);
				}

			} catch (CoreException e) {
				IStatus status = new Status(Status.ERROR,
						"com.alrarix.tools.ide.bbt.debug.core",
						"Can't get process log file " + e.getStatus().getMessage());
				BBTDebugCore.log(status);
			} catch (IOException e) {
				IStatus status = new Status(Status.ERROR,
						"com.alrarix.tools.ide.bbt.debug.core",
						"Can't get process log file " + e.getMessage());
				BBTDebugCore.log(status);
			}
		}
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public InputStream getErrorStream() {
		// Every read reports end of stream, so readers of the error stream finish immediately.
		return new InputStream() {
			// Override the read method so it returns at once with -1
			@Override
			public int read() { return -1; }
		};
	}

	@Override
	public int waitFor() throws InterruptedException {
		// Checks once per second, so waitFor can return up to a second after termination.
		while (isAppRunning()){
			Thread.sleep(1000);
		}
		return exitValue();
	}

	@Override
	public int exitValue() {
		// -1 means no exit code: no or disconnected connection, or a failed deployer query.
		int exitValue = -1;
		ITargetConnection targetConnection = target.getTargetConnection();
		// The connection check comes first, so a disconnected target yields -1 rather than
		// IllegalThreadStateException even while the app is still marked running.
		if (targetConnection == null || !targetConnection.isConnected()) {
			return exitValue;
		}
		
		if (isAppRunning()) {
			throw new IllegalThreadStateException("Process has not exited yet");
		}

		try {
			BarDeployerTool barDeployer = sdk.getBarDeployer();
			exitValue = barDeployer.getExitCode(fullPackageName, target);
		} catch (CoreException e1) {
			BBTDebugCore.log(e1.getStatus());
		}

		return exitValue;
	}

	@Override
	public void destroy() {
		// Process.destroy cannot throw checked exceptions, so a failed terminate is dropped here.
		try {
			terminate();
		} catch (DebugException e) {
			//Ignore;
		}
	}

	public int getPid() {
		return pid;
	}

	public QConnSocket getQConnSocket() {
		return getTargetLaunch().getQConnSocket();
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public IStreamsProxy getStreamsProxy() {
		return null;
	}

	@Override
	public int getExitValue() throws DebugException {
		return exitValue();
	}

	@Override
	public void connectionChanged(TargetConnectionEvent event) {
		// Only "aboutToDisconnect" is handled; terminating through the event's own connection
		// while it is still up lets the remote kill reach the target.
		if ("aboutToDisconnect".equals(event.getType())) {
			try {
				terminate(event.getSource());
			} catch (DebugException e) {
				BBTDebugCore.log(e);
			}
		}
	}
}
