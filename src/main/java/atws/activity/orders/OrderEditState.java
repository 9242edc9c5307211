/*
 * Parcelable snapshot of the order edit screen's UI state: panel visibility and expansion flags,
 * cash-quantity mode, partition id, per-row checked flags, side, chart-trader visibility and the
 * active flag. writeToParcel and the Parcel constructor must use exactly the same field order:
 * nine flags, a string, a boolean array, a one-char array, then two more flags. Changing one
 * without the other corrupts every field read after the change. A null partition id and a null
 * checked-flags array are written as empty values and read back as null.
 */
package atws.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppLog;

public class OrderEditState implements Parcelable {
    /**
     * rowsEnabled and active default to true and all other flags to false; side defaults to char
     * 0.
     */
    private boolean rowsEnabled = true;
    private boolean attachedVisible;
    private boolean iBotVisible;
    private boolean previewVisible;
    private boolean legsExpanded;
    private boolean performanceExpanded;
    private boolean bondDetailsExpanded;
    private boolean comparableBondsExpanded;
    private boolean cashQtyMode;
    private String partitionId;
    private boolean[] checkedFlags;
    private char side = 0;
    private boolean chartTraderShown;
    private boolean active = true;

    public OrderEditState() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected OrderEditState(Parcel in) {
        rowsEnabled = readFlag(in);
        attachedVisible = readFlag(in);
        iBotVisible = readFlag(in);
        previewVisible = readFlag(in);
        legsExpanded = readFlag(in);
        performanceExpanded = readFlag(in);
        bondDetailsExpanded = readFlag(in);
        comparableBondsExpanded = readFlag(in);
        cashQtyMode = readFlag(in);
        String msg = in.readString();
        // Empty strings are written in place of null, so an empty string reads back as null. An
        // empty partition id never survives a round trip.
        partitionId = AppLog.isNullOrEmpty((CharSequence) msg) ? null : msg;
        boolean[] flags = in.createBooleanArray();
        // A null or zero-length array reads back as null, so setCheckedFlags(new boolean[0]) comes
        // back from a round trip as null.
        checkedFlags = flags == null || flags.length <= 0 ? null : flags;
        // readCharArray needs an array of the written length, which is one here because
        // writeToParcel wraps side in a single-element array.
        char[] q = new char[1];
        in.readCharArray(q);
        side = q[0];
        chartTraderShown = readFlag(in);
        active = readFlag(in);
    }

    public boolean isRowsEnabled() {
        return rowsEnabled;
    }

    public boolean isAttachedVisible() {
        return attachedVisible;
    }

    public boolean isIBotVisible() {
        return iBotVisible;
    }

    public boolean isPreviewVisible() {
        return previewVisible;
    }

    public boolean isLegsExpanded() {
        return legsExpanded;
    }

    public boolean isPerformanceExpanded() {
        return performanceExpanded;
    }

    public boolean isBondDetailsExpanded() {
        return bondDetailsExpanded;
    }

    public boolean isComparableBondsExpanded() {
        return comparableBondsExpanded;
    }

    public boolean[] getCheckedFlags() {
        // Returns the stored array itself, so changes made by the caller alter this state.
        return checkedFlags;
    }

    public boolean isCashQtyMode() {
        return cashQtyMode;
    }

    public char getSide() {
        return side;
    }

    public String getPartitionId() {
        return partitionId;
    }

    public boolean isChartTraderShown() {
        return chartTraderShown;
    }

    public boolean isActive() {
        return active;
    }

    public void setRowsEnabled(boolean rowsEnabled) {
        this.rowsEnabled = rowsEnabled;
    }

    public void setAttachedVisible(boolean attachedVisible) {
        this.attachedVisible = attachedVisible;
    }

    public void setIBotVisible(boolean iBotVisible) {
        this.iBotVisible = iBotVisible;
    }

    public void setPreviewVisible(boolean previewVisible) {
        this.previewVisible = previewVisible;
    }

    public void setLegsExpanded(boolean legsExpanded) {
        this.legsExpanded = legsExpanded;
    }

    public void setPerformanceExpanded(boolean performanceExpanded) {
        this.performanceExpanded = performanceExpanded;
    }

    public void setBondDetailsExpanded(boolean bondDetailsExpanded) {
        this.bondDetailsExpanded = bondDetailsExpanded;
    }

    public void setComparableBondsExpanded(boolean comparableBondsExpanded) {
        this.comparableBondsExpanded = comparableBondsExpanded;
    }

    public void setCheckedFlags(boolean[] checkedFlags) {
        // Stores the caller's array by reference, not a copy.
        this.checkedFlags = checkedFlags;
    }

    public void setCashQtyMode(boolean cashQtyMode) {
        this.cashQtyMode = cashQtyMode;
    }

    public void setSide(char side) {
        this.side = side;
    }

    public void setPartitionId(String partitionId) {
        this.partitionId = partitionId;
    }

    public void setChartTraderShown(boolean chartTraderShown) {
        this.chartTraderShown = chartTraderShown;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(booleanToInt(rowsEnabled));
        dest.writeInt(booleanToInt(attachedVisible));
        dest.writeInt(booleanToInt(iBotVisible));
        dest.writeInt(booleanToInt(previewVisible));
        dest.writeInt(booleanToInt(legsExpanded));
        dest.writeInt(booleanToInt(performanceExpanded));
        dest.writeInt(booleanToInt(bondDetailsExpanded));
        dest.writeInt(booleanToInt(comparableBondsExpanded));
        dest.writeInt(booleanToInt(cashQtyMode));
        // A null partition id becomes an empty string, since the reader turns an empty string back
        // into null.
        dest.writeString(AppLog.isNotEmpty((CharSequence) partitionId) ? partitionId : "");
        // A null array is written as an empty one, which the reader maps back to null.
        dest.writeBooleanArray(checkedFlags != null ? checkedFlags : new boolean[]{});
        dest.writeCharArray(new char[]{side});
        dest.writeInt(booleanToInt(chartTraderShown));
        dest.writeInt(booleanToInt(active));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    private static boolean readFlag(Parcel in) {
        // Only exactly 1 reads as true; any other int reads as false.
        return in.readInt() == 1;
    }

    private static int booleanToInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * The static CREATOR is what Android uses to rebuild this class from a Parcel.
     */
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
