/*
 * TimeZone.setDefault changes the whole JVM, so each test sets Berlin beforehand and restores the
 * previous zone afterwards. Inputs are written in UTC through utc(). Each expected answer
 * therefore follows from Berlin being UTC+1 in winter and UTC+2 in summer.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Day math of the kiosk (issues and trials of the same day) in the app's time zone, Europe/Berlin,
 * which the app sets as the default at start.
 */
public class DateUtilTest {

    private TimeZone saved;

    @Before
    public void useTheAppsTimeZone() {
        // Kept so restoreTimeZone can put back whatever zone the runner had.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void sameDayIsTheCalendarDayOfTheDefaultTimeZone() throws ParseException {
        // 2 June, 00:30 in Berlin is still 1 June in UTC
        assertTrue(DateUtil.isSameDay(utc("2025-06-01 22:30"), utc("2025-06-02 21:59")));
        // In summer 21:59 UTC is 23:59 in Berlin and 22:00 UTC is midnight of the next day, so the
        // two times fall on different days.
        assertFalse(DateUtil.isSameDay(utc("2025-06-01 21:59"), utc("2025-06-01 22:00")));
        // the 23-hour day of the switch to summer time, and the same day of another year
        assertTrue(DateUtil.isSameDay(utc("2025-03-29 23:00"), utc("2025-03-30 21:59")));
        // The same month and day in different years are different days, so the year is compared
        // too.
        assertFalse(DateUtil.isSameDay(utc("2025-06-02 10:00"), utc("2024-06-02 10:00")));
        // A null date gives false, not an exception.
        assertFalse(DateUtil.isSameDay(utc("2025-06-02 10:00"), null));
    }

    @Test
    public void daysBetweenCountsCalendarDaysAcrossTheClockChange() throws ParseException {
        // On the eve of the spring change, 22:00 UTC is 23:00 in Berlin and 00:30 UTC the next day
        // is 01:30. That is only 2.5 hours later, but it is one calendar day on.
        assertEquals(1, DateUtil.daysBetween(calendar(utc("2025-03-29 22:00")), calendar(utc("2025-03-30 00:30"))));
        // Over the autumn change, 14:00 Berlin summer time to 09:00 winter time two days later is
        // 44 hours, less than two full days, yet it counts as two calendar days.
        assertEquals(2, DateUtil.daysBetween(calendar(utc("2025-10-25 12:00")), calendar(utc("2025-10-27 08:00"))));
        // A later first date gives a negative count.
        assertEquals(-1, DateUtil.daysBetween(calendar(utc("2025-06-02 10:00")), calendar(utc("2025-06-01 10:00"))));
    }

    private static Date utc(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Parsing in UTC keeps the instants independent of the default zone the test sets.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }

    private static Calendar calendar(Date date) {
        // Calendar.getInstance uses the default zone, Berlin here, so daysBetween works on Berlin
        // days.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
