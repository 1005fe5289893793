/* Stand-in for IQDELaunchParticipant of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.core): a tool
 * taking part in QDE launches (registered with QDELaunchUtils.register here). */
package com.alrarix.tools.ide.qde.debug.core;

import com.alrarix.tools.ide.qde.debug.core.launch.IQDELaunch;
import com.alrarix.tools.ide.qde.debug.internal.core.dsf.QDELaunchSessionType;

import java.util.Collections;
import java.util.List;

public interface IQDELaunchParticipant {

	enum LaunchStage {
		FINISHED, ABORTED
	}

	/** The launch finished or was aborted. */
	void launchStageChanged(IQDELaunch launch, LaunchStage stage);

	/** @return the arguments the participant adds to the program's */
	default List<String> getArguments(IQDELaunch launch, QDELaunchSessionType sessionType) {
		return Collections.emptyList();
	}
}
