/* Stand-in for CDT's ICProject (org.eclipse.cdt.core.model): the C model's view of a workspace project.
 * Implementation to construct: new CProject(IProject) (equal for the same project). */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {

	IProject getProject();
}
