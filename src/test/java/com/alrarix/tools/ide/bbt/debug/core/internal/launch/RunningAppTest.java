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
 * Job 6: the running application on the device, its process, log, exit and termination.
 */
@RunWith(EclipseRuntimeRunner.class)
public class RunningAppTest {

	private LaunchFixture fixture;

	@After
	public void dispose() throws Exception {
		fixture.dispose();
	}

	@Test
	public void appEndingOnTheDeviceEndsTheLaunchWithItsExitCode() throws Exception {
		fixture = new LaunchFixture("endingApp"); //$NON-NLS-1$
		ILaunch launch = fixture.launch("hello", "run"); //$NON-NLS-1$ //$NON-NLS-2$
		IProcess process = launch.getProcesses()[0];
		int pid = ((IQDELaunch) launch).getTargetProcessId();
		assertEquals("hello on endingApp-device pid " + pid, process.getLabel()); //$NON-NLS-1$
		fixture.device.exit(pid, 3);
		waitUntil("the launch ends", 15000, launch::isTerminated); //$NON-NLS-1$
		assertEquals(3, process.getExitValue());
	}

	@Test
	public void theAppsLogReachesTheProcessOutput() throws Exception {
		fixture = new LaunchFixture("loggingApp", "log-1", "DEVELOPMENT", "10.3.1.995"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		File log = fixture.device.toLocal("/accounts/1000/appdata/com.example.hello.log.1/logs/log"); //$NON-NLS-1$
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "started\n".getBytes()); //$NON-NLS-1$
		IProcess process = fixture.launch("hello", "run").getProcesses()[0]; //$NON-NLS-1$ //$NON-NLS-2$
		Files.write(log.toPath(), "hello from the app\n".getBytes(), StandardOpenOption.APPEND); //$NON-NLS-1$
		waitUntil("the log is shown", 5000, () -> process.getStreamsProxy().getOutputStreamMonitor().getContents() //$NON-NLS-1$
				.equals("started\nhello from the app\n")); //$NON-NLS-1$
		assertEquals("", process.getStreamsProxy().getErrorStreamMonitor().getContents()); //$NON-NLS-1$
	}

	@Test
	public void terminateEndsTheAppWithADashedPackageIdAndATargetDisconnectEndsTheLaunch() throws Exception {
		fixture = new LaunchFixture("endedApp", "a-b", "DEVELOPMENT", "10.3.1.995"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ILaunch first = fixture.launch("hello", "run"); //$NON-NLS-1$ //$NON-NLS-2$
		int pid = ((IQDELaunch) first).getTargetProcessId();
		first.getProcesses()[0].terminate();
		assertFalse(fixture.device.getProcess(pid).isRunning());
		waitUntil("the launch ends", 5000, first::isTerminated); //$NON-NLS-1$

		ILaunch second = fixture.launch("hello", "run"); //$NON-NLS-1$ //$NON-NLS-2$
		int pid2 = ((IQDELaunch) second).getTargetProcessId();
		fixture.target.getTargetConnection().disconnect();
		waitUntil("the launch ends", 5000, second::isTerminated); //$NON-NLS-1$
		assertFalse(fixture.device.getProcess(pid2).isRunning());
	}

	@Test
	public void releaseIgnoresAnEndedProcessAndThrowsOtherErrors() throws Exception {
		fixture = new LaunchFixture("releasedApp"); //$NON-NLS-1$
		IQDELaunch launch = (IQDELaunch) fixture.launch("hello", "run"); //$NON-NLS-1$ //$NON-NLS-2$
		BBTLaunchUtils.releaseApplicationOnTarget(launch);
		assertTrue(fixture.device.getProcess(launch.getTargetProcessId()).isRunning());
		fixture.device.exit(launch.getTargetProcessId(), 0);
		BBTLaunchUtils.releaseApplicationOnTarget(launch);
		fixture.target.getTargetConnection().disconnect();
		assertThrows(CoreException.class, () -> BBTLaunchUtils.releaseApplicationOnTarget(launch));
	}

	@Test
	public void attachPidIsTheSingleProcessOfTheProgram() throws Exception {
		fixture = new LaunchFixture("attachedApp"); //$NON-NLS-1$
		ILaunchConfigurationWorkingCopy config = fixture.config("hello"); //$NON-NLS-1$
		QDEDSFLaunch launch = new QDEDSFLaunch(config, "debug", fixture.target.getTargetConnection()); //$NON-NLS-1$
		fixture.device.start("/accounts/1000/appdata/other/app/native/hellosvc", Collections.emptyMap(), "other"); //$NON-NLS-1$ //$NON-NLS-2$
		int pid = fixture.device.start("/accounts/1000/appdata/a/app/native/hello", Collections.emptyMap(), "a").pid; //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(pid, BBTLaunchUtils.getAttachPid(config, launch));
		fixture.device.start("/accounts/1000/appdata/b/app/native/hello", Collections.emptyMap(), "b"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(-1, BBTLaunchUtils.getAttachPid(config, launch));
	}

	@Test
	public void aSimulatorBinaryIsRefusedOnADeviceAndHeadlessAttachOnAnOldOne() throws Exception {
		fixture = new LaunchFixture("simulatorApp", null, "PRODUCTION", "10.1.0.100"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ILaunchConfigurationWorkingCopy config = fixture.config("hello"); //$NON-NLS-1$
		config.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "com.qnx.qcc.configuration.exe.debug.2"); //$NON-NLS-1$ //$NON-NLS-2$
		config.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", fixture.project.getLocation().append("x86/o-g/hello").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(verify(config, "run").getMessage().contains("built for the simulator on a device")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(verify(fixture.config("hellosvc"), "debugAttach").getMessage().contains("10.2")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private IStatus verify(ILaunchConfigurationWorkingCopy config, String mode) throws Exception {
		BBTLauncher launcher = BBTLaunchUtils.getBBTLauncher(new QDEDSFLaunch(config, mode, fixture.target.getTargetConnection()),
				config, mode, new ArrayList<>());
		launcher.init(new NullProgressMonitor());
		IStatus status = launcher.verifyArchitecture(new NullProgressMonitor());
		assertEquals(IStatus.ERROR, status.getSeverity());
		return status;
	}
}
