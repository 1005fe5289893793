/* Stand-in for CDT's managed build IConfiguration (org.eclipse.cdt.managedbuilder.core): the build settings of
 * a configuration, from the `managed` and `cpu` attributes of its `.cproject` element (see CCorePlugin). */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

	String getName();

	/** @return whether the managed build makes the makefiles of this configuration */
	boolean isManagedBuildOn();

	/** Stand-in-only: the CPU variant the configuration builds for, e.g. "armle-v7" or "x86"; "" when unset. */
	String getCPU();
}
