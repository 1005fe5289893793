/* Stand-in for ILaunchConfigurationsProvider of the maker's launch bar (com.alrarix.tools.ide.debug.core): a contributor of
 * launch bar entries, registered on the extension point com.alrarix.tools.ide.debug.core.launchConfigurationsProviders. */
package com.alrarix.tools.ide.debug.core;

import org.eclipse.debug.core.ILaunchConfiguration;

public interface ILaunchConfigurationsProvider {

	void preInit(LaunchToolBarManager manager);

	/** Called when every provider has its manager: list the entries. */
	void postInit();

	/** @return true when the provider took the event (the others then don't get it) */
	boolean launchConfigurationAdded(ILaunchConfiguration configuration);

	boolean launchConfigurationChanged(ILaunchConfiguration configuration);

	boolean launchConfigurationRemoved(ILaunchConfiguration configuration);
}
