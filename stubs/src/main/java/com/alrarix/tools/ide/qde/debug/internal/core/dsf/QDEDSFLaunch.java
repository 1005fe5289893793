/* Stand-in for QDEDSFLaunch of the maker's QDE debug core (com.alrarix.tools.ide.qde.debug.internal.core.dsf): the
 * QDE launch of a DSF (GDB) launch delegate. */
package com.alrarix.tools.ide.qde.debug.internal.core.dsf;

import com.alrarix.tools.ide.qde.debug.internal.core.QDELaunch;
import com.alrarix.tools.ide.target.core.ITargetConnection;

import org.eclipse.debug.core.ILaunchConfiguration;

public class QDEDSFLaunch extends QDELaunch {

	public QDEDSFLaunch(ILaunchConfiguration config, String mode, ITargetConnection target) {
		super(config, mode, target);
	}
}
