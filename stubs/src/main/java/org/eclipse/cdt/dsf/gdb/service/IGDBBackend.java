/* Stand-in for DSF-GDB's IGDBBackend (org.eclipse.cdt.dsf.gdb.service): the GDB process of a session (a DSF
 * service; the host registers one with DsfSession.registerService). */
package org.eclipse.cdt.dsf.gdb.service;

public interface IGDBBackend {

	/** Interrupts GDB (SIGINT), so that it takes commands again. */
	void interrupt();
}
