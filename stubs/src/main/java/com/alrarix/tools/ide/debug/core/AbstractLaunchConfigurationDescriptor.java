/* Stand-in for AbstractLaunchConfigurationDescriptor of the maker's launch bar (com.alrarix.tools.ide.debug.core): the base of entries. */
package com.alrarix.tools.ide.debug.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchMode;

public abstract class AbstractLaunchConfigurationDescriptor implements ILaunchConfigurationDescriptor {

	/** The launch configuration, null while the entry is virtual. */
	protected ILaunchConfiguration config;

	private final ILaunchConfigurationsProvider provider;

	/** The manager that lists it (set when added). */
	LaunchToolBarManager manager;

	protected AbstractLaunchConfigurationDescriptor(ILaunchConfigurationsProvider provider) {
		this.provider = provider;
	}

	public ILaunchConfigurationsProvider getProvider() {
		return provider;
	}

	/** @return the launch modes its launch configuration type supports */
	public ILaunchMode[] getLaunchModes() {
		ILaunchConfigurationType type = getLaunchConfigurationType();
		List<ILaunchMode> modes = new ArrayList<ILaunchMode>();
		for (ILaunchMode mode : DebugPlugin.getDefault().getLaunchManager().getLaunchModes()) {
			if (type != null && type.supportsMode(mode.getIdentifier())) {
				modes.add(mode);
			}
		}
		return modes.toArray(new ILaunchMode[modes.size()]);
	}

	protected ILaunchMode getActiveLaunchMode() {
		return manager.getActiveLaunchMode();
	}

	protected ITargetConnection getActiveLaunchTarget() {
		return manager.getActiveLaunchTarget();
	}
}
