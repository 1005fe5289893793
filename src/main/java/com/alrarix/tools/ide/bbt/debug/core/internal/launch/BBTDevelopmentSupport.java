package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.QNXProcess;

import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;

/**
 * BBTDevelopmentSupport
 * 
 * Watches debug events and, when the process of the given launch terminates,
 * unregisters itself and removes the given resource change listener from the workspace.
 *
 */

@SuppressWarnings("restriction")
public class BBTDevelopmentSupport implements IDebugEventSetListener {

	public static final String CASCADES_ENV_VAR = "CASCADES_DEV_SUPPORT";

	private final IQDELaunch launch;
	private final IResourceChangeListener listener;

	public BBTDevelopmentSupport(IQDELaunch launch, IResourceChangeListener listener) {
		this.launch = launch;
		this.listener = listener;	
	} 
	
	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		for (DebugEvent event : events) {
			if (event.getSource() instanceof QNXProcess) {
				QNXProcess process = (QNXProcess) event.getSource();
				if (process.getLaunch() instanceof IQDELaunch) {
					IQDELaunch processLaunch = (IQDELaunch) process.getLaunch();
					int kind = event.getKind();
					if (kind == DebugEvent.TERMINATE) {
						if (launch.equals(processLaunch)) {
							// the process of our launch terminated: stop listening
							// and remove the resource listener
							DebugPlugin.getDefault().removeDebugEventListener(this);
							IWorkspace workspace = ResourcesPlugin.getWorkspace();
							workspace.removeResourceChangeListener(listener);
						}
					}
				}
			}
		}
	}

}
