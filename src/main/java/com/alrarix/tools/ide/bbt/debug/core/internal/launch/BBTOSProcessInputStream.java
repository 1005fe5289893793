/*
 * Reads bytes from a target file resource through TargetServiceFile as an InputStream, using its
 * own clone of the resource, which the constructor opens. Only the array read works, and close
 * closes the clone.
 */
package com.alrarix.tools.ide.bbt.debug.core.internal.launch;

import com.alrarix.tools.ide.fsys.core.FsysFileResource;
import com.alrarix.tools.ide.utils.target.TargetServiceFile;

import java.io.IOException;
import java.io.InputStream;

public class BBTOSProcessInputStream extends InputStream {

	private FsysFileResource fResource;
	private int readedBufLen = 0;

	public BBTOSProcessInputStream(FsysFileResource fres) throws IOException{
		this.fResource = (FsysFileResource)fres.clone();		
		this.fResource.open(1);
	}

	public synchronized int read() throws IOException {
		throw new UnsupportedOperationException("Not implemented");
	}

	public int read(byte buf[], int off, int len) throws IOException {
		// Only off 0 is accepted because data always lands at index 0, and len may not exceed
		// buf.length.
		if (off != 0 || len < 0 || len > buf.length) {

			throw new IndexOutOfBoundsException();
		} else if (!this.fResource.isOpen()) {
			// End of stream is reported only here, since failed reads return 0 instead.
			return -1;
		} 
		
		try {
			this.readedBufLen = TargetServiceFile.read(this.fResource.getFD(), buf, 0, len, true);
		} catch (IOException e) {
			// a failed read is handled below like a read without data
			this.readedBufLen = -1;
		}
		
		if (this.readedBufLen == -1) {
			// wait 500 msec and report no data, so the caller reads again
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
			this.readedBufLen = 0;
		}
		
		return this.readedBufLen;
	}

	public void close() {
		this.fResource.close();
	}

}
