/*
 * Declares a debug control that sets a debug context, sends command strings and disconnects. It
 * also reports connection state, the received PID and the PPS object and error strings.
 */
package com.alrarix.tools.ide.bbt.debug.core;

import org.eclipse.core.runtime.CoreException;

/**
 * Debug Control class.
 * 
 */
public interface IDebugControl {
	public boolean setDebugContext(String contextType, String contextName) throws CoreException;

	public void sendMessage(String command) throws CoreException;

	public void disconnect();

	public int getReceivedPID();

	public String getPPSObject();

	public String getPPSError();

	public boolean isConnected();

}
