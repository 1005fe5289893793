/* Stand-in for BARManifest of the BlackBerry SDK core (com.alrarix.tools.bbt.core): reads META-INF/MANIFEST.MF of a BAR. */
package com.alrarix.tools.bbt.internal.core.packaging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The manifest of a BAR: "Name: value" lines, a name may repeat.
 */
public class BARManifest {

	private final List<String[]> attributes = new ArrayList<String[]>();

	public BARManifest(File bar) throws IOException {
		try (ZipFile zip = new ZipFile(bar)) {
			ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF"); //$NON-NLS-1$
			if (entry == null) {
				throw new IOException("No META-INF/MANIFEST.MF in " + bar); //$NON-NLS-1$
			}
			for (String line : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).split("\n")) { //$NON-NLS-1$
				int i = line.indexOf(": "); //$NON-NLS-1$
				if (i > 0) {
					attributes.add(new String[] { line.substring(0, i), line.substring(i + 2) });
				}
			}
		}
	}

	/** @return the first value of the attribute, or null */
	public String getFirstAttribute(String name) {
		List<String> values = getAttributes(name);
		return values.isEmpty() ? null : values.get(0);
	}

	/** @return every value of the attribute, in order (stand-in only: the deployer reads the entry point's) */
	public List<String> getAttributes(String name) {
		List<String> values = new ArrayList<String>();
		for (String[] attribute : attributes) {
			if (attribute[0].equals(name)) {
				values.add(attribute[1]);
			}
		}
		return values;
	}
}
