package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCorePreferences;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFGDBControl_7_4;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFLaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Control for the newer GDB. It notifies launch participants, treats a PPS debug-attach like a
 * normal launch, and can load bundled pretty printers.
 */
public class BBTDSFGDBControl_7_4 extends QDEDSFGDBControl_7_4 {

	protected ILaunchConfiguration fConfig;
	private boolean fDisconnected = false;
	protected IQDELaunch fLaunch;
	private boolean fTerminated;
	private QDELaunchSessionType sessionType;
	
    public BBTDSFGDBControl_7_4(DsfSession session, ILaunchConfiguration config, CommandFactory factory, IQDELaunch launch, QDELaunchSessionType launchSessType) {
		super(session, config, factory, launch, launchSessType);
	
		fLaunch = launch;
		sessionType = launchSessType;
	    fConfig = config;
    }

    /**
	 * Terminates the debugged process and the GDB/MI control, or only disconnects
	 * for a regular attach session.
	 */
    @Override
	public void terminate(final RequestMonitor rm) {
        // Idempotent: only the first call does any work. Later calls just complete the monitor.
        if (fTerminated) {
            rm.done();
            return;
        }
        fTerminated = true;

    	// Runs on every first call before the branch, so serial and disconnected sessions reach
    	// the participants too.
    	terminateLaunchParticipants(rm);

    	// A regular DEBUGATTACH or PROFILEATTACH session only disconnects.
    	// A PPS debug-attach launch terminates the target like a normal launch.

    	boolean ppsDebugAttach = fLaunch instanceof QDEDSFLaunch && ((QDEDSFLaunch)fLaunch).isDebugAttach();
        boolean isAttach = (sessionType == QDELaunchSessionType.DEBUGATTACH || sessionType == QDELaunchSessionType.PROFILEATTACH);
        if (isAttach && !ppsDebugAttach) {
        	disconnect(rm);
        } else {
            if ((fLaunch.getSessionType() == QDELaunchSessionType.DEBUGSERIAL)) {
            	rm.done();
            	return;
            }

            if (fDisconnected) {
            	rm.done();
            	return;
            }

            IQNXProcess qproc = fLaunch.getProcessToDebug();
            if (qproc != null) {
                try {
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
	        queueCommand(cmd, new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
	            @Override
	    		protected void handleCompleted() {
	            	// Called from handleCompleted, so the control shuts down even if the abort
	            	// command failed.
	            	BBTDSFGDBControl_7_4.this.basicTerminate(rm);
	            }
	        });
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
		basicTerminate(rm);
		fDisconnected = true;
	}
	
	@Override
	public void enablePrettyPrintingForMIVariableObjects(RequestMonitor rm) {
		// With the preference off, only the monitor is completed. No pretty printing is enabled
		// and no init file is sourced.
		if ( BBTDebugCorePreferences.isGdbPrettyPrintersEnabled() ) {
			super.enablePrettyPrintingForMIVariableObjects(rm);
			
			// The init file is sourced after the enabling call is queued. Its command gets no
			// monitor, so its result reaches no caller.
			String pathToInitFile = getPrettyPrintersInitFile();
			if (pathToInitFile != null) {
				CLICommand<MIInfo> cmd = new CLICommand<MIInfo>(getControlDMContext(), "source " + pathToInitFile);
				queueCommand(cmd, null);
			}
		} else {
			rm.done();
		}
	}
	
	private URL getPrettyPrintersLocation() {
		BBTDebugCore plugin = BBTDebugCore.getInstance();
		if (plugin != null) {
			// Null when the bundle has no printers folder.
			return plugin.getBundle().getEntry("/printers/"); //$NON-NLS-1$
		}
		return null;
	}
	
	private static final String PRINTERS_LOCATION = "printers/"; //$NON-NLS-1$

	/**
	 * Generates "gdbinit" from the "_gdbinit_" template in the printers folder,
	 * substituting the folder path into each line.
	 *
	 * @return path of the generated init file, or {@code null}
	 */
	private String getPrettyPrintersInitFile() {
		try {
			URL location = getPrettyPrintersLocation();
			if (location == null) {
				return null;
			}
			// Gives a file: URL even when the bundle is packed, so GDB can read the folder from
			// disk.
			URL url = FileLocator.toFileURL(location);
			
			File file = new File(url.getFile());
			// If the location is not a directory, nothing is generated and null is returned.
			if (file.isDirectory()) {
				File initFileTpl = new File(file, "_gdbinit_"); //$NON-NLS-1$
				if (!initFileTpl.exists()) {
					return null;
				}
				// Backslashes become forward slashes, so the substituted path looks the same on
				// every host.
				String path = file.getAbsolutePath().replace("\\", "/");
				BufferedReader reader = new BufferedReader(new FileReader(initFileTpl));
				File initFile = new File(file, "gdbinit"); //$NON-NLS-1$
				PrintWriter writer = new PrintWriter(initFile);
				String line;
				while ((line = reader.readLine()) != null) {
					// Each template line is a MessageFormat pattern, and {0} becomes the folder
					// path. A single quote starts literal text and a lone quote is dropped, so
					// quotes around {0} must be written as ''{0}''.
					writer.println(MessageFormat.format(line, path));
				}
				reader.close();
				writer.close();
				// gdbinit is rewritten in the printers folder on every call.
				return initFile.toString();
			}
		} catch (IOException e) {
			BBTDebugCore.log(e);
		}
		return null;
	}

}
