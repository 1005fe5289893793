/* Stand-in for TargetServiceLaunch of the maker's target utilities (com.alrarix.tools.ide.utils.target): qconn's
 * launcher service of a launch; it keeps the pid of the process it launched. */
package com.alrarix.tools.ide.utils.target;

public class TargetServiceLaunch {

	private final QConnSocket socket;
	private volatile int pid = -1;

	public TargetServiceLaunch(QConnSocket socket) {
		this.socket = socket;
	}

	public QConnSocket getQConnSocket() {
		return socket;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}
}
