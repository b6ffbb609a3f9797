/*
 * Orders transactions by their date, with later dates first.
 */
package com.obnomex.p4p.account;

import java.util.Comparator;

final class NewestFirstComparator implements Comparator<ProductTransaction>
{
	private synchronized int compareDates(ProductTransaction p1, ProductTransaction p2)
	{
		// If p1's date is after p2's, the result is -1, so p1 sorts ahead; equal dates give 0.
		return p1.getDate().after(p2.getDate()) ? -1 : p1.getDate().before(p2.getDate()) ? 1 : 0;
	}

	@Override
	public final int compare(ProductTransaction arg0, ProductTransaction arg1)
	{
		return compareDates(arg0, arg1);
	}
}
