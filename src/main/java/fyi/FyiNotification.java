/*
 * Display row for one notification: it wraps a NotificationData for the server fields and adds
 * local view state, namely read, expanded, sticky and shown flags, a title and a details string.
 * updateFrom refreshes the wrapped data only when the ids match, and equality and hashing go by
 * id, so rows for the same notification match in collections.
 */
package fyi;

import app.core.AppLog;
import app.core.RowFilter;
import app.fyi.model.ConfigType;
import app.fyi.lib.model.NotificationData;

import java.util.Date;

public class FyiNotification extends RowFilter {


    private String title;
    private boolean expanded;
    private String details;
    private final NotificationData notification;
    private boolean read;
    private boolean sticky;
    private boolean shown;

    public FyiNotification(NotificationData notification, boolean read, boolean expanded, boolean sticky) {
        // The RowFilter parent is null, and onUpdated below is empty.
        super(null);
        this.expanded = false;
        // details starts empty and is the value returned by both getDetails and getDisclaimerText.
        this.details = "";
        this.notification = notification;
        this.read = read;
        this.expanded = expanded;
        this.sticky = sticky;
    }

    /**
     * A notification that the app makes itself, not yet read, expanded or shown.
     */
    public FyiNotification(String id, Date publishDate, String title, String message) {
        // The title is kept apart from the data; the other constructor leaves it null until
        // setTitle is called.
        this(new NotificationData(id, publishDate, title, message), false, false, false);
        this.title = title;
    }

    public Date getPublishDate() {
        return notification.getPublishDate();
    }

    public String getSummary() {
        return notification.getSummary();
    }

    public String getExpandTitle() {
        return notification.getExpandText();
    }

    public String getExpandDetails() {
        return notification.getExpandText();
    }

    public boolean isDismissed() {
        return notification.isDismissed();
    }

    @Override
    protected void onUpdated(RowFilter parent) {

    }

    public String getId() {
        return notification.getId();
    }

    public ConfigType getType() {
        return notification.getType();
    }

    public boolean isPinned() {
        return notification.isPinned();
    }

    /**
     * True once the notification is dismissed (its disclaimer accepted, or seen before) or the server restricts it: its
     * row then shows its text instead of the disclaimer.
     */
    public boolean isRestricted() {
        return notification.isRestricted() || notification.isDismissed();
    }

    public boolean hasExtendedHtml() {
        return notification.hasExtendedHtml();
    }

    /**
     * Returns the same string as getDetails.
     */
    public String getDisclaimerText() {
        return details;
    }

    public boolean isSso() {
        return notification.isSso();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public String getDetails() {
        return details;
    }

    public boolean isRead() {
        return read;
    }

    public String getTitle() {
        return title;
    }

    public NotificationData getNotification() {
        return notification;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Copies data into the wrapped notification and sets read only when the ids match, and returns
     * whether it did so; with a different id both stay unchanged.
     */
    public boolean updateFrom(NotificationData data, boolean read) {
        if (notification != null && AppLog.matches(notification.getId(), data.getId())) {
            notification.copyFrom(data);
            this.read = read;
            return true;
        }
        return false;
    }

    /**
     * Changes the wrapped NotificationData itself, so any other holder of the same object also
     * sees it as dismissed.
     */
    public void markDismissed() {
        this.notification.setDismissed(true);
    }

    /**
     * Equal when the class is the same and the ids match; a notification with a null id equals
     * only itself.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        FyiNotification it = (FyiNotification) object;
        return notification.getId() != null && AppLog.matches(notification.getId(), it.notification.getId());
    }

    /**
     * Hashes by id so that it agrees with equals.
     */
    @Override
    public int hashCode() {
        return notification.getId().hashCode();
    }

    @Override
    public String toString() {
        return "FYI[" +
                "publish date=" + getPublishDate() +
                ", summary=" + getSummary() +
                ", expand title=" + getExpandTitle() +
                ", expand details=" + getExpandDetails() +
                ']';
    }
}
