/* Stand-in for CDT's CDebugUtils (org.eclipse.cdt.debug.core): checks the program of a C/C++ launch
 * configuration (dsf's LaunchUtils.verifyProgramPath shares it). */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {

	/**
	 * @return the program (PROGRAM_NAME) resolved under the project named by PROJECT_ATTR
	 * @throws CoreException when it is not set or the file does not exist
	 */
	public static IPath verifyProgramPath(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return verifyProgramPath(config, name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name));
	}

	/**
	 * Stand-in-only: the program (PROGRAM_NAME, variables substituted) as an absolute path, a relative one taken
	 * under the project (when given).
	 */
	public static IPath verifyProgramPath(ILaunchConfiguration config, IProject project) throws CoreException {
		String name = config.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (name.isEmpty()) {
			throw new CoreException(Status.error("Program file not specified")); //$NON-NLS-1$
		}
		IPath path = new Path(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(name));
		if (!path.isAbsolute() && project != null && project.getLocation() != null) {
			path = project.getLocation().append(path);
		}
		if (!path.toFile().exists()) {
			throw new CoreException(Status.error("Program file does not exist: " + path.toOSString())); //$NON-NLS-1$
		}
		return path;
	}
}
