/*
 * Replaces Activity's managed-dialog calls for each activity under Robolectric. showDialog builds
 * a dialog once per id through the activity's two-argument onCreateDialog, creates it and caches
 * it, then prepares and shows it on every call. dismissDialog and removeDialog act only on ids
 * cached by earlier showDialog calls, and removeDialog drops the entry so the next showDialog
 * builds anew.
 */
package atws.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: as on a device, Activity.showDialog(id) builds the dialog through the app's
 * onCreateDialog(int, Bundle) (Robolectric's own calls only the one-argument form), creates it, prepares and shows it.
 */
@Implements(Activity.class)
public class ShadowDialogs extends ShadowActivity {

    @RealObject
    private Activity m_activity;
    /**
     * Dialogs by id; an entry lives until removeDialog, so repeated showDialog calls reuse one
     * instance.
     */
    private final Map<Integer, Dialog> m_dialogs = new HashMap<>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = m_dialogs.get(id);
        if (dialog == null) {
            // onCreateDialog is protected, so it is reached by reflection; the app's override is
            // what runs.
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, m_activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            // On null nothing is cached, so a later call with this id tries again.
            if (dialog == null) {
                return false;
            }
            // as a device's showDialog does: the dialog's own onCreate runs before onPrepareDialog
            dialog.create();
            m_dialogs.put(id, dialog);
        }
        // Prepare runs on every show, cached or new, so each call's args reach the dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, m_activity, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        Dialog dialog = m_dialogs.get(id);
        if (dialog == null) {
            // Unlike removeDialog, which ignores an unknown id, this throws.
            throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
        }
        dialog.dismiss();
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = m_dialogs.remove(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
