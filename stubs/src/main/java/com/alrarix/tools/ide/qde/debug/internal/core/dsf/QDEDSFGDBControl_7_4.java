/* Stand-in for the maker's QDEDSFGDBControl_7_4 (QNX QDE debug core; a CDT GDBControl_7_4): the GDB/MI control
 * for GDB 7.4 and later, as QDEDSFGDBControl plus pretty printing of MI variable objects. */
package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

public class QDEDSFGDBControl_7_4 extends QDEDSFGDBControl {

	public QDEDSFGDBControl_7_4(DsfSession session, ILaunchConfiguration config, CommandFactory factory,
			IQDELaunch launch, QDELaunchSessionType sessionType) {
		super(session, config, factory, launch, sessionType);
	}

	/** Ends the GDB/MI control only (CDT's terminate, without QDE's additions); completes rm. */
	public void basicTerminate(RequestMonitor rm) {
		super.terminate(rm);
	}

	/**
	 * Ends the tools that run beside GDB in a QDE launch (profilers, coverage); none runs in this host. Leaves rm to
	 * the caller.
	 */
	public void terminateLaunchParticipants(RequestMonitor rm) {
	}

	/** Sends "-enable-pretty-printing"; completes rm with it. */
	public void enablePrettyPrintingForMIVariableObjects(RequestMonitor rm) {
		queueCommand(new CLICommand<MIInfo>(getContext(), "-enable-pretty-printing"), //$NON-NLS-1$
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	public IContainerDMContext getControlDMContext() {
		return getContext();
	}
}
