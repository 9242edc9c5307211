package atws.shared.util;

import android.app.Dialog;
import android.widget.EditText;

/**
 * Checks the text entered in an entry (rename) dialog before the dialog takes it.
 */
public interface EntryValidator {
    /** Whether the text may be taken; a validator may act on it (save it) as it accepts it. */
    boolean validate(String text);

    /** The entry dialog and its editor. */
    class EntryDialogResult {
        private final Dialog m_dialog;
        private final EditText m_editText;

        public EntryDialogResult(Dialog dialog, EditText editText) {
            m_dialog = dialog;
            m_editText = editText;
        }

        public Dialog getDialog() {
            return m_dialog;
        }

        public EditText getEditText() {
            return m_editText;
        }
    }
}
