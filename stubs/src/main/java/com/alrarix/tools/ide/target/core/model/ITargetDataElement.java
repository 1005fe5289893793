/* Stand-in for ITargetDataElement of the maker's target model (com.alrarix.tools.ide.target.core.model): an
 * element of a target's model, the system or one of its processes. */
package com.alrarix.tools.ide.target.core.model;

public interface ITargetDataElement {

	/** @return the model's system element */
	ITargetDataElement getSystem();

	/** @return a request that fetches the keys' data of this element from the target */
	ITargetRefreshRequest createRefreshRequest(DataKey[] keys);

	/** @return the children as last fetched: the system's are its processes */
	Object[] getChildren();

	/** @return the name: a process's is its executable's path */
	String getName();

	/** @return the id: a process's is its pid */
	String getID();
}
