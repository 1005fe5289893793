/* Stand-in for the maker's QDEDSFMIInferiorProcess (QNX QDE debug core; a CDT MIInferiorProcess): the process
 * debugged in a DSF session, as the debug view shows it. It takes its session from the container's context;
 * subclasses find the session's GDB control (getCommandControl(), stand-in-only, for tests). */
package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import java.io.OutputStream;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfSession;

public class QDEDSFMIInferiorProcess {

	protected DsfSession fSession;
	protected IGDBControl fCommandControl;

	/**
	 * @param gdbOutputStream where the process's input goes to GDB (unused: no GDB runs here)
	 */
	public QDEDSFMIInferiorProcess(IRunControl.IContainerDMContext container, OutputStream gdbOutputStream) {
		fSession = DsfSession.getSession(container.getSessionId());
	}

	public IGDBControl getCommandControl() {
		return fCommandControl;
	}
}
