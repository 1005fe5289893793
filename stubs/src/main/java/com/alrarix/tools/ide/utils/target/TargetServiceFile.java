/* Stand-in for TargetServiceFile of the maker's target utilities (com.alrarix.tools.ide.utils.target): qconn's file
 * service, on the device's folder; a PPS object (a path under /pps/) is served by the device's PPS. */
package com.alrarix.tools.ide.utils.target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class TargetServiceFile {

	/** An open file or PPS object of the device. */
	public static class TargetFileDescriptor {
		private final Device device;
		private final String path;
		private final RandomAccessFile file;
		private volatile boolean open = true;

		TargetFileDescriptor(Device device, String path, RandomAccessFile file) {
			this.device = device;
			this.path = path;
			this.file = file;
		}

		public boolean valid() {
			return open;
		}

		public void close() throws IOException {
			open = false;
			if (file != null) {
				file.close();
			}
		}
	}

	private final QConnSocket socket;

	public TargetServiceFile(QConnSocket socket) {
		this.socket = socket;
	}

	/** Opens an existing file, or a PPS object; mode 1 reads, 2 writes, 3 both. */
	public TargetFileDescriptor open(String path, int mode) throws IOException {
		Device device = socket.getDevice();
		if (path.startsWith("/pps/")) { //$NON-NLS-1$
			return new TargetFileDescriptor(device, path, null);
		}
		File file = device.toLocal(path);
		if (!file.isFile()) {
			throw new FileNotFoundException(path + ": No such file or directory"); //$NON-NLS-1$
		}
		return new TargetFileDescriptor(device, path, new RandomAccessFile(file, (mode & 2) != 0 ? "rw" : "r")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Creates the file, or empties it, for writing. */
	public TargetFileDescriptor creat(String path, int mode) throws IOException {
		RandomAccessFile file = new RandomAccessFile(local(path), "rw"); //$NON-NLS-1$
		file.setLength(0);
		return new TargetFileDescriptor(socket.getDevice(), path, file);
	}

	public void mkdir(String path, int mode) throws IOException {
		if (!local(path).mkdir()) {
			throw new IOException(path + ": Cannot make the directory"); //$NON-NLS-1$
		}
	}

	public void rm(String path) throws IOException {
		if (!local(path).delete()) {
			throw new IOException(path + ": No such file or directory"); //$NON-NLS-1$
		}
	}

	/** Stand-in-only: the file of this machine that is the device's path. */
	File local(String path) throws IOException {
		return socket.getDevice().toLocal(path);
	}

	/**
	 * Reads at the descriptor's position; a PPS object gives its latest content once.
	 * 
	 * @param flag unused here
	 * @return the count of bytes read, -1 when there are none (yet)
	 */
	public static int read(TargetFileDescriptor fd, byte[] buf, int off, int len, boolean flag) throws IOException {
		check(fd);
		if (fd.file != null) {
			return fd.file.read(buf, off, len);
		}
		String content = fd.device.ppsRead(fd.path);
		if (content == null) {
			return -1;
		}
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		int count = Math.min(len, bytes.length);
		System.arraycopy(bytes, 0, buf, off, count);
		return count;
	}

	/** Writes at the descriptor's position; to a PPS object, a message. The flag is unused here. */
	public static void write(TargetFileDescriptor fd, byte[] buf, int off, int len, boolean flag) throws IOException {
		check(fd);
		if (fd.file != null) {
			fd.file.write(buf, off, len);
		} else {
			fd.device.ppsWrite(fd.path, new String(buf, off, len, StandardCharsets.UTF_8));
		}
	}

	public static void write(TargetFileDescriptor fd, byte[] buf) throws IOException {
		write(fd, buf, 0, buf.length, false);
	}

	public static void close(TargetFileDescriptor fd) throws IOException {
		fd.close();
	}

	private static void check(TargetFileDescriptor fd) throws IOException {
		if (!fd.valid()) {
			throw new IOException("Bad file descriptor"); //$NON-NLS-1$
		}
	}
}
