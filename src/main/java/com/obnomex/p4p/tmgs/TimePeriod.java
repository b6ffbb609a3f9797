/*
 * Turns a comma-separated list of period codes into TimePeriod objects, and for each computes its
 * start date, end date and display label. Relative periods are measured from the start of today,
 * read when the method is called. CUSTOM periods return the fromDate and toDate passed to parse,
 * which every parsed period carries.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;

import com.obnomex.R;
import com.obnomex.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class TimePeriod {
	private TimePeriod(PeriodType kind, int count, Date fromDate, Date toDate) {
		this.kind = kind;
		this.count = count;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	/**
	 * Every relative kind ends at the start of today, and YESTERDAY ends at the start of the
	 * previous day. CUSTOM returns toDate.
	 */
	public final Date computeEndDate() {
		switch (kind) {
			case TODAY:
			case LAST_DAYS:
			case LAST_MONTHS:
			case LAST_YEARS:
			case LAST_WEEKS:
				return DateUtil.normalizeDay(new Date(System.currentTimeMillis()));
			case YESTERDAY:
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				DateUtil.normalizeDay(cal);
				cal.add(Calendar.DAY_OF_YEAR, -1);
				DateUtil.normalizeDay(cal);
				return cal.getTime();
			case CUSTOM: // customdate
			default:
				return this.toDate;
		}
	}

	/**
	 * Relative starts count back from the start of today. LAST_DAYS includes today and moves back
	 * count - 1 days, so count 7 spans today plus the 6 days before it. LAST_WEEKS, LAST_MONTHS
	 * and LAST_YEARS move back the full count, so 2 weeks starts 14 days before today.
	 */
	public final Date computeStartDate() {
		switch (kind) {
			case LAST_DAYS: // last x days
				Calendar presentDay = Calendar.getInstance();
				presentDay.setTimeInMillis(System.currentTimeMillis());
				DateUtil.normalizeDay(presentDay);
				presentDay.add(Calendar.DAY_OF_YEAR, 1 - count);
				return presentDay.getTime();
			case TODAY: // today
				return DateUtil.normalizeDay(new Date(System.currentTimeMillis()));
			case LAST_WEEKS: // last x weeks
				Date now = DateUtil.normalizeDay(new Date(System.currentTimeMillis()));
				Calendar weekFirst = Calendar.getInstance();
				weekFirst.setTime(now);
				weekFirst.add(Calendar.WEEK_OF_YEAR, -count);
				return weekFirst.getTime();
			case YESTERDAY: // yesterday
				Calendar yesterday = Calendar.getInstance();
				yesterday.setTimeInMillis(System.currentTimeMillis());
				DateUtil.normalizeDay(yesterday);
				yesterday.add(Calendar.DAY_OF_YEAR, -1);
				return yesterday.getTime();
			case LAST_MONTHS: // last x months
				Date firstDay = DateUtil.normalizeDay(new Date(System.currentTimeMillis()));
				Calendar monthFirst = Calendar.getInstance();
				monthFirst.setTime(firstDay);
				monthFirst.add(Calendar.MONTH, -count);
				return monthFirst.getTime();
			case LAST_YEARS: // last x years
				Date firstDay2 = DateUtil.normalizeDay(new Date(System.currentTimeMillis()));
				Calendar yearFirst = Calendar.getInstance();
				yearFirst.setTime(firstDay2);
				yearFirst.add(Calendar.YEAR, -count);
				return yearFirst.getTime();
			case CUSTOM:
			default:
				return fromDate;

		}
	}

	/**
	 * A count of 1 picks the singular month, week or year string. LAST_DAYS always uses the string
	 * that takes the count.
	 */
	public final String describe(Context ctx) {
		switch (kind) {
			case LAST_DAYS:
				return ctx.getString(R.string.period_last_days, count);
			case YESTERDAY:
				return ctx.getString(R.string.period_yesterday);
			case TODAY:
				return ctx.getString(R.string.period_today);
			case CUSTOM:
				return ctx.getString(R.string.period_custom);
			case LAST_MONTHS:
				return count == 1 ? ctx.getString(R.string.period_last_month) : ctx.getString(R.string.period_last_months, count);
			case LAST_WEEKS:
				return count == 1 ? ctx.getString(R.string.period_last_week) : ctx.getString(R.string.period_last_weeks, count);
			case LAST_YEARS:
				return count == 1 ? ctx.getString(R.string.period_last_year) : ctx.getString(R.string.period_last_years, count);
			default:
				return "";
		}
	}

	/**
	 * Entries are not trimmed, so " 7d" fails to parse and is skipped, as is any entry with a bad
	 * number or an unknown suffix. A null input ends in an empty list through the outer catch.
	 */
	public final static List<TimePeriod> parse(String input, Date fromDate, Date toDate) {
		List<TimePeriod> periods = new ArrayList<>();
		try {
			String[] entries = input.split(",");
			for (int i = 0; i < entries.length; i++) {
				String entry = entries[i];

				// The exact codes are tested before the suffix rules, so "0d" gives TODAY and "1d"
				// gives YESTERDAY rather than LAST_DAYS. "10d" still reaches the suffix rule.
				if (entry.equals("0")) {
					periods.add(new TimePeriod(PeriodType.CUSTOM, 0, fromDate, toDate));
				} else if (entry.equals("0d")) {
					periods.add(new TimePeriod(PeriodType.TODAY, 0, fromDate, toDate));
				} else if (entry.equals("1d")) {
					periods.add(new TimePeriod(PeriodType.YESTERDAY, 0, fromDate, toDate));
				} else if (entry.endsWith("d")) {
					try {
						int count = Integer.parseInt(entry.substring(0, entry.length() - 1));
						periods.add(new TimePeriod(PeriodType.LAST_DAYS, count, fromDate, toDate));
					} catch (Throwable ignored) {
					}
				} else if (entry.endsWith("w")) {
					try {
						int count = Integer.parseInt(entry.substring(0, entry.length() - 1));
						periods.add(new TimePeriod(PeriodType.LAST_WEEKS, count, fromDate, toDate));
					} catch (Throwable ignored) {
					}
				} else if (entry.endsWith("m")) {
					try {
						int count = Integer.parseInt(entry.substring(0, entry.length() - 1));
						periods.add(new TimePeriod(PeriodType.LAST_MONTHS, count, fromDate, toDate));
					} catch (Throwable ignored) {
					}
				} else if (entry.endsWith("y")) {
					try {
						int count = Integer.parseInt(entry.substring(0, entry.length() - 1));
						periods.add(new TimePeriod(PeriodType.LAST_YEARS, count, fromDate, toDate));
					} catch (Throwable ignored) {
					}
				}
			}
		} catch (Throwable t) {
		}

		return periods;
	}

	/**
	 * Holds the number from the code; TODAY, YESTERDAY and CUSTOM store 0.
	 */
	protected int count;
	protected PeriodType kind;
	protected Date fromDate, toDate;
}
