package atws.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppLog;

/**
 * Parcelable order-edit screen state. writeToParcel and the Parcel constructor must keep the same
 * field order, since the fields are read back by position.
 */
public class OrderEditState implements Parcelable {
    private boolean enabled = true;
    private boolean marketOrder;
    private boolean limitOrder;
    private boolean stopOrder;
    private boolean goodTillCancel;
    private boolean allOrNone;
    private boolean hidden;
    private boolean ocaOrder;
    private boolean finished;
    private String message;
    private boolean[] checkedFlags;
    /**
     * Zero means no side has been set.
     */
    private char side = 0;
    private boolean previewEnabled;
    private boolean active = true;

    public OrderEditState() {
    }

    protected OrderEditState(Parcel in) {
        enabled = readFlag(in);
        marketOrder = readFlag(in);
        limitOrder = readFlag(in);
        stopOrder = readFlag(in);
        goodTillCancel = readFlag(in);
        allOrNone = readFlag(in);
        hidden = readFlag(in);
        ocaOrder = readFlag(in);
        finished = readFlag(in);
        String msg = in.readString();
        // Empty strings are written in place of null, so an empty string reads back as null. An
        // empty message never survives a round trip.
        message = AppLog.isNullOrEmpty((CharSequence) msg) ? null : msg;
        boolean[] flags = in.createBooleanArray();
        // Null is written as an empty array, so both null and empty read back as null.
        checkedFlags = flags == null || flags.length <= 0 ? null : flags;
        // The side travels as a one-element char array and must be read into an array of exactly
        // that length.
        char[] q = new char[1];
        in.readCharArray(q);
        side = q[0];
        previewEnabled = readFlag(in);
        active = readFlag(in);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMarketOrder() {
        return marketOrder;
    }

    public boolean isLimitOrder() {
        return limitOrder;
    }

    public boolean isStopOrder() {
        return stopOrder;
    }

    public boolean isGoodTillCancel() {
        return goodTillCancel;
    }

    public boolean isAllOrNone() {
        return allOrNone;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean[] getCheckedFlags() {
        return checkedFlags;
    }

    public boolean isFinished() {
        return finished;
    }

    public char getSide() {
        return side;
    }

    public String getMessage() {
        return message;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMarketOrder(boolean marketOrder) {
        this.marketOrder = marketOrder;
    }

    public void setLimitOrder(boolean limitOrder) {
        this.limitOrder = limitOrder;
    }

    public void setStopOrder(boolean stopOrder) {
        this.stopOrder = stopOrder;
    }

    public void setGoodTillCancel(boolean goodTillCancel) {
        this.goodTillCancel = goodTillCancel;
    }

    public void setAllOrNone(boolean allOrNone) {
        this.allOrNone = allOrNone;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setCheckedFlags(boolean[] checkedFlags) {
        this.checkedFlags = checkedFlags;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setSide(char side) {
        this.side = side;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(booleanToInt(enabled));
        dest.writeInt(booleanToInt(marketOrder));
        dest.writeInt(booleanToInt(limitOrder));
        dest.writeInt(booleanToInt(stopOrder));
        dest.writeInt(booleanToInt(goodTillCancel));
        dest.writeInt(booleanToInt(allOrNone));
        dest.writeInt(booleanToInt(hidden));
        dest.writeInt(booleanToInt(ocaOrder));
        dest.writeInt(booleanToInt(finished));
        dest.writeString(AppLog.isNotEmpty((CharSequence) message) ? message : "");
        dest.writeBooleanArray(checkedFlags != null ? checkedFlags : new boolean[]{});
        dest.writeCharArray(new char[]{side});
        dest.writeInt(booleanToInt(previewEnabled));
        dest.writeInt(booleanToInt(active));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static boolean readFlag(Parcel in) {
        // Only 1 counts as true, matching booleanToInt.
        return in.readInt() == 1;
    }

    private static int booleanToInt(boolean b) {
        return b ? 1 : 0;
    }

    public static final Creator<OrderEditState> CREATOR = new Creator<OrderEditState>() {
        @Override
        public OrderEditState createFromParcel(Parcel in) {
            return new OrderEditState(in);
        }

        @Override
        public OrderEditState[] newArray(int size) {
            return new OrderEditState[size];
        }
    };
}
