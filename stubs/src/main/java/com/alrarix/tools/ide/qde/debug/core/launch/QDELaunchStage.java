/* Stand-in for QDELaunchStage of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.core.launch). */
package com.alrarix.tools.ide.qde.debug.core.launch;

public enum QDELaunchStage {
	PRE_LAUNCH, PRE_DOWNLOAD, POST_DOWNLOAD, POST_LAUNCH
}
