/* Stand-in for VersionDelta of the maker's utilities (com.alrarix.tools.utils): how one version differs from another, segment by segment. */
package com.alrarix.tools.utils;

public class VersionDelta {

	private final int[] deltas;

	/** @param deltas per segment (major first): the version's compared with the other's (the qualifiers: their difference); Integer.MIN_VALUE when not compared */
	VersionDelta(int[] deltas) {
		this.deltas = deltas;
	}

	/** @return true when the segments of the mask (ExtendedVersion.getFullSegment) are equal */
	public boolean doSegmentsMatch(int mask) {
		for (int i = 0; i < deltas.length; i++) {
			if ((mask & 1 << i) != 0 && deltas[i] != 0 && deltas[i] != Integer.MIN_VALUE) {
				return false;
			}
		}
		return true;
	}

	/** @return true when every compared segment is equal */
	public boolean doAllSegmentsMatch() {
		return doSegmentsMatch(-1);
	}

	/** @return the first difference of the compared segments: above 0 when the version is newer */
	public int getDelta() {
		for (int d : deltas) {
			if (d != 0 && d != Integer.MIN_VALUE) {
				return d;
			}
		}
		return 0;
	}

	public boolean isDeltaNewer() {
		return getDelta() > 0;
	}

	/** @return the difference of the qualifiers (build ids), 0 when not compared */
	public int getQualifierDelta() {
		return deltas.length > 3 && deltas[3] != Integer.MIN_VALUE ? deltas[3] : 0;
	}
}
