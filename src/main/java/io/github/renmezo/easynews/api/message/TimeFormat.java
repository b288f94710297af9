/*
 * Splits a millisecond duration into two-digit clock fields for display, with each method
 * computing its own field independently through TimeUnit.
 */
package io.github.renmezo.easynews.api.message;

import java.util.concurrent.TimeUnit;

public final class TimeFormat {


    /**
     * Hours are total hours and do not wrap at 24: 90,000,000 ms gives 25, shown as "25".
     */
    public static String formatHours(long milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);

        if (hours >= 10) {
            return "" + hours;
        } else {
            return "" + "0" + hours;
        }
    }

    /**
     * For 3,723,000 ms (1 h 2 min 3 s), 62 total minutes minus 60 gives 2, which is padded to
     * "02".
     */
    public static String formatMinutes(long milliseconds) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        // throw away hours field and surplus minutes
        minutes = minutes - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds));
        if (minutes >= 10) {
            return "" + minutes;
        } else {
            return "" + "0" + minutes;
        }
    }



    /**
     * The same 3,723,000 ms gives 3723 s minus 3720 s, which is 3, shown as "03".
     */
    public static String formatSeconds(long milliseconds) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        // throw away minutes field minutes and surplus second
        seconds = seconds - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
        if (seconds >= 10) {
            return "" + seconds;
        } else {
            return "" + "0" + seconds;
        }
    }




}
