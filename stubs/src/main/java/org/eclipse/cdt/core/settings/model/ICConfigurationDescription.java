/* Stand-in for CDT's ICConfigurationDescription (org.eclipse.cdt.core.settings.model): one build configuration
 * of a project description (see CCorePlugin). */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {

	String getId();

	String getName();

	ICProjectDescription getProjectDescription();
}
