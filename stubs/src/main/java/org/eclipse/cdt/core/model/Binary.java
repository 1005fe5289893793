/* Stand-in for CDT's C model binary (org.eclipse.cdt.internal.core.model.Binary): the IBinary of a file on this
 * machine, made with new Binary(path); its CPU is read from the ELF header's e_machine. */
package org.eclipse.cdt.core.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.core.runtime.IPath;

public record Binary(IPath path) implements IBinary {

	@Override
	public String getCPU() {
		byte[] h = new byte[20];
		try (InputStream in = new FileInputStream(path.toFile())) {
			if (in.readNBytes(h, 0, 20) < 20 || h[0] != 0x7f || h[1] != 'E' || h[2] != 'L' || h[3] != 'F') {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		// e_ident[EI_DATA] 2 = big endian; e_machine follows e_ident (16 bytes) and e_type (2)
		ByteOrder order = h[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		switch (ByteBuffer.wrap(h).order(order).getShort(18)) {
		case 3:
			return "x86"; //$NON-NLS-1$
		case 40:
			return "arm"; //$NON-NLS-1$
		case 62:
			return "x86_64"; //$NON-NLS-1$
		default:
			return "none"; //$NON-NLS-1$
		}
	}
}
