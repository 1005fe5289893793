/* Stand-in for TargetCorePlugin of the maker's target core (com.alrarix.tools.ide.target.core): the plug-in's
 * singleton and its registry of the IDE's target connections (the launch bar's active target is its active one). */
package com.alrarix.tools.ide.target.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TargetCorePlugin {

	private static final TargetCorePlugin plugin = new TargetCorePlugin();

	private final TargetRegistry registry = new TargetRegistry();

	public static TargetCorePlugin getDefault() {
		return plugin;
	}

	public TargetRegistry getTargetRegistry() {
		return registry;
	}

	/** The target connections the IDE knows, the active one, and the listeners to them. */
	public static class TargetRegistry {
		private final List<ITargetConnection> connections = new CopyOnWriteArrayList<ITargetConnection>();
		private final List<ITargetRegistryListener> listeners = new CopyOnWriteArrayList<ITargetRegistryListener>();
		private volatile ITargetConnection active;

		/** Adds the connection in place of one of the same name. */
		public void addConnection(ITargetConnection connection) {
			ITargetConnection old = getConnectionByName(connection.getName());
			if (old != null) {
				removeConnection(old);
			}
			connections.add(connection);
			listeners.forEach(l -> l.targetAdded(connection));
		}

		public void removeConnection(ITargetConnection connection) {
			if (connections.remove(connection)) {
				if (active == connection) {
					active = null;
				}
				listeners.forEach(l -> l.targetRemoved(connection));
			}
		}

		public ITargetConnection getConnectionByName(String name) {
			for (ITargetConnection connection : connections) {
				if (connection.getName().equals(name)) {
					return connection;
				}
			}
			return null;
		}

		public ITargetConnection getActiveTarget() {
			return active;
		}

		public void setActiveTarget(ITargetConnection connection) {
			active = connection;
			listeners.forEach(l -> l.activeTargetChanged(connection));
		}

		public void addRegistryListener(ITargetRegistryListener listener) {
			listeners.add(listener);
		}

		public void removeRegistryListener(ITargetRegistryListener listener) {
			listeners.remove(listener);
		}

		/** Stand-in-only: tells the listeners that the connection connected or disconnected. */
		public void fireTargetChanged(ITargetConnection connection) {
			listeners.forEach(l -> l.targetChanged(connection));
		}
	}
}
