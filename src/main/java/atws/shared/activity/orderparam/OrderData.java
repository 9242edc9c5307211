/*
 * Carries an order's side and sixteen other values as an immutable Parcelable, so one screen can
 * put it in an intent extra and another can rebuild it. The public constructor takes the values in
 * a fixed order, and writeToParcel writes them in that order. The private parcel constructor reads
 * them back in the same order, so the three must change together. Side travels as an int and is
 * cast back to char; every other value goes through Parcel.writeValue and readValue, which carry
 * nulls.
 */
package atws.shared.activity.orderparam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The values of an order as the order entry screen holds them, to hand on to another screen
 * (the bot takes them to start a conversation about the order). Values are kept as entered:
 * text or numbers, null when not set.
 */
public class OrderData implements Parcelable {
    /**
     * A primitive char, so unlike every other field it is never null.
     */
    private final char side;
    private final Object size;
    /**
     * Typed Boolean so the parcel constructor can cast readValue's result straight back; null
     * stays null.
     */
    private final Boolean cashSize;
    private final Object orderType;
    private final Object limitPrice;
    private final Object stopPrice;
    private final Object timeInForce;
    private final Object outsideRth;
    private final Object displaySize;
    private final Object trailingAmount;
    private final Object trailingUnit;
    private final Object trailingType;
    private final Object relativeOffsetAmount;
    private final Object relativeOffsetPercent;
    private final Object allocationId;
    private final Object allocationMethod;
    private final Object allocationPercent;

    /**
     * The parameter order mirrors the parcel write order; keep the two aligned when adding a
     * value.
     */
    public OrderData(char side, Object size, Boolean cashSize, Object orderType, Object limitPrice, Object stopPrice,
                     Object timeInForce, Object outsideRth, Object displaySize, Object trailingAmount, Object trailingUnit,
                     Object trailingType, Object relativeOffsetAmount, Object relativeOffsetPercent, Object allocationId,
                     Object allocationMethod, Object allocationPercent) {
        this.side = side;
        this.size = size;
        this.cashSize = cashSize;
        this.orderType = orderType;
        this.limitPrice = limitPrice;
        this.stopPrice = stopPrice;
        this.timeInForce = timeInForce;
        this.outsideRth = outsideRth;
        this.displaySize = displaySize;
        this.trailingAmount = trailingAmount;
        this.trailingUnit = trailingUnit;
        this.trailingType = trailingType;
        this.relativeOffsetAmount = relativeOffsetAmount;
        this.relativeOffsetPercent = relativeOffsetPercent;
        this.allocationId = allocationId;
        this.allocationMethod = allocationMethod;
        this.allocationPercent = allocationPercent;
    }

    /**
     * Reads must follow writeToParcel's order exactly; a swapped pair yields values in the wrong
     * fields with no error. The class loader is used by readValue only for values whose class it
     * must look up, such as Parcelable ones.
     */
    private OrderData(Parcel in) {
        ClassLoader loader = OrderData.class.getClassLoader();
        // readInt returns the char's code; for example a side written as 'B' travels as 66 and
        // casts back to 'B'.
        side = (char) in.readInt();
        size = in.readValue(loader);
        // Throws ClassCastException if anything but a Boolean or null was written in this slot.
        cashSize = (Boolean) in.readValue(loader);
        orderType = in.readValue(loader);
        limitPrice = in.readValue(loader);
        stopPrice = in.readValue(loader);
        timeInForce = in.readValue(loader);
        outsideRth = in.readValue(loader);
        displaySize = in.readValue(loader);
        trailingAmount = in.readValue(loader);
        trailingUnit = in.readValue(loader);
        trailingType = in.readValue(loader);
        relativeOffsetAmount = in.readValue(loader);
        relativeOffsetPercent = in.readValue(loader);
        allocationId = in.readValue(loader);
        allocationMethod = in.readValue(loader);
        allocationPercent = in.readValue(loader);
    }

    public char side() {
        return side;
    }

    public Object size() {
        return size;
    }

    public Boolean isCashSize() {
        return cashSize;
    }

    public Object orderType() {
        return orderType;
    }

    public Object limitPrice() {
        return limitPrice;
    }

    public Object stopPrice() {
        return stopPrice;
    }

    public Object timeInForce() {
        return timeInForce;
    }

    public Object outsideRth() {
        return outsideRth;
    }

    public Object displaySize() {
        return displaySize;
    }

    public Object trailingAmount() {
        return trailingAmount;
    }

    public Object trailingUnit() {
        return trailingUnit;
    }

    public Object trailingType() {
        return trailingType;
    }

    public Object relativeOffsetAmount() {
        return relativeOffsetAmount;
    }

    public Object relativeOffsetPercent() {
        return relativeOffsetPercent;
    }

    public Object allocationId() {
        return allocationId;
    }

    public Object allocationMethod() {
        return allocationMethod;
    }

    public Object allocationPercent() {
        return allocationPercent;
    }

    @Override
    public int describeContents() {
        // Zero marks that the parcel content holds no file descriptors.
        return 0;
    }

    /**
     * The values go as the parcel takes them, so each must be text, a number or a flag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Widens the char to an int; the parcel constructor narrows it back.
        dest.writeInt(side);
        dest.writeValue(size);
        dest.writeValue(cashSize);
        dest.writeValue(orderType);
        dest.writeValue(limitPrice);
        dest.writeValue(stopPrice);
        dest.writeValue(timeInForce);
        dest.writeValue(outsideRth);
        dest.writeValue(displaySize);
        dest.writeValue(trailingAmount);
        dest.writeValue(trailingUnit);
        dest.writeValue(trailingType);
        dest.writeValue(relativeOffsetAmount);
        dest.writeValue(relativeOffsetPercent);
        dest.writeValue(allocationId);
        dest.writeValue(allocationMethod);
        dest.writeValue(allocationPercent);
    }

    /**
     * Android finds the rebuild path through this public static CREATOR field; createFromParcel
     * goes through the private constructor so the read order stays in one place.
     */
    public static final Creator<OrderData> CREATOR = new Creator<OrderData>() {
        @Override
        public OrderData createFromParcel(Parcel in) {
            return new OrderData(in);
        }

        @Override
        public OrderData[] newArray(int size) {
            // The array comes back with every slot null, ready for the framework to fill.
            return new OrderData[size];
        }
    };
}
