/* Stand-in for the device itself (a BlackBerry 10 / Tablet OS handset, tablet or simulator reached over qconn): a folder and a process table. */
package com.alrarix.tools.ide.utils.target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device: a folder on this machine is the device's file system and a small
 * process table holds its processes. Everything in stubs/ that reaches the device works on
 * this; the host (a test or the start) makes it and hands it to the target connection.
 */
public class Device {

	/**
	 * A process of the device's process table.
	 */
	public static class DeviceProcess {
		public final int pid;
		public final String name;
		public final Map<String, String> env;
		public final String packageName;
		private boolean running = true;
		private int exitCode = -1;

		DeviceProcess(int pid, String name, Map<String, String> env, String packageName) {
			this.pid = pid;
			this.name = name;
			this.env = env;
			this.packageName = packageName;
		}

		public synchronized boolean isRunning() {
			return running;
		}

		public synchronized int getExitCode() {
			return exitCode;
		}

		synchronized void end(int code) {
			running = false;
			exitCode = code;
		}
	}

	private final File root;
	private final String hardwareType;
	private final String osVersion;
	private final boolean workPerimeter;
	private final List<DeviceProcess> processes = new ArrayList<DeviceProcess>();
	private int nextPid = 1000;

	/**
	 * @param root folder standing for the device's file system
	 * @param hardwareType PRODUCTION, DEVELOPMENT or SIMULATOR
	 * @param osVersion the device's OS version, such as 10.3.1.995
	 * @param workPerimeter whether apps go to the work perimeter
	 */
	public Device(File root, String hardwareType, String osVersion, boolean workPerimeter) {
		this.root = root;
		this.hardwareType = hardwareType;
		this.osVersion = osVersion;
		this.workPerimeter = workPerimeter;
		root.mkdirs();
	}

	public File getRoot() {
		return root;
	}

	/**
	 * @return the file on this machine that stands for the given absolute path on the device
	 */
	public File toLocal(String devicePath) {
		return new File(root, devicePath.startsWith("/") ? devicePath.substring(1) : devicePath); //$NON-NLS-1$
	}

	public String getHardwareType() {
		return hardwareType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public boolean isWorkPerimeter() {
		return workPerimeter;
	}

	/**
	 * Starts a new process on the device.
	 */
	public synchronized DeviceProcess start(String name, Map<String, String> env, String packageName) {
		DeviceProcess process = new DeviceProcess(nextPid++, name, new HashMap<String, String>(env), packageName);
		processes.add(process);
		return process;
	}

	/**
	 * @return the process with this pid, running or ended, or null
	 */
	public synchronized DeviceProcess getProcess(int pid) {
		for (DeviceProcess process : processes) {
			if (process.pid == pid) {
				return process;
			}
		}
		return null;
	}

	/**
	 * @return the running processes
	 */
	public synchronized List<DeviceProcess> getProcesses() {
		List<DeviceProcess> result = new ArrayList<DeviceProcess>();
		for (DeviceProcess process : processes) {
			if (process.isRunning()) {
				result.add(process);
			}
		}
		return result;
	}

	/**
	 * @return the newest process of the package, running or ended, or null
	 */
	public synchronized DeviceProcess findByPackage(String packageName) {
		DeviceProcess found = null;
		for (DeviceProcess process : processes) {
			if (packageName.equals(process.packageName)) {
				found = process;
			}
		}
		return found;
	}

	/**
	 * The process ends by itself with this exit code.
	 */
	public synchronized void exit(int pid, int exitCode) {
		DeviceProcess process = getProcess(pid);
		if (process != null && process.isRunning()) {
			process.end(exitCode);
		}
	}

	/**
	 * Sends a signal: SIGKILL (9) and SIGTERM (15) end the process; other signals are delivered
	 * and leave it running.
	 * 
	 * @throws IOException "No such process" when no running process has this pid
	 */
	public synchronized void kill(int pid, int signal) throws IOException {
		DeviceProcess process = getProcess(pid);
		if (process == null || !process.isRunning()) {
			throw new IOException("No such process"); //$NON-NLS-1$
		}
		if (signal == 9 || signal == 15) {
			process.end(128 + signal);
		}
	}

	private final Map<String, String> ppsContents = new HashMap<String, String>();
	private final List<String> ppsMessages = new ArrayList<String>();
	private final Map<String, Integer> ppsReads = new HashMap<String, Integer>();

	/**
	 * A client writes a message to a PPS object. The navigator's object /pps/system/navigator/background
	 * answers setDebugContext: for an installed package (Dname, its sandbox folder) it starts the entry point's
	 * process and answers its PID, for one that is not installed an error. Requests and answers are served in turn:
	 * the write returns once the client has read the answer and come back to read again (at most 3 s).
	 */
	public synchronized void ppsWrite(String object, String message) {
		ppsMessages.add(message);
		Matcher request = Pattern.compile(
				"msg::setDebugContext\nid::(\\S*)\n.*\"Dname\": *\"([^\"]*)\"", Pattern.DOTALL).matcher(message); //$NON-NLS-1$
		if (!"/pps/system/navigator/background".equals(object) || !request.lookingAt()) { //$NON-NLS-1$
			return;
		}
		String answer = "res::setDebugContext\nid::" + request.group(1) + '\n'; //$NON-NLS-1$
		String app = request.group(2);
		String sandbox = "/accounts/1000/appdata/" + app + '/'; //$NON-NLS-1$
		if (!toLocal(sandbox).isDirectory() && app.endsWith(".entr")) { //$NON-NLS-1$
			sandbox = "/accounts/1000-enterprise/appdata/" + app + '/'; //$NON-NLS-1$
			app = app.substring(0, app.length() - 5);
		}
		Matcher entryPoint = Pattern.compile("\"EntryPoints\": *\\[\"([^\"]*)\"").matcher(message); //$NON-NLS-1$
		if (!toLocal(sandbox).isDirectory()) {
			answer += "err::ENOENT\nerrstr::The application " + request.group(2) + " is not installed\n"; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (entryPoint.find()) {
			Map<String, String> env = new HashMap<String, String>();
			env.put("HOME", sandbox + "data"); //$NON-NLS-1$ //$NON-NLS-2$
			answer += "dat:json:{\"Pid\":\"" + start(sandbox + "app/native/" + entryPoint.group(1), env, app).pid + "\"}\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		ppsPublish(object, answer);
		int reads = ppsReads.getOrDefault(object, 0);
		long end = System.currentTimeMillis() + 3000;
		while (ppsReads.getOrDefault(object, 0) < reads + 2 && System.currentTimeMillis() < end) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** A client reads a PPS object: its latest content, once; null when there is none (yet). */
	public synchronized String ppsRead(String object) {
		ppsReads.merge(object, 1, Integer::sum);
		notifyAll();
		return ppsContents.remove(object);
	}

	/** The PPS object's publisher (here the navigator, or a test acting for one) sets its content. */
	public synchronized void ppsPublish(String object, String content) {
		ppsContents.put(object, content);
	}

	/** @return the messages written to PPS objects so far */
	public synchronized List<String> getPpsMessages() {
		return new ArrayList<String>(ppsMessages);
	}
}
