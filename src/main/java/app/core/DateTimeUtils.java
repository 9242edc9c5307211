/*
 * Parses fixed-layout GMT timestamp strings and formats them as local date and time text; it also
 * formats durations and checks for a change of day. Every formatter goes through toLocalCalendar,
 * which has parseDate read the digits as GMT into the caller's calendar and then switches that
 * calendar to the default zone. The passed calendar is changed in place and keeps the default zone
 * afterwards.
 */
package app.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;

/**
 * Helper class to work with dates
 *
 */
public class DateTimeUtils {

    /**
     * The default zone is captured once when the class loads; later changes to the process default
     * are not seen.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    private static final TimeZone defaultTimeZone = TimeZone.getDefault();
    private static final SimpleDateFormat formatter = new SimpleDateFormat("");

    public static Date parseDate(String input) {
        Calendar calendar = Calendar.getInstance();
        return parseDate(input, calendar);
    }

    /**
     * Reads digits at fixed positions: year 0-3, month 4-5, day 6-7, hour 9-10, minute 12-13 and
     * second 15-16. The characters at 8, 11 and 14 are never read, so any separator works. Input
     * shorter than 17 characters throws from charAt. The zone is set to GMT first so the fields
     * are taken as GMT.
     */
    public static Date parseDate(String input, Calendar calendar) {
        calendar.setTimeZone(GMT);

        int year = (digitAt(input, 0) * 1000) + (digitAt(input, 1) * 100) + (digitAt(input, 2) * 10) + (digitAt(input, 3));
        int month = (digitAt(input, 4) * 10) + (digitAt(input, 5));
        int day = (digitAt(input, 6) * 10) + (digitAt(input, 7));
        int hour = (digitAt(input, 9) * 10) + (digitAt(input, 10));
        int minute = (digitAt(input, 12) * 10) + (digitAt(input, 13));
        int second = (digitAt(input, 15) * 10) + (digitAt(input, 16));

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1); /* month is 0 based */
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0); /* reset milliseconds */

        return calendar.getTime();
    }

    /**
     * Format the time in the format HH:MM
     */
    public static String formatTime(String time, Calendar calendarLikeBaseTimeZone) {
        // Hour and minute are each zero-padded to two digits, with a colon after the hour only, so
        // 9 hours 5 minutes gives 09:05.
        Calendar calendar = toLocalCalendar(time, calendarLikeBaseTimeZone);
        StringBuffer b = new StringBuffer();

        appendTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), b, true);
        appendTwoDigits(calendar.get(Calendar.MINUTE), b, false);

        return b.toString();
    }

    public static String formatTimeSeconds(String time, Calendar calendar) {
        calendar = toLocalCalendar(time, calendar);
        StringBuffer b = new StringBuffer();

        appendTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), b, true);
        appendTwoDigits(calendar.get(Calendar.MINUTE), b, true);
        appendTwoDigits(calendar.get(Calendar.SECOND), b, false);

        return b.toString();
    }

    /**
     * Builds year/month/day with the month shifted to 1-12. The year is printed in full because
     * appendTwoDigits only pads values under 10. With dateOnly false, a space and HH:MM follow.
     */
    public static String formatDate(String time, Calendar calendar, boolean dateOnly) {
        calendar = toLocalCalendar(time, calendar);
        StringBuffer b = new StringBuffer();

        appendTwoDigits(calendar.get(Calendar.YEAR), b, false);
        b.append("/");
        appendTwoDigits(calendar.get(Calendar.MONTH) + 1, b, false);
        b.append("/");
        appendTwoDigits(calendar.get(Calendar.DATE), b, false);

        if (!dateOnly) {
            b.append(" ");
            appendTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), b, true);
            appendTwoDigits(calendar.get(Calendar.MINUTE), b, false);
        }

        return b.toString();
    }

    /**
     * Same as formatDate without the year: MM/DD, then HH:MM unless dateOnly is set.
     */
    public static String formatDateShort(String time, Calendar calendar, boolean dateOnly) {
        calendar = toLocalCalendar(time, calendar);
        StringBuffer b = new StringBuffer();

        appendTwoDigits(calendar.get(Calendar.MONTH) + 1, b, false);
        b.append("/");
        appendTwoDigits(calendar.get(Calendar.DATE), b, false);

        if (!dateOnly) {
            b.append(" ");
            appendTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), b, true);
            appendTwoDigits(calendar.get(Calendar.MINUTE), b, false);
        }

        return b.toString();
    }

    /**
     * Format the time as short month name, day and HH:MM:SS
     */
    public static String formatDateLong(String time, Calendar calendar) {
        // toLocalCalendar returns the calendar it was given, so the month and day read from
        // calendar below are the local ones, the same as lCalendar.
        Calendar lCalendar = toLocalCalendar(time, calendar);
        StringBuffer b = new StringBuffer();

        b.append(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
        b.append(" ");
        b.append(calendar.get(Calendar.DATE));
        b.append(" ");
        appendTwoDigits(lCalendar.get(Calendar.HOUR_OF_DAY), b, true);
        appendTwoDigits(lCalendar.get(Calendar.MINUTE), b, true);
        appendTwoDigits(lCalendar.get(Calendar.SECOND), b, false);

        return b.toString();
    }

    /**
     * Format the time using the default formatter. The formatter is shared,
     * therefore this function is not thread safe.
     */
    public static String formatDefault(String time, Calendar calendar) {
        return formatter.format(toLocalCalendar(time, calendar).getTime());
    }

    /**
     * Returns string formatted according to specified duration.
     *
     * @param milliseconds
     *            - duration to be formatted
     * @return string formatted according to specified duration
     */
    public static String formatDuration(long milliseconds) {
        boolean languageMatches = Locale.getDefault().getLanguage().equals("");
        int res;

        // Picks the largest whole unit in the order days, hours, minutes, seconds and drops the
        // remainder, so 90 minutes (5,400,000 ms) reports 1 hour.
        long d = TimeUnit.MILLISECONDS.toDays(milliseconds);
        if (d > 0) {
            if (languageMatches) {
                res = StringIds.TIME_DAY_1;
            } else {
                res = StringIds.TIME_DAY_S;
            }

            return AppResources.getFormattedString(res, d);
        }

        long h = TimeUnit.MILLISECONDS.toHours(milliseconds);

        if (h > 0) {
            if (languageMatches) {
                res = StringIds.TIME_HOUR_1;
            } else {
                res = StringIds.TIME_HOUR_S;
            }
            return AppResources.getFormattedString(res, h);
        }

        long m = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        if (m > 0) {
            if (languageMatches) {
                res = StringIds.TIME_MINUTE_1;
            } else {
                res = StringIds.TIME_MINUTE_S;
            }
            return AppResources.getFormattedString(res, m);
        }

        long s = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        if (s > 0) {
            if (languageMatches) {
                res = StringIds.TIME_MILLISECOND_1;
            } else {
                res = StringIds.TIME_MILLISECOND_S;
            }
            return AppResources.getFormattedString(res, s);
        }

        // Durations under one second, including zero and negative values, give null.
        return null;
    }

    /**
     * Character.digit returns -1 for anything that is not a decimal digit, so bad input yields
     * wrong fields rather than an exception.
     */
    private static int digitAt(String input, int i) {
        char ch = input.charAt(i);
        return (Character.digit(ch, 10));
    }

    /**
     * Compares day of year and year, each read in that calendar's own zone, so two calendars in
     * different zones can differ for the same instant.
     */
    public static boolean isDifferentDay(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.DAY_OF_YEAR) != calendar2.get(Calendar.DAY_OF_YEAR) || calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR);
    }

    public static Calendar parseCalendar(String dateStr) {
        Calendar resCalendar = Calendar.getInstance();
        return toLocalCalendar(dateStr, resCalendar);
    }

    /**
     * parseDate leaves the calendar in GMT. Setting the default zone and then the same Date again
     * makes its fields recompute as local time while the instant stays the same.
     */
    public static Calendar toLocalCalendar(String time, Calendar calendar) {
        Date date = parseDate(time, calendar);
        calendar.setTimeZone(defaultTimeZone);
        calendar.setTime(date);

        return calendar;
    }

    /**
     * Values under 10 get a leading zero, so 7 becomes 07; larger values, such as a four-digit
     * year, are appended as they are.
     */
    private static void appendTwoDigits(int value, StringBuffer b, boolean colon) {
        if (value < 10) {
            b.append("0");
        }
        b.append(value);

        if (colon) {
            b.append(":");
        }
    }
}
