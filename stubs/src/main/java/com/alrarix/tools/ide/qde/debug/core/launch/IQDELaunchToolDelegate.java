/* Stand-in for IQDELaunchToolDelegate of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.core.launch):
 * a tool that acts at the stages of a QDE launch. */
package com.alrarix.tools.ide.qde.debug.core.launch;

import org.eclipse.core.runtime.CoreException;

public interface IQDELaunchToolDelegate {

	void launchStage(IQDELaunch launch, QDELaunchStage stage) throws CoreException;
}
