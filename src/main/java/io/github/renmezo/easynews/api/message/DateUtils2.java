/*
 * Builds date strings and numbers for the current moment with Joda-Time. This includes a
 * Japanese-style date in the Tokyo zone that shows the Reiwa era year beside the Gregorian one.
 */
package io.github.renmezo.easynews.api.message;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.AbstractDateTime;

public class DateUtils2 {

    private static final DateTime beginningOfEpoch = new DateTime(0);

    public static String getJapaneseDateString(){
        AbstractDateTime dateTime = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Asia/Tokyo")));
        int year = dateTime.getYear();
        // The Reiwa year is the Gregorian year minus 2018, so 2024 gives 6. 2019 gives 1, which
        // the branch below writes as 元年.
        int reiwaYear = year - 2018;
        int month = dateTime.getMonthOfYear();

        int dayOfMonth = dateTime.getDayOfMonth();
        int dayOfWeekNumber = dateTime.getDayOfWeek();
        String dayOfWeek = getJapaneseWeekday(dayOfWeekNumber);
        if(reiwaYear == 1){
            return year + "年（令和元年）" + month + "月" + dayOfMonth + "日［" +
                    dayOfWeek + "曜日］";
        }
        return year + "年（令和" + reiwaYear + "年）" + month + "月" + dayOfMonth + "日［" +
                dayOfWeek + "曜日］";
    }

    public static int[] getCurrentDateParts(){
        // Uses the device's default zone, not Tokyo, so near midnight these parts can name a
        // different day from getJapaneseDateString.
        final DateTime time = DateTime.now();
        return new int[] {time.year().get(), time.monthOfYear().get(), time.dayOfMonth().get()};
    }

    /**
     * Maps Joda's ISO day numbers, 1 for Monday through 7 for Sunday, to the weekday kanji; any
     * other value gives null.
     */
    private static String getJapaneseWeekday(int dayOfWeekNumber) {
        switch (dayOfWeekNumber) {
            case 1:
                return "月";
            case 2:
                return "火";
            case 3:
                return "水";
            case 4:
                return "木";
            case 5:
                return "金";
            case 6:
                return "土";
            case 7:
                return "日";
        }
        return null;
    }

}
