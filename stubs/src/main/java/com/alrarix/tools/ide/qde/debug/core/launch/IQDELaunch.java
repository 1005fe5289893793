/* Stand-in for IQDELaunch of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.core.launch): a launch on a
 * QNX target, with its session type and the target's qconn services. Implementation: QDELaunch. */
package com.alrarix.tools.ide.qde.debug.core.launch;

import com.alrarix.tools.ide.debug.core.ILaunchWithTarget;
import com.alrarix.tools.ide.qde.debug.core.IQNXProcess;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;
import com.alrarix.tools.ide.utils.target.TargetServiceCntl;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;
import com.alrarix.tools.ide.utils.target.TargetServiceLaunch;

import java.io.File;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunch;

public interface IQDELaunch extends ILaunchWithTarget, ILaunch {

	/** @return the C project of the configuration's project, null when it is not open */
	ICProject getProject();

	QDELaunchSessionType getSessionType();

	boolean isDebugAttach();

	boolean isTargetRequired();

	TargetServiceFile getFileService() throws CoreException;

	TargetServiceCntl getControlService() throws CoreException;

	/** @return the launch's launcher service (one per launch), which keeps the pid */
	TargetServiceLaunch getLaunchService() throws CoreException;

	int getTargetProcessId();

	void setTargetProcessId(int pid);

	IPath getRemoteExecutable();

	void setRemoteExecutable(IPath path);

	/** @return the program on this machine */
	File getLocalExecutable() throws CoreException;

	IQNXProcess getProcessToDebug();

	void setProcessToDebug(IQNXProcess process);
}
