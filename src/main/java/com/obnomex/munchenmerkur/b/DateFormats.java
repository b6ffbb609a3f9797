/*
 * Holds shared SimpleDateFormat patterns and static helpers that turn dates into display strings
 * and byte counts into a megabyte label with a comma as the decimal separator. Day and month names
 * come from the default locale. The range helpers put the end date on a second line, or show only
 * the start date when the end is null.
 */
package com.obnomex.munchenmerkur.b;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formats and utilities.
 */

public final class DateFormats {

    public static final SimpleDateFormat dateWithDayFormat = new SimpleDateFormat("EEEE, dd.MM.yy");

    public static final SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE, ");
    public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d.MMMM ");
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy" );

    public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    public static final SimpleDateFormat shortFullDateFormat = new SimpleDateFormat("EE, dd.MM.yyyy");

	/**
	 * Use this method to display the fileSize.
	 * @param bytes size of the file
	 * @return a human readable representation of the fileSize
	 */
	public static String formatFileSize(long bytes) {
		
		// Tenths of a megabyte, truncated: 1,572,864 bytes gives 15728640 / 1048576 = 15.
		long mbFraction = (bytes*10 / (1024*1024));
		
		String fractionStr = Long.toString(mbFraction);
		
		// A single digit means under 1 MB, so 5 becomes 0,5; otherwise the last digit is split off
		// as the decimal, so 15 becomes 1,5 and the result reads (1,5 MB).
		if (mbFraction < 10) fractionStr = "0," + fractionStr;
		else {
			fractionStr = fractionStr.substring(0, fractionStr.length() - 1) + ","	+ fractionStr.charAt(fractionStr.length() - 1);
		}
		
		return ("(" + (fractionStr) + " MB)");
	}

	public static String formatDate(Date date) {
		return dateWithDayFormat.format(date);
    }

    public static String formatDateRange(Date fromDate, Date toDate) {
	    if (toDate == null) {
            return fullDateFormat.format(fromDate);
        }
        return String.format("%s -\n%s", fullDateFormat.format(fromDate), fullDateFormat.format(toDate));
    }

    public static String formatDayName(Date date) {
        return dayNameFormat.format(date);
    }

    public static String formatShortDateRange(Date fromDate, Date toDate) {
        if (toDate == null) {
            return shortFullDateFormat.format(fromDate);
        }
        return String.format("%s -\n%s", shortFullDateFormat.format(fromDate), shortFullDateFormat.format(toDate));
    }

    public static String formatDayMonth(Date date) {
        return dayMonthFormat.format(date);
    }

    public static String formatYear(Date date) {
        return yearFormat.format(date);
    }
}
