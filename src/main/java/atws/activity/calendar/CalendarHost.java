/*
 * Lets the calendar subscription set the title and report the filter panel state.
 */
package atws.activity.calendar;

public interface CalendarHost extends CalendarExporter{
    void setTitleText(String title);
    void showFilters(boolean show);
}
