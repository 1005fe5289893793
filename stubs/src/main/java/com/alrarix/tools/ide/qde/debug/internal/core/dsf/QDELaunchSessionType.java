/* Stand-in for the maker's QDELaunchSessionType (QNX QDE debug core): the kind of session of a QDE launch. */
package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

public enum QDELaunchSessionType {
	RUN, DEBUG, DEBUGATTACH, PROFILE, PROFILEATTACH, DEBUGSERIAL
}
