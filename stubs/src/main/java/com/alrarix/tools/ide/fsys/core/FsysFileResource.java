/* Stand-in for FsysFileResource of the maker's target file system (com.alrarix.tools.ide.fsys.core): a file on a
 * target, opened through the target's qconn file service. */
package com.alrarix.tools.ide.fsys.core;

import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetDescriptor;
import com.alrarix.tools.ide.bbt.target.core.internal.BBTTargetUtil;
import com.alrarix.tools.ide.target.core.TargetCorePlugin;
import com.alrarix.tools.ide.utils.target.QConnSocket;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;
import com.alrarix.tools.ide.utils.target.TargetServiceFile.TargetFileDescriptor;

import java.io.IOException;

public class FsysFileResource implements Cloneable {

	private final String targetName;
	private final String path;
	private TargetFileDescriptor fd;

	protected FsysFileResource(String targetName, String path) {
		this.targetName = targetName;
		this.path = path;
	}

	/** @return the same file, not open */
	@Override
	public Object clone() {
		try {
			FsysFileResource copy = (FsysFileResource) super.clone();
			copy.fd = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the file, mode as TargetServiceFile.open's. */
	public void open(int mode) throws IOException {
		fd = fileService(targetName).open(path, mode);
	}

	public boolean isOpen() {
		return fd != null && fd.valid();
	}

	public TargetFileDescriptor getFD() {
		return fd;
	}

	public void close() {
		try {
			if (fd != null) {
				fd.close();
			}
		} catch (IOException e) {
			// the descriptor is invalid anyway
		}
	}

	/** Stand-in-only: the qconn file service of the target of that name. */
	static TargetServiceFile fileService(String targetName) throws IOException {
		BBTTargetDescriptor target = BBTTargetUtil
				.getBBTTargetDescriptor(TargetCorePlugin.getDefault().getTargetRegistry().getConnectionByName(targetName));
		if (target == null) {
			throw new IOException("No target " + targetName); //$NON-NLS-1$
		}
		return new TargetServiceFile(new QConnSocket(target));
	}
}
