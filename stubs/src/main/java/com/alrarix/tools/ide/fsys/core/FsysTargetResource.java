/* Stand-in for FsysTargetResource of the maker's target file system (com.alrarix.tools.ide.fsys.core): the file
 * system of the target whose project (named after it) it is made with. */
package com.alrarix.tools.ide.fsys.core;

import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.IOException;

import org.eclipse.core.resources.IProject;

public class FsysTargetResource {

	private final TargetServiceFile fileService;

	public FsysTargetResource(IProject targetProject) throws IOException {
		fileService = FsysFileResource.fileService(targetProject.getName());
	}

	public TargetServiceFile getTargetServiceFile() {
		return fileService;
	}
}
