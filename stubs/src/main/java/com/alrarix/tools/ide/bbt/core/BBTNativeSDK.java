/* Stand-in for BBTNativeSDK of the maker's BlackBerry IDE core (com.alrarix.tools.ide.bbt.core): the BlackBerry native SDK
 * with its packager, deployer and signer. Its version is the SDK core's preference SDK_VERSION. */
package com.alrarix.tools.ide.bbt.core;

import com.alrarix.bbt.nativepackager.NativeBarPackagerTool;
import com.alrarix.tools.bbt.core.BlackBerryTabletCorePlugin;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;

import org.eclipse.core.resources.IProject;

public class BBTNativeSDK implements IBlackBerryTabletSDKDescriptor {

	public static final String KIND = "com.alrarix.tools.ide.bbt.core.nativeSDK"; //$NON-NLS-1$

	public String getVersion() {
		return BlackBerryTabletCorePlugin.getDefault().getPreferenceStore().get("SDK_VERSION", "<Unknown>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public BlackBerryTabletXML getBlackBerryTabletXML(IProject project) {
		return BlackBerryTabletXML.read(project);
	}

	public AbstractBarPackagerTool getBarPackager() {
		return new NativeBarPackagerTool();
	}

	public BarDeployerTool getBarDeployer() {
		return new BarDeployerTool();
	}

	public BarSignerTool getBarSigner() {
		return new BarSignerTool();
	}
}
