/*
 * Drives the navigator background PPS object to set a debug context for a package and records the
 * PID the target reports for it. setDebugContext connects and sends a setDebugContext request
 * carrying the current message id, the package and an optional entry point. The reader job passes
 * replies to receivedMessage, which accepts only those whose id matches, stores the parsed PID
 * and, when no PID parses, the errstr text.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.ide.bbt.debug.core.LaunchTracing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;

public class HeadlessDebugControl extends DebugControl {
	protected static final String PPS_OBJECT_NAME = "/pps/system/navigator/background";

	/**
	 * DOTALL lets the outer wildcards cross lines; the group takes the id value up to the first
	 * newline after it.
	 */
	private static final Pattern HEADLESS_ID_RESPONSE_PATTERN = Pattern.compile(
			".*id::(.*?)\n.*", Pattern.DOTALL);
	/**
	 * Captures the quoted digit string of a "Pid" JSON field anywhere in the reply.
	 */
	private static final Pattern HEADLESS_PID_RESPONSE_PATTERN = Pattern.compile(
			".*\"Pid\":\"([0-9]*)\".*", Pattern.DOTALL);
	private static final Pattern HEADLESS_ERROR_RESPONSE_PATTERN = Pattern.compile(
			".*errstr::(.*?)\n.*", Pattern.DOTALL);
	
	public HeadlessDebugControl(ITarget target) {
		super(target);
	}
	
	/**
	 * For headless, use PPS_OBJECT_NAME
	 * 
	 * @see DebugControl#getPPSObject()
	 */
	@Override
	public String getPPSObject(){
		return PPS_OBJECT_NAME;
	}
	
	/**
	 * The response id for headless is still the same as input id
	 */
	@Override
	protected void receivedMessage(String msg){
		synchronized (this) {
			if (isSameID(msg)){
				// A negative PID means the response carries an error
				this.receivedPID = parsePID(msg);
				if (this.receivedPID < 0 ){
					this.ppsError = parseError(msg);
				}
			}
		}
	}
	
	public boolean setDebugContext(String packageId, String entryP) throws CoreException {
		// The request goes to sendMessage whatever connect returns; sendMessage drops it when the
		// channel is down, so callers rely on the returned flag.
		boolean result = this.connect();
		
		String msg="msg::setDebugContext\nid::%s\ndat:json:[{\"Dname\": \"%s\"%s}]\n";
		String epMsg = "";
		if (null != entryP && !entryP.isEmpty()) {
			// Example: id 140509, packageId "pkg1", entryP "main" give dat:json:[{"Dname":
			// "pkg1","EntryPoints":["main"]}].
			epMsg=String.format(",\"EntryPoints\":[\"%s\"]", entryP);
		}
		
		msg = String.format(msg, this.ppsMessageID, packageId, epMsg);
		sendMessage(msg);
		
		return result;
	}
	
	private int parsePID(String msg) {
		Matcher matcher = HEADLESS_PID_RESPONSE_PATTERN.matcher(msg);
		if (matcher.matches()){
			LaunchTracing.trace("###### PID: "+matcher.group(1));
			return Integer.valueOf(matcher.group(1));
		} 
		// -1 when the reply has no Pid field, which makes receivedMessage look for an errstr.
		return -1;
	}
	
	private String parseError(String msg) {
		Matcher matcher = HEADLESS_ERROR_RESPONSE_PATTERN.matcher(msg);
		if (matcher.matches()) {
			LaunchTracing.trace("###### Error: "+matcher.group(1));
			return matcher.group(1);
		}
		return "";
	}
	
	private boolean isSameID(String msg){
		Matcher matcher = HEADLESS_ID_RESPONSE_PATTERN.matcher(msg);
		if (matcher.matches()){
			LaunchTracing.trace("###### PPS ID: "+matcher.group(1));
			// Replies carrying another id, such as those to requests from an earlier connection,
			// are ignored and leave the stored results unchanged.
			if (this.ppsMessageID == Integer.valueOf(matcher.group(1))) {
				return true;
			}
		} 
		return false;
	}
}
