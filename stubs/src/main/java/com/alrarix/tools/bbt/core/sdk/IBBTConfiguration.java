/* Stand-in for IBBTConfiguration of the BlackBerry SDK core (com.alrarix.tools.bbt.core.sdk): a configuration of bar-descriptor.xml
 * (the root holds the assets common to all; its children the <configuration> elements). */
package com.alrarix.tools.bbt.core.sdk;

import com.alrarix.tools.bbt.core.model.BlackBerryTabletXML;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

public interface IBBTConfiguration {

	/** @return the child configuration of that name, null when absent */
	IBBTConfiguration getChild(String name);

	/** @return its assets, with those inherited from the root when asked */
	List<BBTAsset> getAssets(boolean inherited);

	/** @return the entry-point asset (entry="true"), null without one */
	BBTAsset getEntryPoint();

	/** @return the entry point of that id with its binary in this configuration, null when it has none */
	BlackBerryEntryPoint getEntryPoint(String id);

	/** @return the first entry point (in the file's order) with a binary here, null when none */
	BlackBerryEntryPoint getFirstEntryPoint();

	/** Adds the asset to this configuration (in memory; save() writes it). */
	BBTAsset addAsset(BBTAsset asset);

	void removeAsset(BBTAsset asset);

	/** @return an error when an asset other than the entry-point binary is missing on disk, else OK */
	IStatus validate();

	BlackBerryTabletXML getBlackBerryTabletXML();
}
