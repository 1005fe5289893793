/* Stand-in for the maker's QDEDSFGDBControl (QNX QDE debug core; a CDT GDBControl): the GDB/MI command control of
 * a DSF session, a plain stand-in for GDB, which is not to be had: it registers itself as the session's IGDBControl
 * service, keeps the queued commands in order (getQueuedCommands(), stand-in-only) and completes each at once;
 * terminate ends it (isTerminated(), stand-in-only), after which commands fail. */
package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.FrameworkUtil;

public class QDEDSFGDBControl implements IGDBControl {

	private final DsfSession session;
	private final CommandFactory factory;
	private final DsfServicesTracker tracker;
	private final IContainerDMContext context;
	private final List<ICommand<?>> commands = new CopyOnWriteArrayList<ICommand<?>>();
	private volatile boolean terminated;

	public QDEDSFGDBControl(DsfSession session, ILaunchConfiguration config, CommandFactory factory, IQDELaunch launch,
			QDELaunchSessionType sessionType) {
		this.session = session;
		this.factory = factory;
		this.context = session::getId;
		this.tracker = new DsfServicesTracker(FrameworkUtil.getBundle(QDEDSFGDBControl.class).getBundleContext(),
				session.getId());
		session.registerService(this, IGDBControl.class);
	}

	/** Ends the control (GDB exits); completes rm. */
	public void terminate(RequestMonitor rm) {
		terminated = true;
		rm.done();
	}

	/** Queues the command (kept in order) and completes rm (null for none); fails it once the control has ended. */
	public <V> void queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		if (terminated) {
			if (rm != null) {
				rm.setStatus(Status.error("Connection is shut down")); //$NON-NLS-1$
			}
		} else {
			commands.add(command);
		}
		if (rm != null) {
			rm.done();
		}
	}

	public DsfServicesTracker getServicesTracker() {
		return tracker;
	}

	public CommandFactory getCommandFactory() {
		return factory;
	}

	/** @return the control's context in the session */
	public IContainerDMContext getContext() {
		return context;
	}

	public ExecutorService getExecutor() {
		return session.getExecutor();
	}

	/** Stand-in-only: the commands queued so far, in order. */
	public List<ICommand<?>> getQueuedCommands() {
		return commands;
	}

	/** Stand-in-only: whether the control was ended. */
	public boolean isTerminated() {
		return terminated;
	}
}
