/*
 * Orders InappMessage instances by descending message id, which gives the cache its
 * highest-id-first order.
 */
package com.obnomex.p4p.inappmsg;

import java.util.Comparator;

final class PriorityComparator implements Comparator
{
	@Override
	public final int compare(Object lhs, Object rhs)
	{
		InappMessage messageL = (InappMessage) lhs;
		InappMessage messageR = (InappMessage) rhs;
		// Higher message ids sort first
		return messageR.getMessageId() - messageL.getMessageId();
	}
}
