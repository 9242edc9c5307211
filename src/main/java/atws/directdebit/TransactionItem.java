/*
 * Wraps a direct-debit RequestInfo as a list row with at most one nested StatusItem child. bind
 * copies the amount, currency and request date but keeps the earlier values when the new info
 * lacks them. Display texts are built lazily, cached, and cleared by update. The request status
 * drives colouring: canceled and rejected requests are struck through and recoloured. StatusItem
 * wraps a RequestState and parcels it as the status ordinal plus the message. Subclasses supply
 * the title.
 */
package atws.directdebit;

import AlvoVik.RequestInfo;
import AlvoVik.RequestInfo.RequestState;
import AlvoVik.RequestInfo.RequestState.RequestStatus;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import app.core.AppLog;

import atws.shared.ui.NestedItemAdapter;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds IB Key transaction information additional to RequestInfo
 *
 */
public abstract class TransactionItem<T extends RequestInfo> implements DirectDebitListItem<TransactionItem.StatusItem> {

    /**
     * Shared by all instances. computeDateParts resets the Calendar's time on every call, and both
     * objects are used without locking.
     */
    private static final Calendar calendar = Calendar.getInstance();
    private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private DirectDebitAccount parent;
    private T item;
    private StatusItem status;
    private String description;
    /**
     * NaN means no amount has arrived yet. isValid checks it along with the null description and
     * the MIN_VALUE timestamp.
     */
    private float amount = Float.NaN; // Impossible value
    /**
     * Sentinel for no request date. bind keeps it while the incoming requestDate is negative.
     */
    private long timestamp = Long.MIN_VALUE;
    private List<StatusItem> statusList;
    private boolean selected;
    private boolean updating;

    // Cached display texts
    private CharSequence coloredText;
    /**
     * Each cache is filled on first request and reset to null only by update. statusText holds the
     * title span, not the status label.
     */
    private CharSequence statusText;
    private CharSequence formattedDate;
    private String monthName;
    private String dayOfMonth;
    private String dateString;

    protected T getItem() {
        return item;
    }

    protected StatusItem getStatus() {
        return status;
    }

    protected RequestState.RequestStatus getStatusCode() {
        return getStatus().getStatus();
    }

    protected String getDescription() {
        return description;
    }

    protected long getTimestamp() {
        return timestamp;
    }

    /**
     * Reuses an existing StatusItem. bind makes this item its parent. The parent account stays
     * null until setParent is called.
     */
    public TransactionItem(T item, StatusItem status) {
        bind(item, status);
    }

    /**
     * item.state must be non-null, because bind reads the new status's message at once.
     */
    public TransactionItem(T item, DirectDebitAccount parent) {
        this.parent = parent;
        createStatus(item);
    }

    @Override
    public List<StatusItem> getChildren() {
        return statusList;
    }

    @Override
    public int getChildCount() {
        // Never null after construction: bind always sets either a one-element list or the empty
        // list.
        return statusList.size();
    }

    public boolean isSelected() {
        return selected;
    }

    public long getId() {
        return getItem().requestId;
    }

    /**
     * True while a fresh copy of this item is being requested from the server.
     */
    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public DirectDebitAccount getParent() {
        return parent;
    }

    public void setParent(DirectDebitAccount parent) {
        this.parent = parent;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    // ==================================================================== //
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~- Getters and setters ~~~~~~~~~~~~~~~~~~~~~~ //
    // ==================================================================== //

    protected float getAmount() {
        return amount;
    }

    /**
     * The colours passed on the first call are kept in the cache. Later calls with other colours
     * get the first result until update clears it. getTitleSpan and getFormattedDate behave the
     * same way.
     */
    public CharSequence getColoredText(int redId, int grayId) {
        if (coloredText == null) {
            coloredText = buildStatusText(redId, grayId);
        }
        return coloredText;
    }

    public CharSequence getMessage() {
        return getStatus().getMessage();
    }

    public CharSequence getTitleSpan(int colorId) {
        return statusText != null ? statusText : (statusText = getTitleOrColored(getTitle(), colorId));
    }

    /**
     * The text is the localized status label, not a date. It is coloured by getStatusColoredText,
     * with redId as the pending/rejected colour and grayId as the canceled colour.
     */
    public CharSequence getFormattedDate(int redId, int grayId) {
        return formattedDate != null ? formattedDate
                : (formattedDate = getStatusColoredText(getStatusLabel(dateFormat), redId, grayId));
    }

    public String getMonthName() {
        // Either getter fills both month and day in one pass, so the other getter then reuses
        // them.
        if (monthName == null) computeDateParts();
        return monthName;
    }

    public String getDayOfMonth() {
        if (dayOfMonth == null) computeDateParts();
        return dayOfMonth;
    }

    public String getDateString() {
        // Uses the shared SHORT date and time format of the default locale.
        return dateString != null ? dateString : (dateString = dateFormat.format(new Date(timestamp)));
    }

    // ==================================================================== //
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~- Updaters ~~~~~~~~~~~~~~~~~~~~~~~~~~~ //
    // ==================================================================== //

    private void bind(T item, StatusItem status) {
        this.item = item;
        this.status = status;
        // A null amount keeps the previous amount, which is NaN on the first bind. A partial
        // update therefore does not erase a known value.
        amount = item.amount != null ? item.amount : amount;
        // description holds the currency code. A null currency keeps the previous code.
        description = coalesce(description, item.currency);
        timestamp = item.requestDate < 0 ? timestamp : item.requestDate;
        // The status appears as a child only when it carries a message. Arrays.asList gives a
        // fixed-size list, so callers cannot add to it.
        statusList = this.status.getMessage() != null ? Arrays.asList(this.status) : Collections.<StatusItem>emptyList();
        // Back-link so the status row can reach its transaction.
        status.setParent(this);
    }

    private void createStatus(T item) {
        bind(item, new StatusItem(item.state));
    }

    /**
     * Clears the selection and every cached text so they are rebuilt from the new data. A null
     * state keeps the previous StatusItem while the other fields rebind. A non-null state replaces
     * it.
     */
    public void update(T item) {
        selected = false;
        coloredText = null;
        statusText = null;
        formattedDate = null;
        monthName = null;
        dayOfMonth = null;
        dateString = null;
        if (item.state != null) {
            createStatus(item);
        } else {
            bind(item, status);
        }
    }

    // ==================================================================== //
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~- Internals ~~~~~~~~~~~~~~~~~~~~~~~~~~~~ //
    // ==================================================================== //

    protected abstract String getTitle();

    protected String getStatusLabel(DateFormat dateFormat) {
        // Each known status maps to its localized string. An unlisted status logs an alert and
        // falls back to the enum name.
        switch (getStatusCode()) {
            case AFFIRMED:
                return atws.shared.localization.AppResources.getString(atws.shared.localization.AppResources.StringIds.IBKEY_DIRECTDEBIT_REQUEST_AFFIRMED);
            case CANCELED:
                return atws.shared.localization.AppResources.getString(atws.shared.localization.AppResources.StringIds.IBKEY_DIRECTDEBIT_REQUEST_CANCELLED);
            case CONFIRMED:
                return atws.shared.localization.AppResources.getString(atws.shared.localization.AppResources.StringIds.IBKEY_DIRECTDEBIT_REQUEST_CONFIRMED);
            case PENDING:
                return atws.shared.localization.AppResources.getString(atws.shared.localization.AppResources.StringIds.IBKEY_DIRECTDEBIT_REQUEST_PENDING);
            case PROCESSED:
                return atws.shared.localization.AppResources.getString(atws.shared.localization.AppResources.StringIds.IBKEY_DIRECTDEBIT_REQUEST_PROCESSED);
            case REJECTED:
                return atws.shared.localization.AppResources.getString(atws.shared.localization.AppResources.StringIds.IBKEY_DIRECTDEBIT_REQUEST_REJECTED);
            case PROCESSING:
                return atws.shared.localization.AppResources.getString(atws.shared.localization.AppResources.StringIds.IBKEY_DIRECTDEBIT_REQUEST_PROCESSING);
            default:
                AppLog.logAlert("Unknown sate is arrived for an IB Key Transaction: " + getStatusCode());
                return getStatusCode().toString();
        }

    }

    /**
     * Example: amount 12.5 with description "EUR" gives "12.5 EUR", and the last 3 characters are
     * shrunk to 80%. Canceled or rejected rows get strike-through and grayId over the whole text.
     * Otherwise any non-negative amount, zero included, gets redId, while negative and NaN amounts
     * stay uncoloured. The ids go straight into ForegroundColorSpan, so they must be colour
     * values, and description must be non-null.
     */
    private SpannableStringBuilder buildStatusText(int redId, int grayId) {
        SpannableStringBuilder statusText = new SpannableStringBuilder().append(Float.toString(amount)).append(" ").append(
                description);
        statusText.setSpan(new RelativeSizeSpan(0.8f), statusText.length() - description.length(), statusText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getStatusCode() == RequestState.RequestStatus.CANCELED || getStatusCode() == RequestState.RequestStatus.REJECTED) {
            statusText.setSpan(new StrikethroughSpan(),
                    0, statusText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            statusText.setSpan(new ForegroundColorSpan(grayId), 0,
                    statusText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if (amount >= 0) {
                statusText.setSpan(new ForegroundColorSpan(redId), 0,
                        statusText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return statusText;
    }

    private SpannableString colorize(CharSequence source, int color) {
        SpannableString ss = new SpannableString(source);
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private void computeDateParts() {
        // The month is the SHORT display name in the default locale. The day is unpadded, so the
        // 5th gives "5".
        calendar.setTimeInMillis(timestamp);
        monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        dayOfMonth = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
    }

    protected CharSequence getTitleOrColored(String title, int textColorId) {
        // Only canceled and rejected titles are recoloured. All other statuses return the plain
        // title.
        return getStatusCode() == RequestState.RequestStatus.CANCELED || getStatusCode() == RequestState.RequestStatus.REJECTED
                ? colorize(title, textColorId) : title;
    }

    /**
     * pendingColor covers both PENDING and REJECTED, and cancelColor only CANCELED. Every other
     * status returns the text uncoloured.
     */
    protected CharSequence getStatusColoredText(String text, int pendingColor, int cancelColor) {
        switch (getStatusCode()) {
            case CANCELED:
                return colorize(text, cancelColor);
            case PENDING:
            case REJECTED:
                return colorize(text, pendingColor);
            default:
                return text;
        }
    }

    public int compareByTimestamp(TransactionItem o) {
        // Ascending order by request date, so an item still holding the MIN_VALUE sentinel sorts
        // first.
        return Long.compare(getTimestamp(), o.getTimestamp());
    }

    public boolean isValid() {
        // Valid only once all three sentinels have been replaced by real data.
        return !(Float.isNaN(amount) || description == null || timestamp == Long.MIN_VALUE);
    }

    protected String coalesce(String current, String candidate) {
        return candidate != null ? candidate : current;
    }

    // ==================================================================== //
    // ~~~~~~~~~~~~~~~~~~~~~~~~~- Internal classes ~~~~~~~~~~~~~~~~~~~~~~~~ //
    // ==================================================================== //

    public static class StatusItem extends NestedItemAdapter.BasicExpandableItem implements Parcelable, DirectDebitListItem {

        /**
         * Global switch: when set, every new StatusItem without a message gets a fixed placeholder
         * message. That makes bind list the status as a visible child.
         */
        public static boolean simulated;

        public static final Parcelable.Creator<StatusItem> CREATOR =
                new Parcelable.Creator<StatusItem>() {
                    public StatusItem createFromParcel(Parcel parcel) {
                        return new StatusItem(parcel);
                    }

                    public StatusItem[] newArray(int size) {
                        return new StatusItem[size];
                    }
                };

        /**
         * The parent is not parcelled, so a StatusItem rebuilt from a Parcel has a null parent
         * until setParent or bind sets it.
         */
        private TransactionItem parent;
        private final RequestState transaction;

        public RequestStatus getStatus() {
            return transaction.getStatus();
        }

        public String getMessage() {
            return transaction.getMessage();
        }

        public TransactionItem getParent() {
            return parent;
        }

        public void setParent(TransactionItem parent) {
            this.parent = parent;
        }

        public StatusItem(RequestState transaction) {
            if (simulated && transaction.getMessage() == null) {
                // A new RequestState replaces the argument. The caller's object is left unchanged.
                transaction = new RequestState(transaction.getStatus(), "Simulated transaction sate (status) message.");
            }
            this.transaction = transaction;
        }

        private StatusItem(Parcel source) {
            // Reads in the same order writeToParcel writes: the ordinal first, then the message.
            // The ordinal relies on RequestStatus keeping the same constant order on both sides.
            RequestStatus status = RequestStatus.values()[source.readInt()];
            String message = source.readString();
            transaction = new RequestState(status, message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(transaction.getStatus().ordinal());
            dest.writeString(transaction.getMessage());
        }

        @Override
        public int getItemType() {
            return 8;
        }
    }
}
