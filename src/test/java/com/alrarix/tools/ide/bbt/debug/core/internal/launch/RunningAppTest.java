/*
 * Launches the sample app on the simulated device, then acts on the device side directly, ending
 * processes, appending to the app's log, starting extra processes or disconnecting the target, and
 * checks how the launch, its IProcess and BBTLaunchUtils respond. The last two tests call
 * BBTLaunchUtils and BBTLauncher without a running launch, wrapping a fixture configuration in a
 * QDEDSFLaunch instead.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import static com.alrarix.tools.ide.bbt.debug.core.internal.launch.LaunchFixture.waitUntil;
import static org.junit.Assert.*;

import com.alrarix.tools.ide.bbt.debug.core.EclipseRuntimeRunner;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The running application on the device, its process, log, exit and termination.
 */
@RunWith(EclipseRuntimeRunner.class)
@SuppressWarnings("nls")
public class RunningAppTest {

	private LaunchFixture fixture;

	@After
	public void dispose() throws Exception {
		fixture.dispose();
	}

	@Test
	public void appEndingOnTheDeviceEndsTheLaunchWithItsExitCode() throws Exception {
		fixture = new LaunchFixture("endingApp");
		ILaunch launch = fixture.launch("hello", "run");
		IProcess process = launch.getProcesses()[0];
		int pid = ((IQDELaunch) launch).getTargetProcessId();
		// The label joins entry point, target name and device PID.
		assertEquals("hello on endingApp-device pid " + pid, process.getLabel());
		// An exit on the device must end the launch and carry code 3 into the IProcess.
		fixture.device.exit(pid, 3);
		waitUntil("the launch ends", 15000, launch::isTerminated);
		assertEquals(3, process.getExitValue());
	}

	@Test
	public void theAppsLogReachesTheProcessOutput() throws Exception {
		// With package id log-1 the sandbox folder name ends in log.1, which the log path below
		// matches.
		fixture = new LaunchFixture("loggingApp", "log-1", "DEVELOPMENT", "10.3.1.995");
		File log = fixture.device.toLocal("/accounts/1000/appdata/com.example.hello.log.1/logs/log");
		log.getParentFile().mkdirs();
		// Written before launching, so the output must also show what the log held before the
		// launch, not only later lines.
		Files.write(log.toPath(), "started\n".getBytes());
		IProcess process = fixture.launch("hello", "run").getProcesses()[0];
		Files.write(log.toPath(), "hello from the app\n".getBytes(), StandardOpenOption.APPEND);
		waitUntil("the log is shown", 5000, () -> process.getStreamsProxy().getOutputStreamMonitor().getContents()
				.equals("started\nhello from the app\n"));
		// Log lines go to standard output only.
		assertEquals("", process.getStreamsProxy().getErrorStreamMonitor().getContents());
	}

	@Test
	public void terminateEndsTheAppWithADashedPackageIdAndATargetDisconnectEndsTheLaunch() throws Exception {
		// The dashed package id a-b checks that terminate still finds the app.
		fixture = new LaunchFixture("endedApp", "a-b", "DEVELOPMENT", "10.3.1.995");
		ILaunch first = fixture.launch("hello", "run");
		int pid = ((IQDELaunch) first).getTargetProcessId();
		// Terminating the IProcess stops the device process before returning; the launch itself
		// may end a little later, hence the wait.
		first.getProcesses()[0].terminate();
		assertFalse(fixture.device.getProcess(pid).isRunning());
		waitUntil("the launch ends", 5000, first::isTerminated);
		ILaunch second = fixture.launch("hello", "run");
		int pid2 = ((IQDELaunch) second).getTargetProcessId();
		// Losing the target connection must end the second launch and its process.
		fixture.target.getTargetConnection().disconnect();
		waitUntil("the launch ends", 5000, second::isTerminated);
		assertFalse(fixture.device.getProcess(pid2).isRunning());
	}

	@Test
	public void releaseIgnoresAnEndedProcessAndThrowsOtherErrors() throws Exception {
		fixture = new LaunchFixture("releasedApp");
		IQDELaunch launch = (IQDELaunch) fixture.launch("hello", "run");
		// Releasing a running app leaves its process running.
		BBTLaunchUtils.releaseApplicationOnTarget(launch);
		assertTrue(fixture.device.getProcess(launch.getTargetProcessId()).isRunning());
		fixture.device.exit(launch.getTargetProcessId(), 0);
		// Releasing after the process has exited does not throw.
		BBTLaunchUtils.releaseApplicationOnTarget(launch);
		fixture.target.getTargetConnection().disconnect();
		// Without a connection the release throws CoreException.
		assertThrows(CoreException.class, () -> BBTLaunchUtils.releaseApplicationOnTarget(launch));
	}

	@Test
	public void attachPidIsTheSingleProcessOfTheProgram() throws Exception {
		fixture = new LaunchFixture("attachedApp");
		ILaunchConfigurationWorkingCopy config = fixture.config("hello");
		QDEDSFLaunch launch = new QDEDSFLaunch(config, "debug", fixture.target.getTargetConnection());
		// A hellosvc process is not counted as an instance of hello.
		fixture.device.start("/accounts/1000/appdata/other/app/native/hellosvc", Collections.emptyMap(), "other");
		int pid = fixture.device.start("/accounts/1000/appdata/a/app/native/hello", Collections.emptyMap(), "a").pid;
		assertEquals(pid, BBTLaunchUtils.getAttachPid(config, launch));
		fixture.device.start("/accounts/1000/appdata/b/app/native/hello", Collections.emptyMap(), "b");
		// With two hello processes there is no single PID, so the result is -1.
		assertEquals(-1, BBTLaunchUtils.getAttachPid(config, launch));
	}

	@Test
	public void aSimulatorBinaryIsRefusedOnADeviceAndHeadlessAttachOnAnOldOne() throws Exception {
		fixture = new LaunchFixture("simulatorApp", null, "PRODUCTION", "10.1.0.100");
		ILaunchConfigurationWorkingCopy config = fixture.config("hello");
		// The second build configuration and the x86 binary make the program a simulator build.
		config.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "com.qnx.qcc.configuration.exe.debug.2");
		config.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", fixture.project.getLocation().append("x86/o-g/hello").toString());
		assertTrue(verify(config, "run").getMessage().contains("built for the simulator on a device"));
		// A debugAttach of the headless entry point on that OS is refused with a message naming
		// 10.2.
		assertTrue(verify(fixture.config("hellosvc"), "debugAttach").getMessage().contains("10.2"));
	}

	private IStatus verify(ILaunchConfigurationWorkingCopy config, String mode) throws Exception {
		// Builds the launcher as a launch would, through getBBTLauncher; init runs first, then
		// verifyArchitecture, whose status must be an error.
		BBTLauncher launcher = BBTLaunchUtils.getBBTLauncher(new QDEDSFLaunch(config, mode, fixture.target.getTargetConnection()),
				config, mode, new ArrayList<>());
		launcher.init(new NullProgressMonitor());
		IStatus status = launcher.verifyArchitecture(new NullProgressMonitor());
		assertEquals(IStatus.ERROR, status.getSeverity());
		return status;
	}
}
