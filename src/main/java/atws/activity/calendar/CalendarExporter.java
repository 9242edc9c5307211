/*
 * Callback that sends a web calendar event to the device calendar.
 */
package atws.activity.calendar;

public interface CalendarExporter {
    void exportToCalendar(String title, String notes, long timestamps);
}
