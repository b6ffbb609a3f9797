/*
 * Orders documents newest release date first, because the second date is compared against the
 * first.
 */
package com.obnomex.p4p.account;

import java.util.Comparator;
import java.util.Date;

final class ReleaseDateComparator implements Comparator {
	@Override
	public final int compare(Object a, Object b) {
		Date d1 = ((PdfDocument)a).getReleaseDateFull();
		Date d2 = ((PdfDocument)b).getReleaseDateFull();
		return d2.compareTo(d1);
	}
}
