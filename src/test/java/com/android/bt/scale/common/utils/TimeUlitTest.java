/*
 * Checks the TimeUlit range getters, which take a moment in milliseconds and return inclusive
 * start and end bounds in seconds. It also checks stepping a month back and parsing dates from
 * text.
 */
package com.android.bt.scale.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class TimeUlitTest {

    private static long seconds(int year, int month, int day, int h, int m, int s) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time's fields and milliseconds so the result is exact, and the
        // month is turned into Calendar's zero-based form.
        c.clear();
        c.set(year, month - 1, day, h, m, s);
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void rangesCoverWholeDaysMonthsAndYearsInSeconds() throws Exception {
        long leapDay = seconds(2024, 2, 29, 13, 45, 10) * 1000;
        assertEquals(seconds(2024, 2, 29, 0, 0, 0), TimeUlit.getDateStartTime(leapDay));
        assertEquals(seconds(2024, 2, 29, 23, 59, 59), TimeUlit.getDateEndTime(leapDay));
        assertEquals(seconds(2024, 2, 1, 0, 0, 0), TimeUlit.getMonthStartTime(leapDay));
        assertEquals(seconds(2024, 2, 29, 23, 59, 59), TimeUlit.getMonthEndTime(leapDay));
        // A February outside a leap year ends on the 28th.
        assertEquals(seconds(2023, 2, 28, 23, 59, 59), TimeUlit.getMonthEndTime(seconds(2023, 2, 10, 8, 0, 0) * 1000));
        assertEquals(seconds(2024, 1, 1, 0, 0, 0), TimeUlit.getYearStartTime(leapDay));
        assertEquals(seconds(2024, 12, 31, 23, 59, 59), TimeUlit.getYearEndTime(leapDay));

        // the last second of a year and the first of the next fall in different ranges
        long newYearsEve = seconds(2023, 12, 31, 23, 59, 59) * 1000;
        assertEquals(seconds(2023, 12, 31, 23, 59, 59), TimeUlit.getMonthEndTime(newYearsEve));
        // One second after a year's last second is the start of the next year.
        assertEquals(seconds(2024, 1, 1, 0, 0, 0), TimeUlit.getYearStartTime(newYearsEve + 1000));
        assertEquals(seconds(2023, 12, 1, 0, 0, 0), TimeUlit.getMonthStartTime(newYearsEve));

        // export's month back and dates read back from their text
        assertEquals("2024年01月29日", TimeUlit.getLastMonth(seconds(2024, 2, 29, 9, 0, 0) * 1000, "yyyy年MM月dd日"));
        // Going a month back from a 31st clamps to the last day of the shorter month, here the
        // 29th of a leap February.
        assertEquals("2024年02月29日", TimeUlit.getLastMonth(seconds(2024, 3, 31, 9, 0, 0) * 1000, "yyyy年MM月dd日"));
        // A single-digit month and day still parse with MM and dd, and the result is in
        // milliseconds, unlike the range getters.
        assertEquals(seconds(2024, 3, 5, 0, 0, 0) * 1000, TimeUlit.dateStrToTimeMillis("2024.3.5 00:00:00", "yyyy.MM.dd HH:mm:ss"));
    }
}
