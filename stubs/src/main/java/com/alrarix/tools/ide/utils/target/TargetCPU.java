/* Stand-in for TargetCPU of the maker's target utilities (com.alrarix.tools.ide.utils.target): the CPU variants a QNX binary is built for. */
package com.alrarix.tools.ide.utils.target;

/**
 * The CPUs of BlackBerry 10 / Tablet OS targets.
 */
public final class TargetCPU {

	private TargetCPU() {
	}

	/**
	 * A CPU variant, by its key (the platform architecture name of bar-descriptor.xml).
	 */
	public enum Variant {
		NULL(""), ARMLE_V7("armle-v7"), X86("x86"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		private final String key;

		Variant(String key) {
			this.key = key;
		}

		public boolean isNull() {
			return this == NULL;
		}

		public String key() {
			return key;
		}

		/** @return the variant of this key, NULL for an unknown or null key */
		public static Variant fromKey(String key) {
			for (Variant v : values()) {
				if (v.key.equals(key)) {
					return v;
				}
			}
			return NULL;
		}
	}
}
