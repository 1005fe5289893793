/* Stand-in for QConnSocket of the maker's target utilities (com.alrarix.tools.ide.utils.target): a connection to a
 * target's qconn agent, over which the TargetService* work; here it reaches the device stand-in while the target is
 * connected. */
package com.alrarix.tools.ide.utils.target;

import java.io.IOException;

public class QConnSocket {

	private final IQConnDescriptor descriptor;

	public QConnSocket(IQConnDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public IQConnDescriptor getQConnDescriptor() {
		return descriptor;
	}

	public String getTargetName() {
		return descriptor.getTargetConnection().getName();
	}

	/** Stand-in-only: the device the services work on. */
	Device getDevice() throws IOException {
		if (!descriptor.getTargetConnection().isConnected()) {
			throw new IOException("Not connected to " + getTargetName()); //$NON-NLS-1$
		}
		return descriptor.getDevice();
	}
}
