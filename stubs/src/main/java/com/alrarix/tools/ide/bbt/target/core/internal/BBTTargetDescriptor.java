/* Stand-in for BBTTargetDescriptor of the maker's BlackBerry target core (com.alrarix.tools.ide.bbt.target.core): a
 * BlackBerry device or simulator known to the IDE. The host makes it with the device stand-in; it makes its
 * connection (connected; host name = name), whose target model lists the device's processes, its
 * BBTTargetConfiguration and its target project (a hidden workspace project named after it). */
package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.bbt.core.targets.ITarget;
import com.alrarix.tools.bbt.core.targets.TargetConnectionStatus;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.target.core.ITargetConnectionListener;
import com.alrarix.tools.ide.target.core.TargetConnectionEvent;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.target.core.model.DataKey;
import com.alrarix.tools.ide.target.core.model.IDataKeyList;
import com.alrarix.tools.ide.target.core.model.ITargetDataElement;
import com.alrarix.tools.ide.target.core.model.ITargetRefreshRequest;
import com.alrarix.tools.ide.utils.target.Device;
import com.alrarix.tools.ide.utils.target.IQConnDescriptor;
import com.alrarix.tools.ide.utils.target.TargetServiceSysInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class BBTTargetDescriptor implements ITarget, IQConnDescriptor {

	private final String name;
	private final Device device;
	private final BBTTargetConfiguration configuration = new BBTTargetConfiguration();
	private final Connection connection = new Connection();
	private final Element system;
	private final IProject project;

	public BBTTargetDescriptor(String name, Device device) {
		this.name = name;
		this.device = device;
		this.system = new Element(name, name);
		this.project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		try {
			if (!project.exists()) {
				project.create(null, IResource.HIDDEN, null);
			}
			project.open(null);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public String getHostname() {
		return name;
	}

	@Override
	public Device getDevice() {
		return device;
	}

	@Override
	public ITargetConnection getTargetConnection() {
		return connection;
	}

	/** @return the target's project in the workspace */
	public IProject getProject() {
		return project;
	}

	@Override
	public TargetConnectionStatus getConnectionStatus() {
		return connection.connected ? TargetConnectionStatus.CONNECTED : TargetConnectionStatus.DISCONNECTED;
	}

	/** The target's connection. */
	final class Connection implements ITargetConnection {
		private final List<ITargetConnectionListener> listeners = new CopyOnWriteArrayList<ITargetConnectionListener>();
		private volatile boolean connected = true;

		BBTTargetDescriptor descriptor() {
			return BBTTargetDescriptor.this;
		}

		public String getName() {
			return name;
		}

		public boolean isConnected() {
			return connected;
		}

		public ITargetConfiguration getTargetConfiguration() {
			return configuration;
		}

		public void addTargetConnectionListener(ITargetConnectionListener listener) {
			listeners.add(listener);
		}

		public void removeTargetConnectionListener(ITargetConnectionListener listener) {
			listeners.remove(listener);
		}

		public ITargetDataElement getTargetModel() {
			return system;
		}

		public void connect() {
			if (!connected) {
				connected = true;
				TargetCorePlugin.getDefault().getTargetRegistry().fireTargetChanged(this);
			}
		}

		public void disconnect() {
			if (connected) {
				TargetConnectionEvent event = new TargetConnectionEvent(this, "aboutToDisconnect"); //$NON-NLS-1$
				listeners.forEach(l -> l.connectionChanged(event));
				connected = false;
				TargetCorePlugin.getDefault().getTargetRegistry().fireTargetChanged(this);
			}
		}
	}

	/** An element of the target model: the system, whose children are the device's processes once refreshed over qconn, or a process. */
	private final class Element implements ITargetDataElement {
		private final String elementName;
		private final String id;
		private volatile Object[] children = new Object[0];

		Element(String elementName, String id) {
			this.elementName = elementName;
			this.id = id;
		}

		public ITargetDataElement getSystem() {
			return system;
		}

		public ITargetRefreshRequest createRefreshRequest(DataKey[] keys) {
			return timeout -> {
				if (this == system && Arrays.asList(keys).contains(IDataKeyList.sysProcesses)) {
					try {
						children = Arrays.stream(new TargetServiceSysInfo(BBTTargetDescriptor.this).getProcessesInfo())
								.map(p -> new Element(p.name, String.valueOf(p.pid))).toArray();
					} catch (IOException e) {
						throw new CoreException(Status.error(e.getMessage(), e));
					}
				}
			};
		}

		public Object[] getChildren() {
			return children;
		}

		public String getName() {
			return elementName;
		}

		public String getID() {
			return id;
		}
	}
}
