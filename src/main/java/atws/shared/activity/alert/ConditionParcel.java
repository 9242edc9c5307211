/*
 * Carries an AlertInfo.Condition through Intent extras as a Parcelable. It writes seven fields in
 * a fixed order, and CREATOR reads them back in that same order.
 */
package atws.shared.activity.alert;

import android.os.Parcel;
import android.os.Parcelable;

import alerts2.AlertInfo;

public class ConditionParcel implements Parcelable {

    public static final Parcelable.Creator<ConditionParcel> CREATOR = new Parcelable.Creator<ConditionParcel>() {
        public ConditionParcel createFromParcel(Parcel in) {
            return new ConditionParcel(in);
        }

        public ConditionParcel[] newArray(int size) {
            return new ConditionParcel[size];
        }
    };


    private final AlertInfo.Condition condition;

    public AlertInfo.Condition getCondition() {
        return condition;
    }

    /**
     * Field order here must match writeToParcel exactly, or every later field is read into the
     * wrong setter.
     */
    private ConditionParcel(Parcel in) {
        condition = new AlertInfo.Condition();
        condition.setCategory(in.readInt());
        condition.setSymbol(in.readString());
        condition.setExchange(in.readString());
        condition.setOperator(in.readString());
        condition.setPeriod(in.readInt());
        condition.setValue(in.readString());
        condition.setLogicBind(in.readString());
    }

    /**
     * Wraps the given condition as is.
     */
    public ConditionParcel(AlertInfo.Condition a) {
        condition = a;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(condition.getCategory());
        dest.writeString(condition.getSymbol());
        dest.writeString(condition.getExchange());
        dest.writeString(condition.getOperator());
        // A null period is written as -1 because writeInt needs a primitive, so reading it back
        // gives -1, not null.
        dest.writeInt(condition.getPeriod() != null ? condition.getPeriod() : -1);
        dest.writeString(condition.getValue());
        dest.writeString(condition.getLogicBind());
    }
}
