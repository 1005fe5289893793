/* Stand-in for BBTUtil of the maker's BlackBerry IDE core (com.alrarix.tools.ide.bbt.core): launch configuration helpers. */
package com.alrarix.tools.ide.bbt.core;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class BBTUtil {

	/**
	 * Sets GDB's shared library search path (CDT's "org.eclipse.cdt.dsf.gdb.SOLIB_PATH") to the folders of the shared-library
	 * assets of the launch's build configuration (PROJECT_ATTR, PROJECT_BUILD_CONFIG_ID_ATTR, else the active one).
	 */
	public static void updateSolibPath(ILaunchConfigurationWorkingCopy wc) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(wc.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "")); //$NON-NLS-1$ //$NON-NLS-2$
		ICProjectDescription desc = CCorePlugin.getDefault().getProjectDescription(project);
		BlackBerryTabletXML xml = BlackBerryTabletXML.read(project);
		if (desc == null || xml == null) {
			return;
		}
		ICConfigurationDescription cd = desc.getConfigurationById(wc.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "")); //$NON-NLS-1$ //$NON-NLS-2$
		cd = cd != null ? cd : desc.getActiveConfiguration();
		IBBTConfiguration config = cd == null ? null : xml.getConfiguration().getChild(cd.getName());
		if (config == null) {
			return;
		}
		Set<String> folders = new LinkedHashSet<String>();
		for (BBTAsset asset : config.getAssets(true)) {
			if (asset.getType() == BBTAsset.BBTAssetType.SHARED_LIBRARY) {
				folders.add(asset.getLocalOSPath(config).removeLastSegments(1).toOSString());
			}
		}
		wc.setAttribute("org.eclipse.cdt.dsf.gdb.SOLIB_PATH", new ArrayList<String>(folders)); //$NON-NLS-1$
	}
}
