package app.core;

import com.connection.util.BaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as the server sends them ('yyyyMMdd-HH:mm:ss', UTC), parsed and shown in the time zone
 * of the given calendar.
 */
public class DateTimeUtils {
    private static final String FIX_FORMAT = "yyyyMMdd-HH:mm:ss";
    private static final String FIX_DATE_FORMAT = "yyyyMMdd";

    public static Date parseDate(String fixDate) {
        if (AppLog.isEmpty(fixDate)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(fixDate.length() > FIX_DATE_FORMAT.length() ? FIX_FORMAT : FIX_DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(fixDate.trim());
        } catch (ParseException e) {
            AppLog.logAlert("unparsable date: " + fixDate);
            return null;
        }
    }

    public static Date parseDate(String fixDate, Calendar calendar) {
        return parseDate(fixDate);
    }

    public static Calendar parseCalendar(String fixDate) {
        Date date = parseDate(fixDate);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static Calendar toLocalCalendar(String fixDate, Calendar reference) {
        Date date = parseDate(fixDate);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(reference != null ? reference.getTimeZone() : TimeZone.getDefault());
        calendar.setTime(date);
        return calendar;
    }

    public static boolean isDifferentDay(Calendar c1, Calendar c2) {
        if (c1 == null || c2 == null) {
            return c1 != c2;
        }
        return c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR) || c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(String fixDate, Calendar calendar) {
        return format(fixDate, calendar, "HH:mm");
    }

    public static String formatTimeSeconds(String fixDate, Calendar calendar) {
        return format(fixDate, calendar, "HH:mm:ss");
    }

    public static String formatDate(String fixDate, Calendar calendar, boolean withYear) {
        return format(fixDate, calendar, withYear ? "MMM dd, yyyy" : "MMM dd");
    }

    public static String formatDateShort(String fixDate, Calendar calendar, boolean withYear) {
        return format(fixDate, calendar, withYear ? "MM/dd/yy" : "MM/dd");
    }

    public static String formatDateLong(String fixDate, Calendar calendar) {
        return format(fixDate, calendar, "EEEE, MMMM d, yyyy HH:mm:ss");
    }

    /** The time alone for a date of the calendar's day, else the date and time. */
    public static String formatDefault(String fixDate, Calendar now) {
        Calendar local = toLocalCalendar(fixDate, now);
        if (local == null) {
            return "";
        }
        return isDifferentDay(local, now) ? format(fixDate, now, "MMM dd HH:mm:ss") : format(fixDate, now, "HH:mm:ss");
    }

    public static String formatDuration(long ms) {
        return BaseUtils.formatDuration(Math.abs(ms)).trim();
    }

    private static String format(String fixDate, Calendar calendar, String pattern) {
        Date date = parseDate(fixDate);
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(calendar != null ? calendar.getTimeZone() : TimeZone.getDefault());
        return format.format(date);
    }
}
