/* Stand-in for CascadesAssetsIndexGenerator of the BlackBerry SDK's native packager (com.alrarix.bbt.nativepackager): the index of a Cascades app's assets. */
package com.alrarix.bbt.nativepackager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CascadesAssetsIndexGenerator {

	/**
	 * Writes the index of the files under the assets folder: one line per file, its path relative to
	 * the folder; hidden files (such as the index itself) are left out.
	 */
	public void createIndexFile(File assetsDir, File indexFile) throws IOException {
		Path root = assetsDir.toPath();
		try (Stream<Path> files = Files.walk(root)) {
			List<String> lines = files.filter(Files::isRegularFile)
					.filter(p -> !p.getFileName().toString().startsWith(".")) //$NON-NLS-1$
					.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).sorted()
					.collect(Collectors.toList());
			Files.write(indexFile.toPath(), lines);
		}
	}
}
