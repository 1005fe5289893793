/*
 * Ends a debug session for the QDE GDB control. Attach sessions only disconnect; otherwise the
 * debugged process is killed, GDB is interrupted, a CLI abort is queued, and then the inherited
 * termination runs. fTerminated makes every later terminate call just complete its monitor.
 * fDisconnected, set by disconnect, makes a later non-attach terminate finish at once.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGDBControl;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class BBTDSFGDBControl extends QDEDSFGDBControl {

	protected ILaunchConfiguration fConfig;
	private boolean fDisconnected = false;
	protected IQDELaunch fLaunch;
	private boolean fTerminated;
	private QDELaunchSessionType sessionType;
	
    public BBTDSFGDBControl(DsfSession session, ILaunchConfiguration config, CommandFactory factory, IQDELaunch launch, QDELaunchSessionType launchSessType) {
		super(session, config, factory, launch, launchSessType);
	
		fLaunch = launch;
		sessionType = launchSessType;
	    fConfig = config;
    }

	

    @Override
	public void terminate(final RequestMonitor rm) {
        if (fTerminated) {
            rm.done();
        } else {
            // Set before any branching, so a call that comes in while shutdown is still in
            // progress returns at once.
            fTerminated = true;

            boolean isAttach = (sessionType == QDELaunchSessionType.DEBUGATTACH || sessionType == QDELaunchSessionType.PROFILEATTACH);
            if (isAttach)  {
            	disconnect(rm);
            } else {
                // Serial debug sessions complete without killing the target or aborting GDB.
                if ((fLaunch.getSessionType() == QDELaunchSessionType.DEBUGSERIAL)) {
                	rm.done();
                	return;
                }

                // disconnect has already run the inherited terminate, so the control is torn down
                // and only the monitor needs completing.
                if (fDisconnected) {
                	rm.done();
                	return;
                }
                
                IQNXProcess qproc = fLaunch.getProcessToDebug();
                if (qproc != null) {
                    try {
                    	// A failed kill is swallowed so that the GDB interrupt and abort still
                    	// happen.
                    	qproc.terminate();
                    } catch (DebugException ex) {
                    	// ignored, the GDB session is shut down anyway
                    }
                }

				// interrupt the GDB backend before aborting
				IGDBBackend gdbBackend = getServicesTracker().getService(IGDBBackend.class);
				if (gdbBackend != null ) {
					gdbBackend.interrupt();
				}
				
				// send a CLI abort over the MI channel, then terminate the control
				ICommand<MIInfo> cmd =  getCommandFactory().createCLIExecAbort(getContext());
		        // handleCompleted runs whether the abort succeeds or fails. In both cases the
		        // inherited terminate then finishes rm.
		        queueCommand(cmd, new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
		            @Override
					protected void handleCompleted() {
		            	BBTDSFGDBControl.super.terminate(rm);
		            }
		        });
           }
        }
    }
   

	/**
	 * Terminates the control service without killing the debugged process and
	 * marks this control as disconnected.
	 *
	 * @param rm
	 *            callback.
	 */
	public void disconnect(final RequestMonitor rm) {
		super.terminate(rm);
		fDisconnected = true;
	}

}
