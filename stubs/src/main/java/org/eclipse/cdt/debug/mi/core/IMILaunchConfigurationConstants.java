/* Stand-in for CDT's IMILaunchConfigurationConstants (org.eclipse.cdt.debug.mi.core): launch attribute names
 * of the GDB/MI debugger. */
package org.eclipse.cdt.debug.mi.core;

public interface IMILaunchConfigurationConstants {

	/** The GDB/MI command factory of a launch. */
	String ATTR_DEBUGGER_COMMAND_FACTORY = "org.eclipse.cdt.debug.mi.core.commandFactory"; //$NON-NLS-1$
}
