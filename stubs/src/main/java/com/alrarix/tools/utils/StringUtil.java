/* Stand-in for StringUtil of the maker's utilities (com.alrarix.tools.utils): string helpers. */
package com.alrarix.tools.utils;

public final class StringUtil {

	private StringUtil() {
	}

	/** @return true for null, empty or white space only */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** @return the string, or "" for null */
	public static String safeBlank(String s) {
		return s == null ? "" : s; //$NON-NLS-1$
	}
}
