/* Stand-in for VersionSegment of the maker's utilities (com.alrarix.tools.utils): one segment of a version, numeric when it is all digits. */
package com.alrarix.tools.utils;

public class VersionSegment implements Comparable<VersionSegment> {

	private final String text;

	public VersionSegment(String text) {
		this.text = text;
	}

	/** Numbers compare by value and before text; texts compare as strings. */
	public int compareTo(VersionSegment o) {
		boolean n1 = text.matches("\\d+"), n2 = o.text.matches("\\d+"); //$NON-NLS-1$ //$NON-NLS-2$
		if (n1 && n2) {
			return Long.compare(Long.parseLong(text), Long.parseLong(o.text));
		}
		return n1 != n2 ? (n1 ? -1 : 1) : text.compareTo(o.text);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionSegment && compareTo((VersionSegment) o) == 0;
	}

	@Override
	public int hashCode() {
		return text.matches("\\d+") ? Long.hashCode(Long.parseLong(text)) : text.hashCode(); //$NON-NLS-1$
	}

	@Override
	public String toString() {
		return text;
	}
}
