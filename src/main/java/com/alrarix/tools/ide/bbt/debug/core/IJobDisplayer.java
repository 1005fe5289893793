/*
 * Declares a single callback that shows a given Eclipse Job in a dialog.
 */
package com.alrarix.tools.ide.bbt.debug.core;

import org.eclipse.core.runtime.jobs.Job;

public interface IJobDisplayer {

	void showJobInDialog(Job j);

}
