/* Stand-in for BBTProjectNature of the BlackBerry SDK core (com.alrarix.tools.bbt.core): the nature of BlackBerry projects. */
package com.alrarix.tools.bbt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class BBTProjectNature {

	public static final String NATURE_ID = "com.alrarix.tools.bbt.core.bbtnature"; //$NON-NLS-1$

	/** @return true when the project is open and has the nature */
	public static boolean hasNature(IProject project) {
		try {
			return project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}
}
