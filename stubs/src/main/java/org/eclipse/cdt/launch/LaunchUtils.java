/* Stand-in for CDT's launch LaunchUtils (org.eclipse.cdt.launch): the program arguments of a C/C++ launch. */
package org.eclipse.cdt.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	/** @return the PROGRAM_ARGUMENTS attribute with the workspace's string variables substituted, or null */
	public static String getProgramArguments(ILaunchConfiguration config) throws CoreException {
		String args = config.getAttribute("org.eclipse.cdt.launch.PROGRAM_ARGUMENTS", (String) null); //$NON-NLS-1$
		return args == null ? null : VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(args);
	}
}
