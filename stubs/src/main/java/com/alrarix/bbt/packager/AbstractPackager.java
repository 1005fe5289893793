/* Stand-in for AbstractPackager of the BlackBerry SDK's BAR packager (com.alrarix.bbt.packager): the package id rule. */
package com.alrarix.bbt.packager;

public abstract class AbstractPackager {

	/**
	 * @return the package id of a package name whose bar-descriptor.xml has none: its last segment
	 *         and a hash of the name, with the prefix "testDev_" for a development (debug token) package
	 */
	public static String generatePackageId(String packageName, boolean development) {
		return (development ? "testDev_" : "") + packageName.substring(packageName.lastIndexOf('.') + 1) //$NON-NLS-1$ //$NON-NLS-2$
				+ Integer.toHexString(packageName.hashCode());
	}
}
