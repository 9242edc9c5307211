/*
 * Formats Calendar times as zero-padded strings and builds names stamped with the current local
 * time. Both timestamp formatters load the value into a Calendar passed in by the caller, so its
 * time zone decides the output and the call changes that Calendar. They share appendTime for the
 * clock part.
 */
package atws.shared.util;

import app.core.NumberFormats;

import java.util.Calendar;

public class DateTimeUtils
{
  /**
   * Raw offset of the default zone in whole hours, fixed at class load. It excludes daylight
   * saving and truncates, so +5:30 gives 5.
   */
  private static final int TIMEZONE_OFFSET_HOURS = Calendar.getInstance().getTimeZone().getRawOffset() / 3600000;

  public static int getTimezoneOffsetHours()
  {
    return TIMEZONE_OFFSET_HOURS;
  }

  public static String formatTimestamp(long timestamp, Calendar c)
  {
    c.setTimeInMillis(timestamp);

    StringBuilder sb = new StringBuilder();
    appendTime(c, sb, true);

    return sb.toString();
  }

  public static String formatCompactTimestamp(long timestamp, Calendar c)
  {
    c.setTimeInMillis(timestamp);

    StringBuilder sb = new StringBuilder(20);
    String yearString = NumberFormats.formatPair(c.get(Calendar.YEAR), 2);
    int start = yearString.length() > 2 ? yearString.length() - 2 : 0;
    // For 2024-03-07 13:05:09 this yields "24", and the full result is "240307 13:05:09".
    sb.append(yearString, start, yearString.length()); // appending last two characters of year
    sb.append(NumberFormats.formatPair(c.get(Calendar.MONTH) + 1, 2))
      .append(NumberFormats.formatPair(c.get(Calendar.DAY_OF_MONTH), 2))
      .append(' ');
    appendTime(c, sb, false);

    return sb.toString();
  }

  private static void appendTime(Calendar c, StringBuilder sb, boolean showMillis)
  {
    sb.append(NumberFormats.formatPair(c.get(Calendar.HOUR_OF_DAY), 2))
      .append(':')
      .append(NumberFormats.formatPair(c.get(Calendar.MINUTE), 2))
      .append(':')
      .append(NumberFormats.formatPair(c.get(Calendar.SECOND), 2));
    if (showMillis)
    {
      sb.append(':')
        .append(NumberFormats.formatPair(c.get(Calendar.MILLISECOND), 3));
    }
  }

  public static String buildTimestampedName(String prefix, String suffix)
  {
    Calendar c = Calendar.getInstance(); // local time
    // The extra capacity of 14 fits a four-digit year plus five two-digit fields; prefix "log_"
    // and suffix ".txt" yield "log_20240307130509.txt".
    return new StringBuffer(prefix.length() + suffix.length() + 14)
        .append(prefix)
        .append(c.get(Calendar.YEAR))
        .append(NumberFormats.formatPair(c.get(Calendar.MONTH) + 1,2))
        .append(NumberFormats.formatPair(c.get(Calendar.DAY_OF_MONTH),2))
        .append(NumberFormats.formatPair(c.get(Calendar.HOUR_OF_DAY),2))
        .append(NumberFormats.formatPair(c.get(Calendar.MINUTE),2))
        .append(NumberFormats.formatPair(c.get(Calendar.SECOND),2))
        .append(suffix)
        .toString();
  }
}
