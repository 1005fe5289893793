/* Stand-in for the maker's launch bar (com.alrarix.tools.ide.debug.core): made by the host, it creates the providers registered on
 * com.alrarix.tools.ide.debug.core.launchConfigurationsProviders (<provider class="..."/>), keeps their entries, the active entry, the
 * active launch mode and (through the target registry) the active target, and hands the launch manager's events to the providers. */
package com.alrarix.tools.ide.debug.core;

import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchMode;

public class LaunchToolBarManager implements ILaunchConfigurationListener {

	private final List<ILaunchConfigurationsProvider> providers = new ArrayList<ILaunchConfigurationsProvider>();
	private final List<ILaunchConfigurationDescriptor> descriptors = new CopyOnWriteArrayList<ILaunchConfigurationDescriptor>();
	private ILaunchConfigurationDescriptor active;
	private ILaunchMode activeMode;
	private boolean disposed;

	/** Creates the providers (preInit, then postInit), hands them the saved launch configurations and listens to the launch manager. */
	public LaunchToolBarManager() {
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		activeMode = launchManager.getLaunchMode(ILaunchManager.RUN_MODE);
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("com.alrarix.tools.ide.debug.core.launchConfigurationsProviders")) { //$NON-NLS-1$
			try {
				providers.add((ILaunchConfigurationsProvider) e.createExecutableExtension("class")); //$NON-NLS-1$
			} catch (CoreException ex) {
				Activator.log(ex);
			}
		}
		for (ILaunchConfigurationsProvider provider : providers) {
			provider.preInit(this);
		}
		for (ILaunchConfigurationsProvider provider : providers) {
			provider.postInit();
		}
		try {
			for (ILaunchConfiguration config : launchManager.getLaunchConfigurations()) {
				launchConfigurationAdded(config);
			}
		} catch (CoreException ex) {
			Activator.log(ex);
		}
		launchManager.addLaunchConfigurationListener(this);
	}

	/** The tool bar is gone: it drops its entries, stops following the launch manager and ignores its providers from now on. */
	public void dispose() {
		disposed = true;
		descriptors.clear();
		active = null;
		DebugPlugin.getDefault().getLaunchManager().removeLaunchConfigurationListener(this);
	}

	public void addLaunchConfiguration(ILaunchConfigurationDescriptor descriptor) {
		if (disposed) {
			return;
		}
		if (descriptor instanceof AbstractLaunchConfigurationDescriptor) {
			((AbstractLaunchConfigurationDescriptor) descriptor).manager = this;
		}
		descriptors.add(descriptor);
	}

	public void removeLaunchConfiguration(ILaunchConfigurationDescriptor descriptor) {
		descriptors.remove(descriptor);
		if (active == descriptor) {
			active = null;
		}
	}

	/** @return the entries, in the order they came */
	public ILaunchConfigurationDescriptor[] getLaunchConfigurations() {
		return descriptors.toArray(new ILaunchConfigurationDescriptor[0]);
	}

	/** @return the first entry of that name, null when none */
	public ILaunchConfigurationDescriptor getLaunchConfiguration(String name) {
		for (ILaunchConfigurationDescriptor descriptor : descriptors) {
			if (descriptor.getName().equals(name)) {
				return descriptor;
			}
		}
		return null;
	}

	public ILaunchConfigurationDescriptor getActiveLaunchConfiguration() {
		return active;
	}

	public void setActiveLaunchConfiguration(ILaunchConfigurationDescriptor descriptor) {
		active = descriptor;
	}

	/** The active entry changed: the active mode becomes its first one unless it supports the current one. */
	public void activeLaunchConfigurationChanged() {
		List<ILaunchMode> modes = active == null ? List.of() : Arrays.asList(active.getLaunchModes());
		if (!modes.isEmpty() && !modes.contains(activeMode)) {
			activeMode = modes.get(0);
		}
	}

	public ILaunchMode getActiveLaunchMode() {
		return activeMode;
	}

	public void setActiveLaunchMode(ILaunchMode mode) {
		activeMode = mode;
	}

	/** @return the target registry's active target */
	public ITargetConnection getActiveLaunchTarget() {
		return TargetCorePlugin.getDefault().getTargetRegistry().getActiveTarget();
	}

	public void launchConfigurationAdded(ILaunchConfiguration configuration) {
		for (ILaunchConfigurationsProvider provider : providers) {
			if (provider.launchConfigurationAdded(configuration)) {
				return;
			}
		}
	}

	public void launchConfigurationChanged(ILaunchConfiguration configuration) {
		for (ILaunchConfigurationsProvider provider : providers) {
			if (provider.launchConfigurationChanged(configuration)) {
				return;
			}
		}
	}

	public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
		for (ILaunchConfigurationsProvider provider : providers) {
			if (provider.launchConfigurationRemoved(configuration)) {
				return;
			}
		}
	}
}
