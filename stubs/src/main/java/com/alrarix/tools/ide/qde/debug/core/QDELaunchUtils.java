/* Stand-in for QDELaunchUtils of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.core). */
package com.alrarix.tools.ide.qde.debug.core;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunchToolDelegate;
import com.alrarix.tools.ide.qde.debug.core.launch.QDELaunchStage;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.target.core.ITargetConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.model.Binary;
import org.eclipse.cdt.core.model.CProject;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public class QDELaunchUtils {

	private static final List<IQDELaunchParticipant> participants = new CopyOnWriteArrayList<IQDELaunchParticipant>();

	/** Stand-in-only: registers a launch participant (the QDE reads them from an extension point). */
	public static void register(IQDELaunchParticipant participant) {
		participants.add(participant);
	}

	public static void notifyDelegates(ILaunchConfiguration config, IQDELaunch launch, QDELaunchStage stage,
			List<IQDELaunchToolDelegate> delegates, IProgressMonitor monitor) throws CoreException {
		for (IQDELaunchToolDelegate delegate : delegates) {
			delegate.launchStage(launch, stage);
		}
	}

	public static void notifyParticipants(ILaunchConfiguration config, IQDELaunch launch,
			IQDELaunchParticipant.LaunchStage stage, ITargetConfiguration target, QDELaunchSessionType sessionType,
			IProgressMonitor monitor) {
		participants.forEach(p -> p.launchStageChanged(launch, stage));
	}

	/** @return the participants' arguments for the program */
	public static List<String> getLaunchParticipantsArguments(IQDELaunch launch, ILaunchConfiguration config,
			QDELaunchSessionType sessionType) {
		List<String> args = new ArrayList<String>();
		participants.forEach(p -> args.addAll(p.getArguments(launch, sessionType)));
		return args;
	}

	/** @return the C project of the configuration's project (PROJECT_ATTR), null when it is not open */
	public static ICProject getCProject(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
		IProject project = name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return project != null && project.isOpen() ? new CProject(project) : null;
	}

	/** @return the binary of that file of this machine, null when there is no such file */
	public static ICElement findElement(IPath path, ICProject project) {
		return path != null && path.toFile().isFile() ? new Binary(path) : null;
	}

	/** @return "&lt;remote executable&gt; on &lt;target&gt; pid &lt;pid&gt;" */
	public static String renderProcessLabel(IQDELaunch launch) {
		return launch.getRemoteExecutable() + " on " + launch.getTargetConnection().getName() + " pid " //$NON-NLS-1$ //$NON-NLS-2$
				+ launch.getTargetProcessId();
	}

	/** Sends SIGTERM to the launch's process on the target. */
	public static void terminateRemoteProcess(IQDELaunch launch) throws CoreException {
		signalRemoteProcess(launch, 15);
	}

	public static void signalRemoteProcess(IQDELaunch launch, int signal) throws CoreException {
		try {
			launch.getControlService().kill(launch.getLaunchService().getPid(), signal);
		} catch (IOException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		}
	}
}
