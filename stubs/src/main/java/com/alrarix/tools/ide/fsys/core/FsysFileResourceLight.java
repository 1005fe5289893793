/* Stand-in for FsysFileResourceLight of the maker's target file system (com.alrarix.tools.ide.fsys.core): a file
 * on a target named by its target's name and its path. */
package com.alrarix.tools.ide.fsys.core;

public class FsysFileResourceLight extends FsysFileResource {

	public FsysFileResourceLight(String targetName, String path) {
		super(targetName, path);
	}
}
