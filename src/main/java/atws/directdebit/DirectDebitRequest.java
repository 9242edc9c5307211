package atws.directdebit;

import AlvoVik.RequestInfo;
import AlvoVik.RequestInfo.RequestState.RequestStatus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A direct debit request of an account, with the requests that the server sent along with it.
 */
public class DirectDebitRequest extends TransactionItem<RequestInfo> implements Parcelable {

    private DirectDebitRequest[] related;

    public DirectDebitRequest(RequestInfo request, DirectDebitAccount parent) {
        super(request, parent);
        related = createRelated(request, parent);
    }

    private DirectDebitRequest(Parcel in) {
        super(readItem(in), TransactionItem.StatusItem.CREATOR.createFromParcel(in));
        setSelected(in.readByte() != 0);
        related = in.createTypedArray(CREATOR);
    }

    /**
     * The request as written, with the amount, currency and date that its updates merged (writeToParcel).
     */
    private static RequestInfo readItem(Parcel in) {
        RequestInfo item = (RequestInfo) in.readSerializable();
        float amount = in.readFloat();
        item.amount = Float.isNaN(amount) ? null : amount;
        item.currency = in.readString();
        item.requestDate = in.readLong();
        return item;
    }

    private static DirectDebitRequest[] createRelated(RequestInfo request, DirectDebitAccount parent) {
        final RequestInfo[] infos = request.related;
        final DirectDebitRequest[] requests = new DirectDebitRequest[infos != null ? infos.length : 0];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = new DirectDebitRequest(infos[i], parent);
        }
        return requests;
    }

    /**
     * Requests that come with this one; they are authorized or denied together with it.
     */
    public DirectDebitRequest[] getRelated() {
        return related;
    }

    /**
     * Only a pending request can still be authorized.
     */
    public boolean isEditable() {
        return getStatusCode() == RequestStatus.PENDING;
    }

    /**
     * A request can be denied until it is processed.
     */
    public boolean isCancelable() {
        return getStatusCode() == RequestStatus.PENDING || getStatusCode() == RequestStatus.AFFIRMED;
    }

    /**
     * Until when the request can still be changed, in epoch milliseconds.
     */
    public long computeDateParts() {
        return getItem().dueDate;
    }

    @Override
    protected String getTitle() {
        return getItem().bankName;
    }

    @Override
    public int getItemType() {
        if (isUpdating()) {
            return 4;
        }
        if (isEditable() || isCancelable()) {
            return 3;
        }
        return getChildCount() > 0 ? 2 : 1;
    }

    /**
     * Orders against a check of the same account by request date; the newer comes first, the
     * request on a tie.
     */
    public int compareToCheck(TransactionItem check) {
        return compareByTimestamp(check);
    }

    /**
     * Takes the data of the request as the server sent it again.
     */
    public void updateFrom(RequestInfo request) {
        update(request);
        related = createRelated(request, getParent());
        setUpdating(false);
    }

    public static final Parcelable.Creator<DirectDebitRequest> CREATOR = new Parcelable.Creator<DirectDebitRequest>() {
        @Override
        public DirectDebitRequest createFromParcel(Parcel parcel) {
            return new DirectDebitRequest(parcel);
        }

        @Override
        public DirectDebitRequest[] newArray(int len) {
            return new DirectDebitRequest[len];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(getItem());
        dest.writeFloat(getAmount());
        dest.writeString(getDescription());
        dest.writeLong(getTimestamp());
        getStatus().writeToParcel(dest, flags);
        dest.writeByte((byte) (isSelected() ? 1 : 0));
        dest.writeTypedArray(related, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
