/*
 * Specializes the QDE inferior process: its constructor swaps the inherited command control for
 * the session's IGDBControl service. That service is looked up through a tracker built on this
 * plugin's bundle context and the session id.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.bbt.debug.core.BBTDebugCore;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDEDSFMIInferiorProcess;

import java.io.OutputStream;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;

public class BBTDSFMIInferiorProcess extends QDEDSFMIInferiorProcess {

	public BBTDSFMIInferiorProcess(IRunControl.IContainerDMContext container, OutputStream gdbOutputStream) {
		super(container, gdbOutputStream);
		DsfServicesTracker tracker = new DsfServicesTracker(BBTDebugCore.getContext(), fSession.getId());
        fCommandControl = tracker.getService(IGDBControl.class);	
		// The tracker is needed only for this lookup. The service reference found stays in
		// fCommandControl.
		tracker.dispose();
	}

}
