/* Stand-in for DSF-GDB's IGDBControl (org.eclipse.cdt.dsf.gdb.service.command): the GDB/MI command control
 * service of a session (the maker's QDEDSFGDBControl). */
package org.eclipse.cdt.dsf.gdb.service.command;

public interface IGDBControl {
}
