/*
 * Holds a named group of alert conditions plus its title, id and enabled and read-only flags, so
 * it can be passed between Android components as a Parcelable. writeToParcel writes the fields in
 * a fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that same order. Fields are final and set once, but the conditions list is handed out directly,
 * so its contents are shared with whoever holds it.
 */
package atws.shared.activity.alert;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ConditionGroup implements Parcelable {

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel;
     * newArray only sizes an empty array.
     */
    public static final Parcelable.Creator<atws.shared.activity.alert.ConditionGroup> CREATOR =
            new Parcelable.Creator<ConditionGroup>() {
                @Override
                public ConditionGroup createFromParcel(Parcel in) {
                    return new ConditionGroup(in);
                }

                @Override
                public ConditionGroup[] newArray(int i) {
                    return new ConditionGroup[i];
                }
            };
    final String name;
    final String title;
    final ArrayList<ConditionParcel> conditions;
    final boolean enabled;
    final String groupId;
    final boolean readOnly;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are visible through this
     * group.
     */
    public ArrayList<ConditionParcel> getConditions() {
        return conditions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public ConditionGroup(String name, String title, ArrayList<ConditionParcel> conditions, boolean enabled, String groupId, boolean readOnly) {
        this.name = name;
        this.title = title;
        this.conditions = conditions;
        this.enabled = enabled;
        this.groupId = groupId;
        this.readOnly = readOnly;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(title);
        parcel.writeTypedList(conditions);
        parcel.writeInt(enabled ? 1 : 0);
        parcel.writeString(groupId);
        parcel.writeInt(readOnly ? 1 : 0);
    }

    private ConditionGroup(Parcel in) {
        name = in.readString();
        title = in.readString();
        conditions = new ArrayList<>();
        // The list is filled in place using ConditionParcel's CREATOR, so each element is rebuilt
        // as a ConditionParcel.
        in.readTypedList(conditions, ConditionParcel.CREATOR);
        // Any non-zero int reads back as true, which matches the 1 written for true.
        enabled = in.readInt() != 0;
        groupId = in.readString();
        readOnly = in.readInt() != 0;
    }

}
