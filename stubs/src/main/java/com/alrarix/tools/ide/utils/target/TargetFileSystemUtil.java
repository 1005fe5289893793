/* Stand-in for TargetFileSystemUtil of the maker's target utilities (com.alrarix.tools.ide.utils.target): file
 * operations on a target through its qconn file service. */
package com.alrarix.tools.ide.utils.target;

import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class TargetFileSystemUtil {

	/** Copies the file of this machine to the path on the target. */
	public static void copyFileToTarget(TargetServiceFile fileService, IPath localPath, String targetPath,
			IProgressMonitor monitor) throws IOException {
		TargetServiceFile.TargetFileDescriptor fd = fileService.creat(targetPath, 0644);
		try {
			TargetServiceFile.write(fd, Files.readAllBytes(localPath.toFile().toPath()));
		} finally {
			fd.close();
		}
	}

	public static boolean isTargetDirectory(TargetServiceFile fileService, String path) throws IOException {
		return fileService.local(path).isDirectory();
	}
}
