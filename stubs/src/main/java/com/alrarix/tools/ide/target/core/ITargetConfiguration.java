/* Stand-in for ITargetConfiguration of the maker's target core (com.alrarix.tools.ide.target.core): the
 * configuration of a target connection, of a kind of target. */
package com.alrarix.tools.ide.target.core;

public interface ITargetConfiguration {

	/** The kind of a target. */
	interface Type {
		boolean matchesType(String typeId);
	}

	Type getType();
}
