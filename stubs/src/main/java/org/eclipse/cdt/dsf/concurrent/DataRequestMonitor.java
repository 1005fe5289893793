/* Stand-in for DSF's DataRequestMonitor (org.eclipse.cdt.dsf.concurrent): a RequestMonitor of a request that
 * gives a result. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {

	public DataRequestMonitor(Executor executor, RequestMonitor parent) {
		super(executor, parent);
	}
}
