/* Stand-in for DSF's RequestMonitor (org.eclipse.cdt.dsf.concurrent): the callback of an asynchronous request.
 * done() runs handleCompleted() on the executor; by default success completes the parent and a failure passes its
 * status to the parent. */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {

	private final Executor executor;
	private final RequestMonitor parent;
	private IStatus status = Status.OK_STATUS;
	private boolean done;

	/**
	 * @param parent completed when this one is (by the default handlers), or null
	 */
	public RequestMonitor(Executor executor, RequestMonitor parent) {
		this.executor = executor;
		this.parent = parent;
	}

	public synchronized void setStatus(IStatus status) {
		this.status = status;
	}

	public synchronized IStatus getStatus() {
		return status;
	}

	public boolean isSuccess() {
		return getStatus().getSeverity() <= IStatus.INFO;
	}

	/** Marks the request done and runs handleCompleted() on the executor; once only. */
	public void done() {
		synchronized (this) {
			if (done) {
				throw new IllegalStateException("RequestMonitor: " + this + ", done() method called more than once"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			done = true;
		}
		executor.execute(this::handleCompleted);
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else if (parent != null) {
			parent.setStatus(getStatus());
			parent.done();
		}
	}

	protected void handleSuccess() {
		if (parent != null) {
			parent.done();
		}
	}
}
