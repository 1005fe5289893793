/* Stand-in for CDT's C model project (org.eclipse.cdt.internal.core.model.CProject): the ICProject of a
 * workspace project, made with new CProject(project) (what CoreModel.create(IProject) gives in CDT). */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public record CProject(IProject project) implements ICProject {

	@Override
	public IProject getProject() {
		return project;
	}
}
