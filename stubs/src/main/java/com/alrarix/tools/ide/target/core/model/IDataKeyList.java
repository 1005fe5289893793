/* Stand-in for IDataKeyList of the maker's target model (com.alrarix.tools.ide.target.core.model). */
package com.alrarix.tools.ide.target.core.model;

public interface IDataKeyList {

	/** The system's processes: its children elements. */
	DataKey sysProcesses = new DataKey();
}
