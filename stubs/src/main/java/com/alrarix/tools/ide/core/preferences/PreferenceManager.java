/* Stand-in for PreferenceManager of the maker's IDE core (com.alrarix.tools.ide.core.preferences): reads a plug-in's instance-scope preferences. */
package com.alrarix.tools.ide.core.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;

public class PreferenceManager {

	private final String qualifier;

	/** @param qualifier the plug-in id whose preferences are read */
	public PreferenceManager(String qualifier) {
		this.qualifier = qualifier;
	}

	/** @return the boolean preference, false when unset */
	public boolean getBoolean(String key) {
		return InstanceScope.INSTANCE.getNode(qualifier).getBoolean(key, false);
	}
}
