/*
 * Checks the Japanese date string from DateUtils2 at fixed instants, and the two-digit time parts
 * from TimeFormat and UiUtils. Joda-Time's clock is fixed for each case and released after every
 * test, so later tests see the system time again.
 */
package io.github.renmezo.easynews.api.message;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

public class DateTimeFormatTest {

    @After
    public void releaseClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void japaneseDateIsTokyosDayWithTheReiwaYear() {
        // 2019-04-30 16:00 UTC is already 1 May in Tokyo: the first year of Reiwa is 元年
        DateTimeUtils.setCurrentMillisFixed(1556640000000L);
        assertEquals("2019年（令和元年）5月1日［水曜日］", DateUtils2.getJapaneseDateString());
        // 2023-12-31 15:30 UTC = 2024-01-01 00:30 in Tokyo, a Monday
        DateTimeUtils.setCurrentMillisFixed(1704036600000L);
        assertEquals("2024年（令和6年）1月1日［月曜日］", DateUtils2.getJapaneseDateString());
    }

    @Test
    public void timePartsAreTwoDigitsAndDropTheLargerUnits() {
        // 3,723,999 ms is 1 h 2 min 3.999 s; the fraction is dropped and each part is padded to
        // two digits.
        long ms = ((1 * 60 + 2) * 60 + 3) * 1000L + 999;
        assertEquals("01", TimeFormat.formatHours(ms));
        assertEquals("02", TimeFormat.formatMinutes(ms));
        assertEquals("03", TimeFormat.formatSeconds(ms));
        // 45,296,000 ms is 12:34:56; each part is checked alone, so minutes and seconds give only
        // the remainder within the larger unit.
        long long_ = ((12 * 60 + 34) * 60 + 56) * 1000L;
        assertEquals("12", TimeFormat.formatHours(long_));
        assertEquals("34", TimeFormat.formatMinutes(long_));
        assertEquals("56", TimeFormat.formatSeconds(long_));
        // formatDuration takes seconds, not milliseconds: 3723 s gives 01:02:03.
        assertEquals("01:02:03", UiUtils.formatDuration(3723));
    }
}
