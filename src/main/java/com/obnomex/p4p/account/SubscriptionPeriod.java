/*
 * Splits a date range into back-to-back subscription periods. The 30, 60, 90, 180 and 365 day
 * lengths step by whole calendar months or a year, and other lengths step by that many days.
 */
package com.obnomex.p4p.account;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.obnomex.util.DateUtil;

public final class SubscriptionPeriod {

	public final Date start;
	public final Date end;
	public final int days;
	public final int spare;

	private SubscriptionPeriod(Date start, Date end, int days, int spare) {
		this.start = start;
		this.end = end;
		this.days = days;
		this.spare = 0;
	}

	public static List<SubscriptionPeriod> splitPeriods(Date start, Date end, int period) {

		List<SubscriptionPeriod> lst = new ArrayList<>();
		Calendar dateStart = Calendar.getInstance(Locale.US); dateStart.setTime(start);
		Calendar dateEnd = Calendar.getInstance(Locale.US);

		// Each period starts where the previous one ended, and a period is added while its start
		// is not after end, so the last one can run past end. For example, 1 Jan to 15 Mar with 30
		// gives Jan–Feb, Feb–Mar and Mar–Apr. The default step must be positive or the start never
		// advances.
		while (dateStart.getTimeInMillis() <= end.getTime()) {

			dateEnd.setTime(dateStart.getTime());

			switch (period) {
				// Adding a month clamps to the month's last day, so a 31 Jan start gives a period
				// ending 28 or 29 Feb, and the next period starts there.
				case 30: dateEnd.add(Calendar.MONTH, 1); break;
				case 60: dateEnd.add(Calendar.MONTH, 2); break;
				case 90: dateEnd.add(Calendar.MONTH, 3); break;
				case 180: dateEnd.add(Calendar.MONTH, 6); break;
				case 365: dateEnd.add(Calendar.YEAR, 1); break;
				default: dateEnd.add(Calendar.DAY_OF_YEAR, period);
			}

			lst.add(new SubscriptionPeriod(dateStart.getTime(), dateEnd.getTime(), DateUtil.daysBetween(dateStart, dateEnd), 0));

			dateStart.setTime(dateEnd.getTime());
		}

		return lst;
	}

}
