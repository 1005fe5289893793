/* Stand-in for BarDeployerTool of the BlackBerry SDK core (com.alrarix.tools.bbt.core), the SDK's blackberry-deploy: installs, launches and ends apps on the device stand-in. */
package com.alrarix.tools.bbt.core.deployment;

import com.alrarix.tools.bbt.core.deployment.DeviceInfo.DeviceHardwareType;
import com.alrarix.tools.bbt.core.sdk.SDKToolResult;
import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.TargetConnectionStatus;
import com.alrarix.tools.bbt.internal.core.packaging.BARManifest;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.utils.target.Device;
import com.alrarix.tools.ide.utils.target.Device.DeviceProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An app is known on the device by its full package name, Package-Name.Package-Id with '-' made '.',
 * and installed in its sandbox (the BAR's files under &lt;sandbox&gt;app/). Its output is the tool's
 * "key::value" lines.
 */
@SuppressWarnings("nls")
public class BarDeployerTool {

	private static final String PLUGIN_ID = "com.alrarix.tools.bbt.core";

	public enum DeploymentMethod {
		INSTALL, LAUNCH, HOLD, TERMINATE, UNINSTALL
	}

	private String fullPackageName;

	/** The package the methods work on when no BAR is given. */
	public void setFullPackageName(String fullPackageName) {
		this.fullPackageName = fullPackageName;
	}

	/**
	 * Runs the methods in their order on the target's device. A sync install copies the files of the
	 * assets map beside the manifest BAR; only changed files are written unless noSync, which replaces
	 * the whole app. The launch answers "result::&lt;pid&gt;".
	 * 
	 * @param password the device password (the device stand-in has none)
	 * @param debugToken a debug token to install first (the device stand-in needs none)
	 */
	public SDKToolResult deploy(String barPath, String mappingFile, boolean noSync, String password, ITarget target,
			String debugToken, Collection<DeploymentMethod> methods, IProgressMonitor monitor) throws CoreException {
		Device device = device(target);
		StringBuilder out = new StringBuilder();
		try {
			BARManifest manifest = barPath == null ? null : new BARManifest(new File(barPath));
			String app = appName(manifest == null ? fullPackageName
					: manifest.getFirstAttribute("Package-Name") + '.' + manifest.getFirstAttribute("Package-Id"));
			String sandbox = device.isWorkPerimeter() ? "/accounts/1000-enterprise/appdata/" + app + ".entr/"
					: "/accounts/1000/appdata/" + app + '/';
			File appDir = device.toLocal(sandbox + "app");
			for (DeploymentMethod method : methods) {
				switch (method) {
				case UNINSTALL:
					terminate(device, app);
					delete(device.toLocal(sandbox));
					break;
				case TERMINATE:
					terminate(device, app);
					break;
				case INSTALL:
					if (noSync) {
						delete(appDir);
					}
					try (ZipFile zip = new ZipFile(barPath)) {
						for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
							ZipEntry entry = e.nextElement();
							put(new File(appDir, entry.getName()), zip.getInputStream(entry).readAllBytes());
						}
					}
					if (mappingFile != null) {
						for (String line : Files.readAllLines(new File(mappingFile).toPath())) {
							int i = line.indexOf('=');
							put(new File(appDir, line.substring(0, i)), Files.readAllBytes(new File(line.substring(i + 1)).toPath()));
						}
					}
					for (String dir : new String[] { "data", "logs", "tmp" }) {
						device.toLocal(sandbox + dir).mkdirs();
					}
					out.append("Info: installed ").append(app).append("\nresult::success\n");
					break;
				case LAUNCH:
					String entry = "app/native/" + manifest.getFirstAttribute("Entry-Point");
					if (!device.toLocal(sandbox + entry).isFile()) {
						return new SDKToolResult(new Status(IStatus.ERROR, PLUGIN_ID, "Application " + app
								+ " is not installed on " + target.getName()), out.toString());
					}
					Map<String, String> env = new HashMap<String, String>();
					for (String variable : manifest.getAttributes("Entry-Point-Environment")) {
						env.put(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
					}
					env.put("HOME", sandbox + "data");
					// the app's output goes to its log
					device.toLocal(sandbox + "logs/log").createNewFile();
					out.append("result::").append(device.start(sandbox + entry, env, app).pid).append('\n');
					break;
				default:
					// HOLD: the device stand-in has no stopped state to hold the app in
				}
			}
		} catch (IOException e) {
			return new SDKToolResult(new Status(IStatus.ERROR, PLUGIN_ID, "Deployment failed: " + e.getMessage(), e), out.toString());
		}
		return new SDKToolResult(Status.OK_STATUS, out.toString());
	}

	public SDKToolResult listDeviceInfo(ITarget target) throws CoreException {
		Device device = device(target);
		return new SDKToolResult(Status.OK_STATUS, "devicename::" + target.getName() + "\nhardwaretype::"
				+ device.getHardwareType() + "\nscmbundle::" + device.getOsVersion() + "\nworkperimeter::"
				+ device.isWorkPerimeter() + '\n');
	}

	public static DeviceInfo parseDeviceInfoResult(SDKToolResult result) {
		Map<String, String> values = new HashMap<String, String>();
		for (String line : result.getOutput().split("\n")) {
			int i = line.indexOf("::");
			if (i > 0) {
				values.put(line.substring(0, i), line.substring(i + 2).trim());
			}
		}
		return new DeviceInfo(DeviceHardwareType.valueOf(values.get("hardwaretype")), values.get("scmbundle"),
				Boolean.parseBoolean(values.get("workperimeter")));
	}

	/** @return the pid of a launch's "result::&lt;pid&gt;" line, -1 without one */
	public static int parseLaunchResultForPID(SDKToolResult result) {
		for (String line : result.getOutput().split("\n")) {
			if (line.matches("result::\\d+")) {
				return Integer.parseInt(line.substring(8));
			}
		}
		return -1;
	}

	public boolean isAppRunning(String fullPackageName, ITarget target) throws CoreException {
		String app = appName(fullPackageName);
		for (DeviceProcess process : device(target).getProcesses()) {
			if (app.equals(process.packageName)) {
				return true;
			}
		}
		return false;
	}

	public void terminateApp(String fullPackageName, ITarget target) throws CoreException {
		terminate(device(target), appName(fullPackageName));
	}

	/** @return the exit code of the package's newest process, -1 while it runs or when it has none */
	public int getExitCode(String fullPackageName, ITarget target) throws CoreException {
		DeviceProcess process = device(target).findByPackage(appName(fullPackageName));
		return process == null ? -1 : process.getExitCode();
	}

	private static Device device(ITarget target) throws CoreException {
		if (target.getConnectionStatus() != TargetConnectionStatus.CONNECTED) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot connect to " + target.getName()));
		}
		return ((BBTTargetDescriptor) target).getDevice();
	}

	private static String appName(String fullPackageName) {
		return fullPackageName.replace('-', '.');
	}

	/** Ends the app's running processes with SIGTERM. */
	private static void terminate(Device device, String app) {
		for (DeviceProcess process : device.getProcesses()) {
			if (app.equals(process.packageName)) {
				try {
					device.kill(process.pid, 15);
				} catch (IOException e) {
					// it ended meanwhile
				}
			}
		}
	}

	/** Writes the file unless it already holds these bytes. */
	private static void put(File file, byte[] data) throws IOException {
		if (!file.isFile() || !Arrays.equals(Files.readAllBytes(file.toPath()), data)) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
