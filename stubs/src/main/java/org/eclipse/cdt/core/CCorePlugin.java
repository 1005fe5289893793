/* Stand-in for CDT's CCorePlugin (org.eclipse.cdt.core): the core plug-in's singleton and the project
 * descriptions, read from the project's `.cproject` (plain XML here: <cproject><configuration id=".." name=".."
 * active="true" managed="true" cpu="armle-v7"/>...</cproject>). A configuration read from it is at once CDT's
 * configuration description and the managed build's IConfiguration (build settings live in the description in
 * CDT too): ManagedBuildManager.getConfigurationForDescription gives it back. */
package org.eclipse.cdt.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CCorePlugin {

	private static final CCorePlugin plugin = new CCorePlugin();

	public static CCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * @return the description read from the project's .cproject; null when the project is closed or has none
	 */
	public ICProjectDescription getProjectDescription(IProject project) {
		File file = project.isOpen() ? project.getLocation().append(".cproject").toFile() : null; //$NON-NLS-1$
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("configuration"); //$NON-NLS-1$
			ProjectDescription desc = new ProjectDescription(project);
			for (int i = 0; i < nodes.getLength(); i++) {
				desc.configs.add(new Configuration(desc, (Element) nodes.item(i)));
			}
			return desc;
		} catch (Exception e) {
			return null; // an unreadable .cproject gives no description, as CDT's does
		}
	}

	private static class ProjectDescription implements ICProjectDescription {
		private final IProject project;
		private final List<Configuration> configs = new ArrayList<Configuration>();

		ProjectDescription(IProject project) {
			this.project = project;
		}

		public IProject getProject() {
			return project;
		}

		public ICConfigurationDescription getConfigurationById(String id) {
			return find("id", id); //$NON-NLS-1$
		}

		public ICConfigurationDescription getConfigurationByName(String name) {
			return find("name", name); //$NON-NLS-1$
		}

		/** @return the configuration marked active, else the first */
		public ICConfigurationDescription getActiveConfiguration() {
			Configuration active = find("active", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			return active != null || configs.isEmpty() ? active : configs.get(0);
		}

		private Configuration find(String attribute, String value) {
			for (Configuration config : configs) {
				if (config.element.getAttribute(attribute).equals(value)) {
					return config;
				}
			}
			return null;
		}
	}

	private static class Configuration implements ICConfigurationDescription, IConfiguration {
		private final ICProjectDescription desc;
		private final Element element;

		Configuration(ICProjectDescription desc, Element element) {
			this.desc = desc;
			this.element = element;
		}

		public String getId() {
			return element.getAttribute("id"); //$NON-NLS-1$
		}

		public String getName() {
			return element.getAttribute("name"); //$NON-NLS-1$
		}

		public ICProjectDescription getProjectDescription() {
			return desc;
		}

		public boolean isManagedBuildOn() {
			return Boolean.parseBoolean(element.getAttribute("managed")); //$NON-NLS-1$
		}

		public String getCPU() {
			return element.getAttribute("cpu"); //$NON-NLS-1$
		}
	}
}
