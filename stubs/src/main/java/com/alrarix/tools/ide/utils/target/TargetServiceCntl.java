/* Stand-in for TargetServiceCntl of the maker's target utilities (com.alrarix.tools.ide.utils.target): qconn's
 * process control service. */
package com.alrarix.tools.ide.utils.target;

import java.io.IOException;

public class TargetServiceCntl {

	private final QConnSocket socket;

	public TargetServiceCntl(QConnSocket socket) {
		this.socket = socket;
	}

	/** Sends the signal to the process; IOException "No such process" when none runs with that pid. */
	public void kill(int pid, int signal) throws IOException {
		socket.getDevice().kill(pid, signal);
	}
}
