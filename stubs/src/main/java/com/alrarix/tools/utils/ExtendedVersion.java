/* Stand-in for ExtendedVersion of the maker's utilities (com.alrarix.tools.utils): a dotted version major.minor.micro.qualifier (the qualifier a build id). */
package com.alrarix.tools.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtendedVersion implements Comparable<ExtendedVersion> {

	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\w+)*"); //$NON-NLS-1$

	private final VersionSegment[] segments;

	private ExtendedVersion(String version) {
		String[] parts = version.split("\\."); //$NON-NLS-1$
		segments = new VersionSegment[parts.length];
		for (int i = 0; i < parts.length; i++) {
			segments[i] = new VersionSegment(parts[i]);
		}
	}

	/** @return the version a text holds (e.g. "SDK 10.2.0.1155"), null when it holds none */
	public static ExtendedVersion parseString(String text) {
		Matcher m = VERSION.matcher(text == null ? "" : text); //$NON-NLS-1$
		return m.find() ? new ExtendedVersion(m.group()) : null;
	}

	/** @return the version, null unless the text is a version and nothing else */
	public static ExtendedVersion parseVersion(String text) {
		return text != null && VERSION.matcher(text.trim()).matches() ? new ExtendedVersion(text.trim()) : null;
	}

	/** @return the mask of the first count segments, for compareTo and VersionDelta */
	public static int getFullSegment(int count) {
		return (1 << count) - 1;
	}

	/** A missing segment counts as 0. */
	private VersionSegment get(int i) {
		return i < segments.length ? segments[i] : new VersionSegment("0"); //$NON-NLS-1$
	}

	public VersionSegment getMajor() {
		return get(0);
	}

	public VersionSegment getQualifier() {
		return get(3);
	}

	/** @return the segments of the mask compared, this version against the other */
	public VersionDelta compareTo(ExtendedVersion other, int mask) {
		int[] deltas = new int[Math.max(4, Math.max(segments.length, other.segments.length))];
		for (int i = 0; i < deltas.length; i++) {
			if ((mask & 1 << i) == 0) {
				deltas[i] = Integer.MIN_VALUE;
			} else if (i == 3 && getQualifier().toString().matches("\\d+") && other.getQualifier().toString().matches("\\d+")) { //$NON-NLS-1$ //$NON-NLS-2$
				deltas[i] = Integer.parseInt(getQualifier().toString()) - Integer.parseInt(other.getQualifier().toString());
			} else {
				deltas[i] = get(i).compareTo(other.get(i));
			}
		}
		return new VersionDelta(deltas);
	}

	public int compareTo(ExtendedVersion other) {
		return compareTo(other, -1).getDelta();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (VersionSegment s : segments) {
			sb.append(sb.length() == 0 ? "" : ".").append(s); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}
}
