/* Stand-in for ITargetConnectionListener of the maker's target core (com.alrarix.tools.ide.target.core). */
package com.alrarix.tools.ide.target.core;

public interface ITargetConnectionListener {

	void connectionChanged(TargetConnectionEvent event);
}
