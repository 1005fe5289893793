/* Stand-in for CDT's ICDebugConfiguration (org.eclipse.cdt.debug.core): a debugger registered with
 * CDebugCorePlugin. */
package org.eclipse.cdt.debug.core;

public interface ICDebugConfiguration {

	String getID();

	String getPlatform();

	boolean supportsMode(String mode);
}
