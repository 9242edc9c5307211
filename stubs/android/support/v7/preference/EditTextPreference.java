// Stand-in for android.support.v7.preference.EditTextPreference (com.android.support:preference-v7, not served by
// Maven Central), with the members that the project calls: a preference that keeps a text, edited in a dialog.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPreference extends Preference {

    private String m_text;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getText() {
        return m_text;
    }

    /**
     * Sets and stores the text.
     */
    public void setText(String text) {
        m_text = text;
        persistString(text);
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setText(restorePersistedValue ? getPersistedString(m_text) : (String) defaultValue);
    }

    /**
     * Opens the dialog to edit the text; OK stores it if the change listener accepts it.
     */
    @Override
    protected void onClick() {
        final EditText editText = new EditText(getContext());
        editText.setText(m_text);
        editText.setSingleLine(true);
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = editText.getText().toString();
                        if (callChangeListener(value)) {
                            setText(value);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
