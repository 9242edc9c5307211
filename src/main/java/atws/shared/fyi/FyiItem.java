/*
 * Wraps one FyiNotification as a table row. The no-argument constructor instead builds the
 * load-more row, whose data is null, so its accessors return null or false. The data constructor
 * precomputes the date text, the time text and whether the publish date falls on today's calendar
 * day. Expansion is tracked by expandState, which setHighlighted and toggleExpandState drive, and
 * separately by the expandable flag given at construction. A row's first highlight opens it and
 * can report the notification as seen.
 */
package atws.shared.fyi;

import ar.valsarex.Callback;
import app.fyi.lib.model.NotificationData;
import app.table.Row;

import atws.shared.R;
import atws.shared.analytics.IntroDetails;
import atws.shared.analytics.IntroNotification;
import atws.shared.connection.Providers;

import fyi.FyiNotification;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FyiItem extends Row<Callback, Object> {
    /**
     * Shared by all rows; each data constructor resets its zone and time before reading, so no
     * value carries over from the previous row.
     */
    private static final Calendar calendar = Calendar.getInstance();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    /**
     * English locale keeps month abbreviations independent of the device language; the time format
     * uses a 24-hour clock.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
    private final String timeText;
    private final String dateText;
    private final boolean isToday;
    private final FyiNotification data;
    private boolean expandable = false;
    /**
     * Every row starts with this resource id, data rows included; nothing in this class changes
     * it.
     */
    public int viewType = R.string.LOAD_MORE;
    private FyiExpandState expandState = FyiExpandState.PLAIN;
    private boolean highlighted2 = false;
    private boolean accepted;

    public String getDateText() {
        return dateText;
    }

    public String getTimeText() {
        return timeText;
    }

    public FyiItem() {
        this.data = null;
        this.dateText = null;
        this.timeText = null;
        this.isToday = true;
        // The load-more row starts out selected.
        setSelected(true);
    }

    /**
     * The row without data is the load-more row at the end of the list.
     */
    public boolean isLoadMore() {
        return data == null;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public Date getDate() {
        return (data != null) ? data.getPublishDate() : null;
    }

    public String getSubtitle() {
        return (data != null) ? data.getSummary() : null;
    }

    public String getId() {
        return (data != null) ? data.getExpandDetails() : null;
    }

    public boolean isExpandable2() {
        return expandable;
    }

    public FyiExpandState getExpandState() {
        return this.expandState;
    }

    @Override
    public String getTooltip() {
        return (data != null) ? data.getSummary() : null;
    }

    public FyiNotification getData() {
        return data;
    }

    public FyiItem(FyiNotification data, boolean isExpandable) {
        this.data = data;
        Date created = this.data.getPublishDate();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(new Date());
        int yearNow = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, and both sides get the same +1, so the equality test is
        // unaffected.
        int monthNow = calendar.get(Calendar.MONTH) + 1;
        int dayNow = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(created);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Compares calendar fields in the default zone, so an item published just before midnight
        // is not today even a few minutes later.
        isToday = yearNow == year && monthNow == month && dayNow == day;
        dateText = dateFormat.format(created);
        timeText = timeFormat.format(created);
        this.expandable = isExpandable;
    }

    public boolean isToday() {
        return isToday;
    }

    /**
     * Returns the notification id. FyiListLogic2 matches rows against the remembered expanded FYI
     * through this value.
     */
    public String getSymbol() {
        return (data != null) ? data.getId() : null;
    }

    public boolean isHighlighted2() {
        return highlighted2;
    }

    public boolean isNew() {
        // Reports the notification's sticky flag; false for the load-more row.
        return (data != null) && data.isSticky();
    }

    public boolean isAvailable() {
        // Reports the notification's read flag.
        return (data != null) && data.isRead();
    }

    public void setHighlighted2(boolean highlighted) {
        highlighted2 = highlighted;
    }

    public boolean matchesFilter(NotificationData filter, boolean applyOnRetrieve) {
        // The result is whatever data.updateFrom returns, and false for the load-more row.
        return (data != null) && data.updateFrom(filter, applyOnRetrieve);
    }

    public void toggleExpandState() {
        // PLAIN or OPENED goes to CLOSED, and CLOSED goes to OPENED, so the first toggle of a
        // fresh row gives CLOSED.
        expandState = (expandState.isPlain() || expandState.isOpened()) ? FyiExpandState.CLOSED : FyiExpandState.OPENED;
    }

    public IntroDetails getParentModel() {
        FyiNotification model = data;
        // Only intro notifications carry an action; any other data, or none, gives null.
        if (model instanceof IntroNotification) {
            return ((IntroNotification) model).getAction();
        } else {
            return null;
        }
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // The load-more row only changes its highlight; its expand state and seen handling are
        // skipped.
        if (data == null) {
            super.setHighlighted(highlighted);
            return;
        }

        // Read before super changes it, so only a real transition to highlighted opens the row.
        boolean wasHighlighted = isHighlighted();

        super.setHighlighted(highlighted);

        if (highlighted) {
            if (wasHighlighted != highlighted) {
                expandState = FyiExpandState.OPENED;
                // Marking the notification dismissed first means a later highlight fails this test
                // and does not report it as seen again.
                if (!data.isDismissed() && data.isExpanded()) {
                    data.markDismissed();
                    Providers.getAppFacade().getFyiEngine().markSeen(data.getId());
                }
            }
        } else {
            // Unhighlighting resets the row to PLAIN, so its next toggle gives CLOSED.
            expandState = FyiExpandState.PLAIN;
        }
    }

    public enum FyiExpandState {
        PLAIN, OPENED, CLOSED;

        public boolean isOpened() {
            return this == OPENED;
        }

        public boolean isPlain() {
            return this == PLAIN;
        }
    }
}
