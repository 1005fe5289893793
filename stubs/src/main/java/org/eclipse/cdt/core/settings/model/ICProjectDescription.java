/* Stand-in for CDT's ICProjectDescription (org.eclipse.cdt.core.settings.model): a C/C++ project's build
 * configurations, as CCorePlugin.getProjectDescription reads them from `.cproject`. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;

public interface ICProjectDescription {

	IProject getProject();

	ICConfigurationDescription getConfigurationById(String id);

	ICConfigurationDescription getConfigurationByName(String name);

	ICConfigurationDescription getActiveConfiguration();
}
