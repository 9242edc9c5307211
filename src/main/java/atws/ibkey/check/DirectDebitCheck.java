/*
 * Represents one check request as a selectable transaction item that can travel between Android
 * components in a Parcel. Two extra strings are merged from each CheckRequest through loadFields,
 * and the item counts as valid and as having details only once both are present. The Parcel layout
 * is fixed: seven request fields, then the status item, then a selected byte, and the private
 * Parcel constructor reads them back in that order.
 */
package atws.ibkey.check;

import android.os.Parcel;
import android.os.Parcelable;

import atws.directdebit.DirectDebitAccount;
import atws.directdebit.TransactionItem;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources;

public class DirectDebitCheck extends TransactionItem<AlvoVik.CheckRequest> implements Parcelable {
    private String reference;
    private String accountNumber;

    @Override
    public int getItemType() {
        // Item type 10 for a selected row, 9 otherwise.
        return isSelected() ? 10 : 9;
    }

    public String computeDateParts() {
        // Returns the accountNumber field, which loadFields fills from the request's
        // routingNumber.
        return accountNumber;
    }

    public String getReference() {
        return reference;
    }

    @Override
    protected String getTitle() {
        String res = AppResources.getString(StringIds.IBKEY_DIRECTDEBIT_CHECK_PREFIX);
        // A null checkNumber leaves only the prefix as the title.
        return getItem().checkNumber != null ? res + getItem().checkNumber : res;
    }

    public String getCheckCode() {return getItem().checkNumber;}

    /**
     * Details are in once both the routing and the account number were received.
     */
    public boolean hasDetails() {
        return accountNumber != null && reference != null;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && accountNumber != null && reference != null;
    }

    @Override
    public void update(AlvoVik.CheckRequest checkRequest) {
        super.update(checkRequest);
        loadFields(checkRequest);
    }

    public void loadFields(AlvoVik.CheckRequest checkRequest) {
        // Note the cross mapping: accountNumber takes routingNumber and reference takes the
        // request's accountNumber, each passed to coalesce with the current value first.
        accountNumber = coalesce(accountNumber, checkRequest.routingNumber);
        reference = coalesce(reference, checkRequest.accountNumber);
    }

    public static final Parcelable.Creator<DirectDebitCheck> CREATOR = new Parcelable.Creator<DirectDebitCheck>() {
        @Override
        public DirectDebitCheck createFromParcel(Parcel parcel) {
            return new DirectDebitCheck(parcel);
        }

        @Override
        public DirectDebitCheck[] newArray(int len) {
            return new DirectDebitCheck[len];
        }
    };

    public DirectDebitCheck(AlvoVik.CheckRequest checkRequest, DirectDebitAccount account) {
        super(checkRequest, account);
        loadFields(checkRequest);
    }

    /**
     * Write order must match readResult exactly, since the seven values map to CheckRequest
     * constructor arguments by position; the amount travels as a float.
     */
    private static void writeFields(DirectDebitCheck check, Parcel dest) {
        dest.writeLong(check.getId());
        dest.writeFloat(check.getAmount());
        dest.writeString(check.getDescription());
        dest.writeLong(check.getTimestamp());
        dest.writeString(check.computeDateParts());
        dest.writeString(check.getReference());
        dest.writeString(check.getCheckCode());
    }

    private static AlvoVik.CheckRequest readResult(Parcel in) {
        long secPartAmount = in.readLong();
        float amount = in.readFloat();
        String accountNumber = in.readString();
        long settlementDate = in.readLong();
        String accountName = in.readString();
        String memo = in.readString();
        String checkNum = in.readString();

        // The second constructor argument is null, so that value does not survive the round trip.
        return new AlvoVik.CheckRequest(secPartAmount, null, amount, accountNumber, settlementDate, accountName, memo, checkNum);
    }

    private DirectDebitCheck(Parcel in) {
        // readResult is static because it must run inside the super(...) call; request fields are
        // read before the status item, matching writeToParcel.
        super(readResult(in), TransactionItem.StatusItem.CREATOR.createFromParcel(in));
        setSelected(in.readByte() != 0);
        // Rebuilds reference and accountNumber from the restored request.
        loadFields(getItem());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        DirectDebitCheck.writeFields(this, dest);
        getStatus().writeToParcel(dest, flags);
        // Selection travels as one byte: 1 for selected, 0 for not.
        dest.writeByte((byte) (isSelected() ? 1 : 0));
    }

    @Override
    public int describeContents() {return 0;}
}
