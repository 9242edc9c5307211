/*
 * Keeps one label and one FilterOption per notice in two parallel lists, filled in step by
 * addEntry. getAvailabilityText joins them into the dialog text, and commit persists each option
 * only when the user opts out of further warnings. writeToParcel and the parcel constructor carry
 * both lists across re-creation. createDataAvailabilityDialog routes the buttons to the listener:
 * OK passes true, Close passes false, and a cancel only clears the listener's storage.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;

import alerts.FilterOption;

import atws.shared.R;
import atws.shared.persistent.AppPersistentStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * The market data availability notices collected for one dialog: the contract and its option
 * (key = exchange suffix, value = availability code). Kept over activity re-creation as a parcel.
 */
public class DataAvailability implements Parcelable {

    /**
     * Index i of both lists is the same notice; every method that changes them changes both
     * together, so their sizes stay equal.
     */
    private final List<String> m_labels = new ArrayList<String>();
    private final List<FilterOption> m_options = new ArrayList<FilterOption>();

    public DataAvailability() {
    }

    private DataAvailability(Parcel in) {
        // Reads the count, then label, key and value for each entry, the exact order writeToParcel
        // writes them; a change to one side must be made on the other.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            m_labels.add(in.readString());
            String key = in.readString();
            String value = in.readString();
            m_options.add(new FilterOption(key, value));
        }
    }

    public void addEntry(String label, FilterOption option) {
        m_labels.add(label);
        m_options.add(option);
    }

    public CharSequence getAvailabilityText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m_labels.size(); i++) {
            // The newline goes between entries only, so with no entries the text is empty. With
            // label X, value V and key K, one entry reads "X: V K" with no trailing break.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            FilterOption option = m_options.get(i);
            sb.append(m_labels.get(i)).append(": ").append(option.getValue()).append(' ').append(option.getKey());
        }
        return sb.toString();
    }

    /**
     * Stores the collected entries as accepted when the user asked not to be warned again.
     */
    public void commit(boolean dontWarnNextTime) {
        // When false nothing is stored, so the same notices can be shown again; each stored call
        // gets the option's value, then its key, then true.
        if (dontWarnNextTime) {
            for (FilterOption option : m_options) {
                AppPersistentStorage.getInstance().setDataAvailability(option.getValue(), option.getKey(), true);
            }
        }
    }

    public void clear() {
        m_labels.clear();
        m_options.clear();
    }

    public static AlertDialog createDataAvailabilityDialog(Context context, final DataAvailabilityListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.MD_AVAILABILITY)
                .setMessage(listener.getMdDialogMessage())
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataAvailabilitySelected(true);
                    }
                })
                .setNegativeButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDataAvailabilitySelected(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling neither accepts nor declines, so onDataAvailabilitySelected
                        // is not called; only the listener's storage is cleared.
                        listener.clearStorage();
                    }
                })
                .create();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The size goes first so the parcel constructor knows how many label, key and value
        // triplets follow.
        dest.writeInt(m_labels.size());
        for (int i = 0; i < m_labels.size(); i++) {
            dest.writeString(m_labels.get(i));
            dest.writeString(m_options.get(i).getKey());
            dest.writeString(m_options.get(i).getValue());
        }
    }

    public static final Creator<DataAvailability> CREATOR = new Creator<DataAvailability>() {
        @Override
        public DataAvailability createFromParcel(Parcel in) {
            return new DataAvailability(in);
        }

        @Override
        public DataAvailability[] newArray(int size) {
            return new DataAvailability[size];
        }
    };
}
