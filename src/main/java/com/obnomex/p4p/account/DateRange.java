/*
 * Immutable holder that pairs a start and an end date with a precomputed day count.
 */
package com.obnomex.p4p.account;

import java.util.Date;

public final class DateRange
{
	public final Date	start;
	public final Date	end;
	public final int	days;

	protected DateRange(Date start, Date end, int days)
	{
		this.start	= start;
		this.end		= end;
		this.days		= days;
	}
}
