/* Stand-in for DSF's MIInfo (org.eclipse.cdt.dsf.mi.service.command.output): the result of a GDB/MI command. */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIInfo {
}
