/* Stand-in for SDKToolResult of the BlackBerry SDK core (com.alrarix.tools.bbt.core): what an SDK command line tool answered. */
package com.alrarix.tools.bbt.core.sdk;

import org.eclipse.core.runtime.IStatus;

public class SDKToolResult {

	private final IStatus status;
	private final String output;

	/**
	 * @param output the text the tool printed
	 */
	public SDKToolResult(IStatus status, String output) {
		this.status = status;
		this.output = output;
	}

	public IStatus getStatus() {
		return status;
	}

	public String getOutput() {
		return output;
	}
}
