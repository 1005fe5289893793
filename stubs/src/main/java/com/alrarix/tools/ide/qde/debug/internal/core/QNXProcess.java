/* Stand-in for QNXProcess of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.internal.core): the
 * launch's process for a process on a QNX target, a RuntimeProcess over its java.lang.Process. A target process's
 * streams do not end with it, so once it has ended their reading is stopped before the platform closes them. */
package com.alrarix.tools.ide.qde.debug.internal.core;

import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.internal.core.StreamsProxy;

@SuppressWarnings("restriction")
public class QNXProcess extends RuntimeProcess implements IQNXProcess {

	public QNXProcess(ILaunch launch, Process process, String label) {
		super(launch, process, label, null);
	}

	@Override
	protected void terminated() {
		if (getStreamsProxy() instanceof StreamsProxy proxy) {
			proxy.kill();
		}
		super.terminated();
	}
}
