/*
 * Orders documents by ascending numeric id by returning the difference of the two ids.
 */
package com.obnomex.p4p.account;

import java.util.Comparator;

final class IdComparator implements Comparator {
	@Override
	public final int compare(Object a, Object b) {
		int a1 = ((PdfDocument)a).getId();
		int b1 = ((PdfDocument)b).getId();
		return a1-b1;
	}
}
