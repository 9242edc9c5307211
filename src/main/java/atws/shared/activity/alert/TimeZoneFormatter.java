package atws.shared.activity.alert;

import java.util.TimeZone;

/**
 * Formats a time zone for the server's settings.
 */
public final class TimeZoneFormatter {

    private TimeZoneFormatter() {
    }

    /**
     * @param byId true for the zone's id (e.g. "Europe/Paris"), false for its current offset from
     *             GMT (e.g. "GMT+01:00")
     */
    public static String formatTimeZone(TimeZone timeZone, boolean byId) {
        if (byId) {
            return timeZone.getID();
        }
        int offsetMinutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        int abs = Math.abs(offsetMinutes);
        return String.format("GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60);
    }
}
