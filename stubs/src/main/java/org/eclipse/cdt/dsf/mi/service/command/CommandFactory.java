/* Stand-in for DSF's CommandFactory (org.eclipse.cdt.dsf.mi.service.command): makes the GDB/MI commands. */
package org.eclipse.cdt.dsf.mi.service.command;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CommandFactory {

	/** @return the CLI "kill" command, which aborts the debugged process */
	public ICommand<MIInfo> createCLIExecAbort(IContainerDMContext ctx) {
		return new CLICommand<MIInfo>(ctx, "kill"); //$NON-NLS-1$
	}
}
