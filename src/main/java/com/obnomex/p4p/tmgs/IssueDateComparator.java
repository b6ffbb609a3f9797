/*
 * Orders issues newest first: a later date sorts before an earlier one, and equal dates compare as
 * 0.
 */
package com.obnomex.p4p.tmgs;

import java.util.Comparator;

final class IssueDateComparator implements Comparator<IssueItem>
{
	@Override
	public int compare(IssueItem left, IssueItem right)
	{
		if (left.getDate().after(right.getDate()))
		{
			return -1;
		}

		if (right.getDate().after(left.getDate()))
		{
			return 1;
		}

		return 0;
	}
}
