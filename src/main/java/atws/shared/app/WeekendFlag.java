/*
 * Reports whether today in UTC is a Saturday or Sunday, and inverts the answer while the toggle is
 * set. For example, a Wednesday with the toggle set gives true. One shared calendar is created
 * lazily and reset to the current time on each check.
 */
package atws.shared.app;

import java.util.Calendar;
import java.util.TimeZone;

public class WeekendFlag {
    private static Calendar calendar;
    private static boolean flipped;

    private static Calendar getCalendar() {
        if (calendar == null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        return calendar;
    }
    public static boolean isWeekend() {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return flipped ^ (day==Calendar.SATURDAY || day==Calendar.SUNDAY);
    }

    public static boolean toggle() {
        flipped = !flipped;
        return flipped;
    }
}
