/* Stand-in for ITargetRefreshRequest of the maker's target model (com.alrarix.tools.ide.target.core.model). */
package com.alrarix.tools.ide.target.core.model;

import org.eclipse.core.runtime.CoreException;

public interface ITargetRefreshRequest {

	/** Fetches the data from the target, waiting at most timeout ms. */
	void perform(int timeout) throws CoreException;
}
