/* Stand-in for CDT's IBinary (org.eclipse.cdt.core.model): an executable or library of the C model.
 * Implementation to construct: new Binary(IPath) for a file on this machine. */
package org.eclipse.cdt.core.model;

public interface IBinary extends ICElement {

	/** @return the CPU the ELF file is built for ("arm", "x86", "x86_64", "none"), or null when it is no ELF file */
	String getCPU();
}
