/*
 * An account is built either from the server's AccountInfo2 or from a Parcel. Both paths hand this
 * account to each of its requests and checks as their parent. writeToParcel and the Parcel
 * constructor handle the fields in the same order. In the list this is a row of type 0 that
 * reports no children, and its requests and checks are reached through getRequests and getExtras.
 */
package atws.directdebit;

import AlvoVik.AccountInfo2;

import android.os.Parcel;
import android.os.Parcelable;

import atws.ibkey.check.DirectDebitCheck;

import java.util.Collections;
import java.util.List;

/**
 * An account of the user with its direct debit requests and its deposited checks; it is the group
 * row over them in the list.
 */
public class DirectDebitAccount implements DirectDebitListItem, Parcelable {

    private final String accountId;
    private final String name;
    private final boolean active;
    private DirectDebitRequest[] requests;
    private DirectDebitCheck[] extras;

    public DirectDebitAccount(AccountInfo2 info) {
        accountId = info.accountId;
        name = info.name;
        active = info.active;
        // A missing array from the server becomes an empty one, so the loop below, the getters and
        // writeToParcel see zero items rather than null.
        requests = new DirectDebitRequest[info.requests != null ? info.requests.length : 0];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = new DirectDebitRequest(info.requests[i], this);
        }
        extras = new DirectDebitCheck[info.checks != null ? info.checks.length : 0];
        for (int i = 0; i < extras.length; i++) {
            extras[i] = new DirectDebitCheck(info.checks[i], this);
        }
    }

    private DirectDebitAccount(Parcel in) {
        // Fields are read in the order writeToParcel writes them: id, name, active byte, requests,
        // checks. Changing one side alone shifts every later field.
        accountId = in.readString();
        name = in.readString();
        active = in.readByte() != 0;
        requests = in.createTypedArray(DirectDebitRequest.CREATOR);
        extras = in.createTypedArray(DirectDebitCheck.CREATOR);
        // Unparcelled children are linked back to this account through setParent, just as the
        // other constructor passes this account to each child it creates.
        for (DirectDebitRequest request : requests) {
            request.setParent(this);
        }
        for (DirectDebitCheck check : extras) {
            check.setParent(this);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * The account's name, or its id when the server sent no name.
     */
    public String getDisplayName() {
        return name != null ? name : accountId;
    }

    /**
     * Whether the account is enrolled into direct debit.
     */
    public boolean isActive() {
        return active;
    }

    public DirectDebitRequest[] getRequests() {
        return requests;
    }

    public DirectDebitCheck[] getExtras() {
        return extras;
    }

    @Override
    public List getChildren() {
        // The list gets an empty list and a count of 0 from this row, so the requests and checks
        // are not exposed here as children.
        return Collections.emptyList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getItemType() {
        // Type 0 sets this row apart from the empty-account row, whose type is 7.
        return 0;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public static final Parcelable.Creator<DirectDebitAccount> CREATOR = new Parcelable.Creator<DirectDebitAccount>() {
        @Override
        public DirectDebitAccount createFromParcel(Parcel parcel) {
            return new DirectDebitAccount(parcel);
        }

        @Override
        public DirectDebitAccount[] newArray(int len) {
            return new DirectDebitAccount[len];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
        dest.writeString(name);
        // The boolean is written as a single byte, 1 or 0, which the Parcel constructor reads back
        // with a test against 0.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeTypedArray(requests, flags);
        dest.writeTypedArray(extras, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
