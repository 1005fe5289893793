/* Stand-in for DSF's IRunControl (org.eclipse.cdt.dsf.debug.service): only its container context is named. */
package org.eclipse.cdt.dsf.debug.service;

public interface IRunControl {

	/** The context of a debugged process: here the context of a session's GDB control. */
	interface IContainerDMContext {

		String getSessionId();
	}
}
