/*
 * Orders histogram rows of value and count by count, largest first, for the sort in
 * ColorHistogram.
 */
package com.obnomex.pdf.histogram;

import java.util.Comparator;

final class HistogramComparator implements Comparator<int[]> {

	final ColorHistogram owner;

	HistogramComparator( ColorHistogram owner ){ this.owner = owner; }
	
	@Override
	public final int compare(int[] lhs, int[] rhs) {
		return rhs[1] - lhs[1];
	}
}
