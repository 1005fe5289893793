/* Stand-in for ISDKDescriptor of the maker's IDE core (com.alrarix.tools.ide.core): the SDK a project builds with. */
package com.alrarix.tools.ide.core;

import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.ide.bbt.core.BBTNativeSDK;

import org.eclipse.core.resources.IProject;

public interface ISDKDescriptor {

	/** @return the SDK's version (API level), "<Unknown>..." when not known */
	String getVersion();

	/** The SDKs of projects: here the BlackBerry native SDK of a BBT project. */
	interface IRegistry {
		IRegistry INSTANCE = project -> IBlackBerryTabletSDKDescriptor.IRegistry.INSTANCE.getSDK(BBTNativeSDK.KIND, project);

		/** @return the project's SDK, null for a project without one */
		ISDKDescriptor getSDK(IProject project);
	}
}
