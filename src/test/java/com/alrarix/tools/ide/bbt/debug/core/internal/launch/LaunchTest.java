/*
 * Drives real launches of the sample project through the Eclipse launch manager onto a simulated
 * device, then inspects the device: installed sandbox files, running processes and their
 * environment, the packaged bar, and the exceptions failed launches throw. Each test builds its
 * own LaunchFixture; dispose clears the certificate preference and terminates and removes every
 * launch the manager holds, including those started with config.launch, which bypasses the
 * fixture's list. assertLaunchFails also checks that a failed launch leaves the manager's launch
 * count unchanged.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import static org.junit.Assert.*;

import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.ide.bbt.debug.core.EclipseRuntimeRunner;
import com.alrarix.tools.ide.bbt.debug.core.TestProjects;
import com.alrarix.tools.ide.qde.debug.core.IQDELaunchParticipant;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.utils.target.Device.DeviceProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * BBTLauncher.launch, reached through the launch manager and the launch delegate.
 */
@RunWith(EclipseRuntimeRunner.class)
@SuppressWarnings("nls")
public class LaunchTest {

	/**
	 * Launch configuration attribute selecting the upload behaviour; the tests set package_only
	 * and upload_clean.
	 */
	private static final String UPLOAD = "com.alrarix.tools.ide.bbt.debug.core.upload";
	/**
	 * Preference key in the tablet core plugin's store holding the signing certificate's path.
	 */
	private static final String CERTIFICATE = "DEVELOPER_CERTIFICATE_PATH";

	private final ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
	private LaunchFixture fixture;

	@After
	public void dispose() throws Exception {
		BlackBerryTabletCorePlugin.getDefault().getPreferenceStore().remove(CERTIFICATE);
		// Launches started through config.launch are not in the fixture's list, so the manager's
		// launches are all ended here.
		for (ILaunch launch : manager.getLaunches()) {
			launch.terminate();
			manager.removeLaunch(launch);
		}
		fixture.dispose();
	}

	@Test
	public void runInstallsTheAppInItsSandboxAndStartsItsEntryPoint() throws Exception {
		fixture = new LaunchFixture("runApp");
		ILaunchConfigurationWorkingCopy config = fixture.config("hello");
		config.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Collections.singletonMap("GREETING", "hi"));
		// Counts default-executor threads before launching; once done, the launch must leave no
		// more of them behind.
		long pools = poolThreads();
		ILaunch launch = config.launch("run", null);
		LaunchFixture.waitUntil("the launcher's threads end", 5000, () -> poolThreads() <= pools);

		// The launch stays registered with the manager and has exactly one process.
		assertTrue(Arrays.asList(manager.getLaunches()).contains(launch));
		assertEquals(1, launch.getProcesses().length);
		int pid = ((IQDELaunch) launch).getTargetProcessId();
		DeviceProcess process = fixture.device.getProcess(pid);
		assertTrue(process.isRunning());
		// HOME is the sandbox's data folder; stripping the trailing "data" leaves the sandbox
		// root, which must sit directly under /accounts/1000/appdata in a folder starting
		// com.example.hello. and followed by one more name part.
		String sandbox = process.env.get("HOME").replaceFirst("data$", "");
		assertTrue(sandbox, sandbox.matches("/accounts/1000/appdata/com\\.example\\.hello\\.[^/]+/"));
		// The process runs the binary installed in its own sandbox, with the configured GREETING
		// in its environment.
		assertEquals(sandbox + "app/native/hello", process.name);
		assertEquals("hi", process.env.get("GREETING"));
		// Binary, shared library, asset and manifest must all be unpacked into the sandbox.
		for (String file : new String[] { "app/native/hello", "app/native/lib/libfoo.so", "app/native/assets/main.qml",
				"app/META-INF/MANIFEST.MF" }) {
			assertTrue(file, fixture.sandbox(pid, file).isFile());
		}
	}

	@Test
	public void runReleaseOnAProductionDeviceSignsOrFailsWithoutACertificate() throws Exception {
		fixture = new LaunchFixture("releaseApp", null, "PRODUCTION", "10.3.1.995");
		// Creating and then deleting the temp file yields a path that does not exist.
		File certificate = Files.createTempFile("author", ".p12").toFile();
		certificate.delete();
		BlackBerryTabletCorePlugin.getDefault().getPreferenceStore().put(CERTIFICATE, certificate.getPath());
		// A PRODUCTION device needs a signed bar, so the missing certificate fails the launch
		// before any process starts.
		assertLaunchFails("hello", "runrelease", "Cannot sign hello.bar: the developer certificate '" + certificate + "' does not exist");
		assertTrue(fixture.device.getProcesses().isEmpty());

		// Any existing file lets signing go ahead; the signed sandbox then holds both RDK.SF and
		// AUTHOR.SF.
		Files.write(certificate.toPath(), new byte[] { 1 });
		int pid = ((IQDELaunch) fixture.launch("hello", "runrelease")).getTargetProcessId();
		assertTrue(fixture.device.getProcess(pid).isRunning());
		assertTrue(fixture.sandbox(pid, "app/META-INF/RDK.SF").isFile());
		assertTrue(fixture.sandbox(pid, "app/META-INF/AUTHOR.SF").isFile());
	}

	@Test
	public void packageOnlyPackagesTheBarAndInstallsNothing() throws Exception {
		fixture = new LaunchFixture("packagedApp");
		ILaunchConfigurationWorkingCopy config = fixture.config("hello");
		config.setAttribute(UPLOAD, "package_only");
		ILaunch launch = config.launch("run", null);

		// With package_only the returned launch is not kept by the manager, and the bar in
		// Device-Debug carries both entry points, the library and the assets.
		assertFalse(Arrays.asList(manager.getLaunches()).contains(launch));
		assertTrue(fixture.project.getFile("Device-Debug/hello.bar").exists());
		try (ZipFile bar = new ZipFile(fixture.project.getFile("Device-Debug/hello.bar").getLocation().toFile())) {
			for (String entry : new String[] { "META-INF/MANIFEST.MF", "native/hello", "native/hellosvc", "native/lib/libfoo.so",
					"native/assets/main.qml" }) {
				assertNotNull(entry, bar.getEntry(entry));
			}
		}
		// Nothing is installed: no /accounts folder on the device and no process.
		assertFalse(fixture.device.toLocal("/accounts").exists());
		assertTrue(fixture.device.getProcesses().isEmpty());
	}

	@Test
	public void uploadCleanUninstallsTheAppFirst() throws Exception {
		fixture = new LaunchFixture("cleanApp");
		int first = ((IQDELaunch) fixture.launch("hello", "run")).getTargetProcessId();
		// A file left in the first install's data folder, which the clean upload must remove
		// before reinstalling.
		File stale = fixture.sandbox(first, "data/stale");
		Files.write(stale.toPath(), new byte[] { 1 });
		ILaunchConfigurationWorkingCopy config = fixture.config("hello");
		config.setAttribute(UPLOAD, "upload_clean");
		int second = ((IQDELaunch) config.launch("run", null)).getTargetProcessId();

		assertFalse(stale.exists());
		assertTrue(fixture.device.getProcess(second).isRunning());
		assertTrue(fixture.sandbox(second, "app/native/hello").isFile());
	}

	@Test
	public void aSecondLaunchOfTheSameBinaryEndsTheFirst() throws Exception {
		fixture = new LaunchFixture("relaunchedApp");
		ILaunch first = fixture.launch("hello", "run");
		// Launching the same binary again ends the first launch and its device process, leaving
		// the second process as the device's only one.
		ILaunch second = fixture.launch("hello", "run");

		assertTrue(first.isTerminated());
		assertFalse(fixture.device.getProcess(((IQDELaunch) first).getTargetProcessId()).isRunning());
		assertFalse(second.isTerminated());
		assertEquals(Collections.singletonList(fixture.device.getProcess(((IQDELaunch) second).getTargetProcessId())),
				fixture.device.getProcesses());
	}

	@Test
	public void aMissingBinaryConfigurationOrEntryPointFailsTheLaunch() throws Exception {
		fixture = new LaunchFixture("brokenApp");
		List<IQDELaunchParticipant.LaunchStage> stages = new CopyOnWriteArrayList<>();
		// Records the stage each participant call reports; each of the three failures below must
		// report ABORTED exactly once.
		QDELaunchUtils.register((launch, stage) -> stages.add(stage));
		File dir = fixture.project.getLocation().toFile();
		File binary = new File(dir, "arm/o.le-v7-g/hello");
		File moved = new File(dir, "hello.moved");
		// The binary is moved away and then back, so the later cases find it again.
		assertTrue(binary.renameTo(moved));
		assertLaunchFails("hello", "run", "Program file does not exist: " + binary);
		assertTrue(moved.renameTo(binary));

		// Renaming the descriptor's Device-Debug configuration leaves none matching the launch's
		// build configuration.
		TestProjects.write(dir, "bar-descriptor.xml", TestProjects.BAR_DESCRIPTOR.replace("\"Device-Debug\"", "\"Other\""));
		assertLaunchFails("hello", "run", "Cannot find configuration for Device-Debug");

		// Dropping entry="true" leaves the descriptor without an entry point.
		TestProjects.write(dir, "bar-descriptor.xml", TestProjects.BAR_DESCRIPTOR.replace(" entry=\"true\"", ""));
		assertLaunchFails("hello", "run", "Entry Point is not defined");
		// None of the failed launches installed anything.
		assertFalse(fixture.device.toLocal("/accounts").exists());
		assertEquals("participants hear each abort", Collections.nCopies(3, IQDELaunchParticipant.LaunchStage.ABORTED), stages);
	}

	private static long poolThreads() {
		// Threads from the default executors' thread factory are named starting with "pool-".
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
	}

	/** Asserts that the launch fails with the message and is removed from the launch manager. */
	private void assertLaunchFails(String entryPoint, String mode, String message) throws Exception {
		// The counts before and after must match, so a failed launch is not left registered.
		int launches = manager.getLaunches().length;
		CoreException e = assertThrows(CoreException.class, () -> fixture.launch(entryPoint, mode));
		assertEquals(message, e.getMessage());
		assertEquals(launches, manager.getLaunches().length);
	}
}
