/* Stand-in for DSF's CLICommand (org.eclipse.cdt.dsf.mi.service.command.commands): a GDB command sent as its text
 * over the MI channel (the stand-ins make every command one). */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;

public class CLICommand<V> implements ICommand<V> {

	private final String operation;

	/**
	 * @param ctx the context it is sent in
	 * @param operation the command's text, e.g. "kill"
	 */
	public CLICommand(IContainerDMContext ctx, String operation) {
		this.operation = operation;
	}

	public String getOperation() {
		return operation;
	}
}
