package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import static org.junit.Assert.assertTrue;

import com.alrarix.tools.ide.bbt.debug.core.TestProjects;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.utils.target.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * A launch test's world: the sample project, and the launch bar's active target on a device in a temporary folder;
 * launches of the project's entry points through the launch manager, as the launch bar makes and starts them.
 */
@SuppressWarnings("nls")
public class LaunchFixture {

	public final Device device;
	public final BBTTargetDescriptor target;
	public final IProject project;
	private final List<ILaunch> launches = new ArrayList<ILaunch>();

	/**
	 * @param name the project's name (the target's is name + "-device")
	 * @param packageId the package id written into bar-descriptor.xml, null for none (the packager makes one)
	 */
	public LaunchFixture(String name, String packageId, String hardwareType, String osVersion) throws Exception {
		// Each fixture gets a fresh temporary folder, so device state from one test never reaches
		// another.
		device = new Device(Files.createTempDirectory("device").toFile(), hardwareType, osVersion, false);
		target = new BBTTargetDescriptor(name + "-device", device);
		TargetCorePlugin.getDefault().getTargetRegistry().addConnection(target.getTargetConnection());
		// Launches go to the launch bar's active target, so this device must be the active one.
		TargetCorePlugin.getDefault().getTargetRegistry().setActiveTarget(target.getTargetConnection());
		project = TestProjects.create(name);
		if (packageId != null) {
			IFile descriptor = project.getFile("bar-descriptor.xml");
			String xml = new String(descriptor.getContents().readAllBytes(), StandardCharsets.UTF_8);
			// String.replace inserts the packageId after every "</id>" in the descriptor.
			xml = xml.replace("</id>", "</id><packageId>" + packageId + "</packageId>");
			descriptor.setContents(xml.getBytes(StandardCharsets.UTF_8), true, false, null);
		}
	}

	public LaunchFixture(String name) throws Exception {
		this(name, null, "DEVELOPMENT", "10.3.1.995");
	}

	/** @return the launch configuration of the entry point (in Device-Debug), with the launch bar's attributes */
	public ILaunchConfigurationWorkingCopy config(String entryPoint) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch").newInstance(null, entryPoint);
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project.getName());
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "com.qnx.qcc.configuration.exe.debug.1");
		// The binary path under arm/o.le-v7-g must exist, or the launch fails with "Program file
		// does not exist".
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", project.getLocation().append("arm/o.le-v7-g/" + entryPoint).toString());
		wc.setAttribute("com.alrarix.tools.ide.bbt.debug.ui.BBTLaunch.ENTRY_POINT_ATTR", entryPoint);
		return wc;
	}

	/** Launches the entry point in the mode through the launch manager. */
	public ILaunch launch(String entryPoint, String mode) throws Exception {
		ILaunch launch = config(entryPoint).launch(mode, new NullProgressMonitor());
		// Recorded so that dispose can terminate and remove every launch made through the fixture.
		launches.add(launch);
		return launch;
	}

	/** @return the device file of the process's sandbox (its HOME's parent) */
	public File sandbox(int pid, String path) {
		// HOME is the sandbox's data folder. For example, HOME
		// /accounts/1000/appdata/com.example.hello.x/data gives the sandbox
		// /accounts/1000/appdata/com.example.hello.x.
		return new File(device.toLocal(device.getProcess(pid).env.get("HOME")).getParentFile(), path);
	}

	/** Ends the launches and disconnects the target. */
	public void dispose() throws Exception {
		for (ILaunch launch : launches) {
			launch.terminate();
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		}
		// The target is disconnected only after every launch on it has been terminated and
		// removed.
		target.getTargetConnection().disconnect();
		TargetCorePlugin.getDefault().getTargetRegistry().removeConnection(target.getTargetConnection());
	}

	/** Waits up to ms for the condition to hold, and asserts that it does. */
	public static void waitUntil(String what, long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Polls every 100 ms. The condition is tested at least once even when ms is 0.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// One last check after the deadline, so a condition that became true at the end still
		// passes.
		assertTrue(what, condition.getAsBoolean());
	}
}
