/*
 * Date helpers for event lists: a test for dates in the past, measured against the device clock,
 * and a short label for a date range that drops the repeated month or year when both ends share
 * them. The label picks its pattern by comparing the two dates' year, month and day in the default
 * calendar. Each end is formatted with a new formatter in the default locale.
 */
package me.welretor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for event lists.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static boolean isInPast(Date date) {
        return date != null && date.getTime() < System.currentTimeMillis();
    }

    /**
     * The event's date range in short form: "Mar 3 - 5, 2020", "Mar 30 - Apr 2, 2020",
     * "Dec 30, 2019 - Jan 2, 2020", or a single day. Either date may be null.
     */
    public static String getEventPeriod(Date start, Date end) {
        if (start == null && end == null) {
            return "";
        }
        // With only one date given, that date is shown alone in full form.
        if (start == null || end == null) {
            return format("MMM d, yyyy", start != null ? start : end);
        }
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        Calendar to = Calendar.getInstance();
        to.setTime(end);
        boolean sameYear = from.get(Calendar.YEAR) == to.get(Calendar.YEAR);
        // sameMonth also needs sameYear, so March of one year and March of the next fall through
        // to the full form with both years.
        boolean sameMonth = sameYear && from.get(Calendar.MONTH) == to.get(Calendar.MONTH);
        if (sameMonth && from.get(Calendar.DAY_OF_MONTH) == to.get(Calendar.DAY_OF_MONTH)) {
            return format("MMM d, yyyy", start);
        }
        if (sameMonth) {
            return format("MMM d", start) + " - " + format("d, yyyy", end);
        }
        if (sameYear) {
            return format("MMM d", start) + " - " + format("MMM d, yyyy", end);
        }
        return format("MMM d, yyyy", start) + " - " + format("MMM d, yyyy", end);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
