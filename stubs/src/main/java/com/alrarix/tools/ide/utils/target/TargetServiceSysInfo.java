/* Stand-in for TargetServiceSysInfo of the maker's target utilities (com.alrarix.tools.ide.utils.target): qconn's
 * system information service, here on the device's process table. */
package com.alrarix.tools.ide.utils.target;

import com.alrarix.tools.ide.utils.target.Device.DeviceProcess;

import java.io.IOException;
import java.util.stream.Collectors;

public class TargetServiceSysInfo {

	/** A running process as qconn lists it. */
	public static class SystemInfoPid {
		public final int pid;
		public final String name;

		SystemInfoPid(int pid, String name) {
			this.pid = pid;
			this.name = name;
		}
	}

	private final QConnSocket socket;

	public TargetServiceSysInfo(IQConnDescriptor descriptor) {
		this(new QConnSocket(descriptor));
	}

	public TargetServiceSysInfo(QConnSocket socket) {
		this.socket = socket;
	}

	/** @return the running processes */
	public SystemInfoPid[] getProcessesInfo() throws IOException {
		return socket.getDevice().getProcesses().stream().map(p -> new SystemInfoPid(p.pid, p.name))
				.toArray(SystemInfoPid[]::new);
	}

	/** @return the environment of the running process as qconn gives it ("KEY=VALUE@KEY=VALUE"), "" for none */
	public String getProcessEnv(int pid) throws IOException {
		DeviceProcess process = socket.getDevice().getProcess(pid);
		return process == null || !process.isRunning() ? "" //$NON-NLS-1$
				: process.env.entrySet().stream().map(e -> e.getKey() + '=' + e.getValue()).collect(Collectors.joining("@")); //$NON-NLS-1$
	}
}
