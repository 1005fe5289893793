/* Stand-in for IBlackBerryTabletSDKDescriptor of the BlackBerry SDK core (com.alrarix.tools.bbt.core.sdk): the BlackBerry SDK of a
 * project, with its tools and its view of bar-descriptor.xml. */
package com.alrarix.tools.bbt.core.sdk;

import com.alrarix.tools.bbt.core.BBTProjectNature;
import com.alrarix.tools.bbt.core.deployment.BarDeployerTool;
import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.signing.BarSignerTool;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;
import com.alrarix.tools.ide.core.ISDKDescriptor;

import org.eclipse.core.resources.IProject;

public interface IBlackBerryTabletSDKDescriptor extends ISDKDescriptor {

	/** @return the project's bar-descriptor.xml, null without one */
	BlackBerryTabletXML getBlackBerryTabletXML(IProject project);

	/** @return a new packager */
	AbstractBarPackagerTool getBarPackager();

	/** @return a new deployer */
	BarDeployerTool getBarDeployer();

	/** @return a new signer */
	BarSignerTool getBarSigner();

	/** The SDK's API level. */
	interface Extension1 {
		String getTargetPlatformVersion();

		String getName();
	}

	/** The SDKs of BlackBerry projects, by kind. */
	interface IRegistry {
		IRegistry INSTANCE = (kind, project) -> BBTNativeSDK.KIND.equals(kind) && BBTProjectNature.hasNature(project) ? new BBTNativeSDK() : null;

		/** @return the SDK of that kind for the project, null for a project without the BlackBerry nature */
		IBlackBerryTabletSDKDescriptor getSDK(String kind, IProject project);
	}
}
