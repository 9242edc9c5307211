/*
 * Abstract formatter that renders a Calendar as short chart labels, with each constant written as
 * its own anonymous subclass. format(Date) loads the date into a default-zone Calendar and passes
 * it to format(Calendar). HTTP_DATE overrides that step to use GMT. DATE_TIME builds its text from
 * MONTH_DAY and HOUR_MINUTE. Calendar.MONTH counts from 0, which is why several formats add 1;
 * zero padding is applied only where the code tests for a value below 10.
 */
package chart;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class CalendarFormat {
    /**
     * Apostrophe, two-digit year, then an unpadded month: March 2007 gives '07-3.
     */
    public static final CalendarFormat SHORT_YEAR_MONTH = new CalendarFormat() {
        public String format(Calendar calendar) {
            StringBuffer builder = new StringBuffer();
            builder.append('\'');
            // Only the last two year digits are used; 2007 % 100 is 7, which the check below pads
            // to 07.
            int yearShort = calendar.get(Calendar.YEAR) % 100;
            if (yearShort < 10) {
                builder.append('0');
            }
            builder.append(yearShort);
            builder.append('-');
            builder.append(calendar.get(Calendar.MONTH) + 1);
            return builder.toString();
        }
    };

    /**
     * Month/day with no padding on either part, such as 3/15.
     */
    public static final CalendarFormat MONTH_DAY = new CalendarFormat() {
        public String format(Calendar calendar) {
            return new StringBuffer()
                .append(calendar.get(Calendar.MONTH) + 1)
                .append('/').append(calendar.get(Calendar.DATE)).toString();
        }
    };

    /**
     * Same year and month as SHORT_YEAR_MONTH, without the apostrophe and followed by the day:
     * 07-3/15.
     */
    public static final CalendarFormat SHORT_YEAR_MONTH_DAY = new CalendarFormat() {
        public String format(Calendar calendar) {
            StringBuffer builder = new StringBuffer();
            int yearShort = calendar.get(Calendar.YEAR) % 100;
            if (yearShort < 10) {
                builder.append('0');
            }
            builder.append(yearShort);
            builder.append('-');
            builder.append(calendar.get(Calendar.MONTH) + 1);
            builder.append('/');
            builder.append(calendar.get(Calendar.DATE));
            return builder.toString();
        }
    };

    /**
     * 24-hour clock with both parts padded, so 9:05 in the morning gives 09:05.
     */
    public static final CalendarFormat HOUR_MINUTE = new CalendarFormat() {
        public String format(Calendar calendar) {
            StringBuffer builder = new StringBuffer();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                builder.append('0');
            }
            builder.append(hour);
            builder.append(':');
            int minute = calendar.get(Calendar.MINUTE);
            if (minute < 10) {
                builder.append('0');
            }
            builder.append(minute);
            return builder.toString();
        }
    };

    public static final CalendarFormat HOUR_MINUTE_SECOND_MILLIS = new CalendarFormat() {
        public String format(Calendar calendar) {
            StringBuffer builder = new StringBuffer();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                builder.append('0');
            }
            builder.append(hour);
            builder.append(':');
            int minute = calendar.get(Calendar.MINUTE);
            if (minute < 10) {
                builder.append('0');
            }
            builder.append(minute);
            builder.append(':');
            int second = calendar.get(Calendar.SECOND);
            if (second < 10) {
                builder.append('0');
            }
            builder.append(second);
            builder.append('.');
            // Milliseconds are padded only when below 10, so 5 ms gives .05 and 45 ms gives .45.
            int millis = calendar.get(Calendar.MILLISECOND);
            if (millis < 10) {
                builder.append('0');
            }
            builder.append(millis);
            return builder.toString();
        }
    };

    /**
     * Joins the two formats with a space, such as 3/15 09:05.
     */
    public static final CalendarFormat DATE_TIME = new CalendarFormat() {
        public String format(Calendar calendar) {
            return new StringBuffer()
                .append(MONTH_DAY.format(calendar))
                .append(' ').append(HOUR_MINUTE.format(calendar)).toString();
        }
    };


    // GMT date-time such as "Mon, 3 Feb 2020 04:05:06 GMT"
    public static final CalendarFormat HTTP_DATE = new CalendarFormat() {
        // Sets the zone to GMT before the date is loaded, so every field read below is a GMT
        // field.
        public String format(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.setTime(date);
            return format(calendar);
        }

        // When a Calendar is passed in directly, its fields are read in that Calendar's own zone
        // and the GMT suffix is still appended. The day of month is never padded.
        public String format(Calendar calendar) {
            StringBuffer buffer = new StringBuffer();
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY: buffer.append("Sun"); break;
            case Calendar.MONDAY: buffer.append("Mon"); break;
            case Calendar.TUESDAY: buffer.append("Tue"); break;
            case Calendar.WEDNESDAY: buffer.append("Wed"); break;
            case Calendar.THURSDAY: buffer.append("Thu"); break;
            case Calendar.FRIDAY: buffer.append("Fri"); break;
            case Calendar.SATURDAY: buffer.append("Sat"); break;
            }
            buffer.append(", ");
            buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
            buffer.append(' ');
            switch (calendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY: buffer.append("Jan"); break;
            case Calendar.FEBRUARY: buffer.append("Feb"); break;
            case Calendar.MARCH: buffer.append("Mar"); break;
            case Calendar.APRIL: buffer.append("Apr"); break;
            case Calendar.MAY: buffer.append("May"); break;
            case Calendar.JUNE: buffer.append("Jun"); break;
            case Calendar.JULY: buffer.append("Jul"); break;
            case Calendar.AUGUST: buffer.append("Aug"); break;
            case Calendar.SEPTEMBER: buffer.append("Sep"); break;
            case Calendar.OCTOBER: buffer.append("Oct"); break;
            case Calendar.NOVEMBER: buffer.append("Nov"); break;
            case Calendar.DECEMBER: buffer.append("Dec"); break;
            }
            buffer.append(' ');
            buffer.append(calendar.get(Calendar.YEAR));
            buffer.append(' ');
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                buffer.append('0');
            }
            buffer.append(hour);
            buffer.append(':');
            int minute = calendar.get(Calendar.MINUTE);
            if (minute < 10) {
                buffer.append('0');
            }
            buffer.append(minute);
            buffer.append(':');
            int second = calendar.get(Calendar.SECOND);
            if (second < 10) {
                buffer.append('0');
            }
            buffer.append(second);
            buffer.append(" GMT");
            return buffer.toString();
        }
    };

    /**
     * Uses the default zone and locale from Calendar.getInstance, so the same Date can format
     * differently on different devices.
     */
    public String format(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return format(calendar);
    }

    public abstract String format(Calendar calendar);
}
