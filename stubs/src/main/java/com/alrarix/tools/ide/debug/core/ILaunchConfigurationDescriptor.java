/* Stand-in for ILaunchConfigurationDescriptor of the maker's launch bar (com.alrarix.tools.ide.debug.core): an entry of the launch bar. */
package com.alrarix.tools.ide.debug.core;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchMode;

public interface ILaunchConfigurationDescriptor {

	String getName();

	ILaunchConfigurationType getLaunchConfigurationType();

	/** @return its launch configuration (a virtual entry makes and saves one) */
	ILaunchConfiguration getLaunchConfiguration();

	ILaunchConfigurationsProvider getProvider();

	ILaunchMode[] getLaunchModes();
}
