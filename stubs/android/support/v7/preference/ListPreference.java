// Stand-in for android.support.v7.preference.ListPreference (com.android.support:preference-v7, not served by Maven
// Central), with the members that the project calls: a preference that keeps one of its entry values, chosen in a
// dialog that lists the entries.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    private CharSequence[] m_entries;
    private CharSequence[] m_entryValues;
    private String m_value;
    private boolean m_valueSet;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onReadAttributes(TypedArray a) {
        m_entries = a.getTextArray(index(android.R.attr.entries));
        m_entryValues = a.getTextArray(index(android.R.attr.entryValues));
    }

    /**
     * The texts shown in the list.
     */
    public void setEntries(CharSequence[] entries) {
        m_entries = entries;
    }

    /**
     * The values stored for the entries, one for each.
     */
    public void setEntryValues(CharSequence[] entryValues) {
        m_entryValues = entryValues;
    }

    /**
     * Sets and stores the value.
     */
    public void setValue(String value) {
        boolean changed = !TextUtils.equals(m_value, value);
        if (changed || !m_valueSet) {
            m_value = value;
            m_valueSet = true;
            persistString(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    public void setValueIndex(int index) {
        if (m_entryValues != null) {
            setValue(m_entryValues[index].toString());
        }
    }

    private int findIndexOfValue(String value) {
        if (value != null && m_entryValues != null) {
            for (int i = m_entryValues.length - 1; i >= 0; i--) {
                if (m_entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedString(m_value) : (String) defaultValue);
    }

    /**
     * Opens the list of entries; choosing one stores its value if the change listener accepts it.
     */
    @Override
    protected void onClick() {
        if (m_entries == null || m_entryValues == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(m_entries, findIndexOfValue(m_value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = m_entryValues[which].toString();
                        if (callChangeListener(value)) {
                            setValue(value);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
