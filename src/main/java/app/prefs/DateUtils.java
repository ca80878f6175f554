/*
 * Static helpers that convert between timestamps, Date objects, seconds and milliseconds, and
 * format dates and durations for display in the default locale.
 */
package app.prefs;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static Date addDays(Date date, int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }

    public static Date toDate(Object obj) {
        long ticks = ValueConverter.toLong(obj);
        // Zero or negative values, such as a missing value converted to 0, give null instead of
        // the epoch.
        if(ticks > 0) {
            return new Date(ticks);
        }
        return null;
    }

    public static String formatDate(long timeStamp) {
        // Non-positive timestamps format as an empty string.
        if(timeStamp <= 0) {
            return "";
        }

        DateFormat mediumFormat = DateFormat.getDateInstance();
        Date date = new Date(timeStamp);
        return mediumFormat.format(date);
    }

    public static long secondsToMillis(long seconds) {
        return (long)(seconds * 1000.0);
    }

    public static int millisToSeconds(long millis) {
        // Floors rather than truncates, so -1500 ms gives -2; the result is then cast to int.
        return (int)Math.floor(millis/1000.0);
    }

    public static String formatDuration(long timeSeconds) {
        // Example: 3725 s gives 1 h, 2 min, 5 s, printed as "1:02:05"; 125 s has no hours and
        // prints "02:05".
        long hours = timeSeconds / 3600;
        long minutes = (timeSeconds % 3600) / 60;
        long seconds = timeSeconds % 60;

        if(hours == 0) {
            return String.format(Locale.getDefault(),"%02d:%02d", minutes, seconds);
        }

        return String.format(Locale.getDefault(),"%d:%02d:%02d", hours, minutes, seconds);
    }

}
