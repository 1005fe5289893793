/* Stand-in for DSF's ICommand (org.eclipse.cdt.dsf.debug.service.command): a command for the debugger, giving a
 * result of type V. */
package org.eclipse.cdt.dsf.debug.service.command;

public interface ICommand<V> {
}
