/* Stand-in for CDT DSF-GDB's LaunchUtils (org.eclipse.cdt.dsf.gdb.launching): checks the program of a launch
 * configuration against its C project (the check is CDebugUtils'). */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	/**
	 * @return the program (PROGRAM_NAME) resolved under the project
	 * @throws CoreException when it is not set or the file does not exist
	 */
	public static IPath verifyProgramPath(ILaunchConfiguration config, ICProject cproject) throws CoreException {
		return CDebugUtils.verifyProgramPath(config, cproject == null ? null : cproject.getProject());
	}
}
