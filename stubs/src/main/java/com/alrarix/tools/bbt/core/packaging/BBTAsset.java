/* Stand-in for BBTAsset of the BlackBerry SDK core (com.alrarix.tools.bbt.core.packaging): a file packaged into the BAR. */
package com.alrarix.tools.bbt.core.packaging;

import com.alrarix.tools.bbt.core.sdk.IBBTConfiguration;

import org.eclipse.core.runtime.IPath;

public class BBTAsset {

	/** ENTRY_POINT: the main binary (entry="true"); SHARED_LIBRARY: a Qnx/Elf asset named *.so*. */
	public enum BBTAssetType {
		ENTRY_POINT, SHARED_LIBRARY, OTHER
	}

	private final String path;
	private final String name;
	private final BBTAssetType type;

	/**
	 * @param path the source: relative to the project, absolute, or with variables such as ${workspace_loc:/p/f}
	 * @param name the path inside the package, e.g. "lib/libfoo.so"
	 */
	public BBTAsset(String path, String name, BBTAssetType type) {
		this.path = path;
		this.name = name;
		this.type = type;
	}

	/** @return the source path as written in bar-descriptor.xml */
	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public BBTAssetType getType() {
		return type;
	}

	/** @return the absolute path of the source on this machine */
	public IPath getLocalOSPath(IBBTConfiguration config) {
		return config.getBlackBerryTabletXML().resolve(path);
	}
}
