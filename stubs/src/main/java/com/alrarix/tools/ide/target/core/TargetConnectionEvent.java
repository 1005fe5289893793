/* Stand-in for TargetConnectionEvent of the maker's target core (com.alrarix.tools.ide.target.core): a change of
 * a target connection, such as "aboutToDisconnect". */
package com.alrarix.tools.ide.target.core;

public class TargetConnectionEvent {

	private final ITargetConnection source;
	private final String type;

	public TargetConnectionEvent(ITargetConnection source, String type) {
		this.source = source;
		this.type = type;
	}

	public ITargetConnection getSource() {
		return source;
	}

	public String getType() {
		return type;
	}
}
