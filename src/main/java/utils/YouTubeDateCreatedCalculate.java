package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns a publish date into a Hebrew phrase saying how long ago it was, e.g. "לפני 3 ימים".
 */
public class YouTubeDateCreatedCalculate {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * publishedAt is a UTC time as YouTube writes it, "2019-05-12T10:15:30Z" (optionally with
     * milliseconds, ".000Z"); a space in place of the T is read the same. Null, or text that is
     * not such a date, gives "".
     */
    public static String getDateFromNow(String publishedAt) {
        // Fewer than 19 characters cannot hold yyyy-MM-ddTHH:mm:ss, and the substring(0, 19) below
        // would throw on them.
        if (publishedAt == null || publishedAt.length() < 19) return "";
        // A new format is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits readable whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            // Only the first 19 characters are parsed, so the milliseconds and the trailing Z are
            // dropped. UTC comes from setTimeZone instead.
            date = format.parse(publishedAt.substring(0, 19).replace('T', ' '));
        } catch (ParseException e) {
            return "";
        }

        long ago = System.currentTimeMillis() - date.getTime();
        // A date in the future gives a negative ago and also lands here.
        if (ago < MINUTE)
            return "לפני רגע";
        if (ago < HOUR)
            return phrase(ago / MINUTE, "דקה", "שתי דקות", "דקות");
        if (ago < DAY)
            return phrase(ago / HOUR, "שעה", "שעתיים", "שעות");
        long days = ago / DAY;
        if (days < 7)
            return phrase(days, "יום", "יומיים", "ימים");
        // Months count as 30 days and years as 365, so 29 days reads as 4 weeks and 360 days as 12
        // months.
        if (days < 30)
            return phrase(days / 7, "שבוע", "שבועיים", "שבועות");
        if (days < 365)
            return phrase(days / 30, "חודש", "חודשיים", "חודשים");
        return phrase(days / 365, "שנה", "שנתיים", "שנים");
    }

    /**
     * Hebrew has its own words for one and for two of a unit.
     */
    private static String phrase(long count, String one, String two, String many) {
        if (count == 1)
            return "לפני " + one;
        if (count == 2)
            return "לפני " + two;
        return "לפני " + count + " " + many;
    }
}
