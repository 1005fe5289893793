/* Stand-in for QDELaunch of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.internal.core): a launch on
 * a QNX target, an org.eclipse.debug.core.Launch bound to the target's connection, its session type from the mode,
 * its qconn services reaching the target's device. */
package com.alrarix.tools.ide.qde.debug.internal.core;

import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetUtil;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.core.QDELaunchUtils;
import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.target.core.ITargetConnection;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceCntl;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.io.File;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;

public class QDELaunch extends Launch implements IQDELaunch {

	private final ITargetConnection target;
	private final QDELaunchSessionType sessionType;
	private TargetServiceLaunch launchService;
	private volatile int targetProcessId = -1;
	private volatile IPath remoteExecutable;
	private volatile IQNXProcess processToDebug;

	public QDELaunch(ILaunchConfiguration config, String mode, ITargetConnection target) {
		super(config, mode, null);
		this.target = target;
		this.sessionType = switch (mode) {
		case "debug" -> QDELaunchSessionType.DEBUG; //$NON-NLS-1$
		case "debugAttach" -> QDELaunchSessionType.DEBUGATTACH; //$NON-NLS-1$
		case "profile" -> QDELaunchSessionType.PROFILE; //$NON-NLS-1$
		default -> QDELaunchSessionType.RUN;
		};
	}

	public ITargetConnection getTargetConnection() {
		return target;
	}

	public ICProject getProject() {
		try {
			return QDELaunchUtils.getCProject(getLaunchConfiguration());
		} catch (CoreException e) {
			return null;
		}
	}

	public QDELaunchSessionType getSessionType() {
		return sessionType;
	}

	public boolean isDebugAttach() {
		return sessionType == QDELaunchSessionType.DEBUGATTACH;
	}

	public boolean isTargetRequired() {
		return target != null;
	}

	public TargetServiceFile getFileService() throws CoreException {
		return new TargetServiceFile(socket());
	}

	public TargetServiceCntl getControlService() throws CoreException {
		return new TargetServiceCntl(socket());
	}

	public synchronized TargetServiceLaunch getLaunchService() throws CoreException {
		if (launchService == null) {
			launchService = new TargetServiceLaunch(socket());
		}
		return launchService;
	}

	private QConnSocket socket() throws CoreException {
		BBTTargetDescriptor descriptor = BBTTargetUtil.getBBTTargetDescriptor(target);
		if (descriptor == null) {
			throw new CoreException(Status.error("The launch has no target")); //$NON-NLS-1$
		}
		return new QConnSocket(descriptor);
	}

	public int getTargetProcessId() {
		return targetProcessId;
	}

	public void setTargetProcessId(int pid) {
		targetProcessId = pid;
	}

	public IPath getRemoteExecutable() {
		return remoteExecutable;
	}

	public void setRemoteExecutable(IPath path) {
		remoteExecutable = path;
	}

	public File getLocalExecutable() throws CoreException {
		return LaunchUtils.verifyProgramPath(getLaunchConfiguration(), getProject()).toFile();
	}

	public IQNXProcess getProcessToDebug() {
		return processToDebug;
	}

	public void setProcessToDebug(IQNXProcess process) {
		processToDebug = process;
	}

	/** Releases the launch's qconn services once it is over. */
	public synchronized void cleanup() {
		launchService = null;
	}
}
