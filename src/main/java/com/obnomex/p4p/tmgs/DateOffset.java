/*
 * Parses compact offsets such as "3w" into an amount and a calendar unit, then shifts a date by
 * that offset within a bound: forward but no later than a limit, or backward but no earlier than
 * one. The calendar is reset with setTime before every add, so no state carries between calls.
 */
package com.obnomex.p4p.tmgs;

import java.util.Calendar;
import java.util.Date;

public final class DateOffset {
	/**
	 * Reads every character but the last as the amount and the last as d, w, m or y, so "12m"
	 * gives 12 months. Null, empty text, a bad number, a negative amount or another suffix returns
	 * null; the number is parsed before the suffix is checked.
	 */
	public final static DateOffset parse(String text) {
		if (text == null) {
			return null;
		}

		final DateOffset d = new DateOffset();
		try {
			d.amount = Integer.parseInt(text.substring(0, text.length()-1));
			if (d.amount < 0) {
				return null;
			}

			if (text.endsWith("d")) {
				d.unit = DateUnit.DAY;
			} else if (text.endsWith("w")) {
				d.unit = DateUnit.WEEK;
			} else if (text.endsWith("m")) {
				d.unit = DateUnit.MONTH;
			} else if (text.endsWith("y")) {
				d.unit = DateUnit.YEAR;
			} else {
				return null;
			}
		} catch (Throwable t) {
			return null;
		}

		return d;
	}

	protected DateOffset() {
		this.calendar = Calendar.getInstance();
	}

	/**
	 * Adds the offset to input and returns the earlier of the result and until: "3d" with until
	 * one day after input returns until. Any other unit leaves input unchanged before the cap.
	 */
	public final Date addClamped(Date input, Date until) {
		Date result;

		switch (unit) {
			case DAY:
				calendar.setTime(input);
				calendar.add(Calendar.DAY_OF_YEAR, amount);
				result = calendar.getTime();
				break;

			case WEEK:
				calendar.setTime(input);
				calendar.add(Calendar.WEEK_OF_YEAR, amount);
				result = calendar.getTime();
				break;

			case MONTH:
				calendar.setTime(input);
				calendar.add(Calendar.MONTH, amount);
				result = calendar.getTime();
				break;

			case YEAR:
				calendar.setTime(input);
				calendar.add(Calendar.YEAR, amount);
				result = calendar.getTime();
				break;

			default:
				result = input;
		}

		if (result.after(until)) {
			return until;
		} else {
			return result;
		}
	}

	/**
	 * The arguments come in the opposite order to addClamped: it subtracts the offset from input
	 * and returns the later of the result and until, so until acts as a floor.
	 */
	public final Date subtractClamped(Date until, Date input) {
		Date result;

		switch (unit) {
			case DAY:
				calendar.setTime(input);
				calendar.add(Calendar.DAY_OF_YEAR, -amount);
				result = calendar.getTime();
				break;

			case WEEK:
				calendar.setTime(input);
				calendar.add(Calendar.WEEK_OF_YEAR, -amount);
				result = calendar.getTime();
				break;

			case MONTH:
				calendar.setTime(input);
				calendar.add(Calendar.MONTH, -amount);
				result = calendar.getTime();
				break;

			case YEAR:
				calendar.setTime(input);
				calendar.add(Calendar.YEAR, -amount);
				result = calendar.getTime();
				break;

			default:
				result = input;
		}

		if (result.before(until)) {
			return until;
		} else {
			return result;
		}
	}

	protected Calendar calendar;
	protected DateUnit unit;
	protected int amount;
}
