package com.alrarix.tools.ide.bbt.debug.core;

import com.alrarix.tools.ide.bbt.debug.core.internal.BBTLaunchConfigurationDescriptor;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.debug.core.ILaunchConfigurationDescriptor;
import com.alrarix.tools.ide.debug.core.LaunchToolBarManager;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.utils.target.Device;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.osgi.framework.Bundle;

/**
 * The start: boots the Eclipse runtime with the plug-in, as the IDE does, and prints its state.
 * Arguments: [project folder [mode [entry [device folder]]]]. With a project folder (the sample
 * project is written there when it does not exist) it imports the project, makes the launch bar
 * and prints its entries and the launch configuration of the first (or the named) entry; with a
 * mode it launches that entry on a target connected to the device stand-in in the device folder
 * (a temporary one when not given) and prints what the launch did.
 */
public class Start {

	/**
	 * With no arguments, only the plug-in's state is printed.
	 */
	public static void main(String[] args) throws Exception {
		Bundle bundle = EclipseRuntimeRunner.boot();
		System.out.println("Plug-in " + bundle.getSymbolicName() + " " + bundle.getVersion() + ": " //$NON-NLS-1$ //$NON-NLS-2$
				+ (bundle.getState() == Bundle.ACTIVE ? "ACTIVE" : "state " + bundle.getState()) //$NON-NLS-1$ //$NON-NLS-2$
				+ " in the Eclipse runtime"); //$NON-NLS-1$
		try {
			if (args.length > 0) {
				// as loaded through the plug-in's bundle, as the IDE runs it
				bundle.loadClass(Start.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args); //$NON-NLS-1$
			}
		} catch (InvocationTargetException e) {
			// The reflective call wraps whatever run throws; the cause's message is printed.
			System.out.println("Failed: " + e.getCause().getMessage()); //$NON-NLS-1$
			System.exit(1);
		}
		// Exits explicitly, since the framework was started not to shut down when main returns.
		System.exit(0);
	}

	public static void run(String[] args) throws Exception {
		File dir = new File(args[0]).getAbsoluteFile();
		// An existing folder is imported as it is; only a missing folder gets the sample project.
		if (!dir.exists()) {
			TestProjects.writeFolder(dir);
		}
		String mode = args.length > 1 ? args[1] : null;
		Device device = null;
		if (mode != null) {
			// args[3] names the device folder; without it, a new temporary folder is used.
			File deviceDir = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("device").toFile(); //$NON-NLS-1$
			device = new Device(deviceDir.getAbsoluteFile(), "DEVELOPMENT", "10.3.1.995", false); //$NON-NLS-1$ //$NON-NLS-2$
			BBTTargetDescriptor target = new BBTTargetDescriptor("device", device); //$NON-NLS-1$
			// The target is registered and made active before any launch, so the launch goes to
			// it.
			TargetCorePlugin.getDefault().getTargetRegistry().addConnection(target.getTargetConnection());
			TargetCorePlugin.getDefault().getTargetRegistry().setActiveTarget(target.getTargetConnection());
			System.out.println("Device stand-in in " + device.getRoot()); //$NON-NLS-1$
		}
		IProject project = TestProjects.importProject(dir);
		LaunchToolBarManager manager = new LaunchToolBarManager();
		if (mode != null) {
			manager.setActiveLaunchMode(DebugPlugin.getDefault().getLaunchManager().getLaunchMode(mode));
		}
		BBTLaunchConfigurationDescriptor entry = null;
		for (ILaunchConfigurationDescriptor descriptor : manager.getLaunchConfigurations()) {
			System.out.println("Launch bar entry: " + descriptor.getName()); //$NON-NLS-1$
			// Takes the first entry, or with args[2] the first entry of that name, while still
			// printing every entry. If no name matches, entry stays null and the next line throws.
			// The cast expects every entry to be a BBT one.
			if (entry == null && (args.length < 3 || args[2].equals(descriptor.getName()))) {
				entry = (BBTLaunchConfigurationDescriptor) descriptor;
			}
		}
		ILaunchConfiguration config = entry.getLaunchConfiguration();
		System.out.println("Launch configuration " + config.getName() + " of type " + config.getType().getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		// A TreeMap sorts the attributes by key, so the output order is stable.
		new TreeMap<String, Object>(config.getAttributes()).forEach((key, value) -> System.out.println("  " + key + " = " + value)); //$NON-NLS-1$ //$NON-NLS-2$
		if (mode == null) {
			return;
		}
		ILaunch launch = config.launch(mode, new NullProgressMonitor());
		// The packaged .bar files are searched for anywhere under the project folder.
		try (Stream<Path> files = Files.walk(project.getLocation().toFile().toPath())) {
			files.filter(file -> file.toString().endsWith(".bar")).forEach(file -> System.out.println("BAR: " + file)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The launch must have created this folder on the device; listFiles gives null for a
		// missing folder.
		for (File app : device.toLocal("/accounts/1000/appdata").listFiles()) { //$NON-NLS-1$
			System.out.println("Package on the device: " + app.getName()); //$NON-NLS-1$
		}
		Path root = device.getRoot().toPath();
		try (Stream<Path> files = Files.walk(root)) {
			// Printed as device paths. For example, <root>/accounts/1000/appdata/x prints as
			// /accounts/1000/appdata/x.
			files.filter(Files::isRegularFile).forEach(file -> System.out.println("On the device: /" + root.relativize(file))); //$NON-NLS-1$
		}
		for (IProcess process : launch.getProcesses()) {
			System.out.println("Process: " + process.getLabel()); //$NON-NLS-1$
		}
		// The launch must be an IQDELaunch; its process id is looked up on the device.
		int pid = ((IQDELaunch) launch).getTargetProcessId();
		System.out.println("PID: " + pid + " (" + device.getProcess(pid).name + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
