/* Stand-in for QDEDebugCorePlugin of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.core): its log and
 * the making of the launch's processes. */
package com.alrarix.tools.ide.qde.debug.core;

import com.alrarix.tools.ide.qde.debug.internal.core.QNXProcess;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.debug.core.ILaunch;

public class QDEDebugCorePlugin {

	public static void log(CoreException e) {
		ILog.of(QDEDebugCorePlugin.class).log(e.getStatus());
	}

	/** @return the launch's process (added to it) for the process on the target */
	public static IQNXProcess newProcess(ILaunch launch, Process process, String label) {
		return new QNXProcess(launch, process, label);
	}
}
