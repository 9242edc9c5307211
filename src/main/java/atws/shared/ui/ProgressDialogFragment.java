/*
 * Shows a wait dialog with a spinner that cannot be dismissed, unless init sets cancelability and
 * a cancel listener before the fragment is created.
 */
package atws.shared.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import atws.shared.R;
import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.localization.AppResources;

/**
 * Fragment dialog with configured progress
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    private DialogInterface.OnCancelListener m_cancelCallback;
    private boolean m_initialized;

    @Override
    protected boolean allowedToShow() {
        return super.allowedToShow();
    }

    /**
     * Resets to non-cancelable with no cancel callback on creation, unless init was called
     * before creation.
     */
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (!m_initialized) {
            setCancelable(false);
            m_cancelCallback = null;
        }

    }

    /**
     * Must run before onCreateGuarded to take effect; an instance the system recreates starts with
     * m_initialized false, so it falls back to the non-cancelable default.
     */
    public void init(boolean cancelable, DialogInterface.OnCancelListener cancelCallback) {
        setCancelable(cancelable);
        m_cancelCallback = cancelCallback;
        m_initialized = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle instance) {
        // Returns null when no activity is attached; otherwise a SafeProgressDialog with the
        // localized wait text, wired to the stored cancel listener, which may be null.
        ProgressDialog dialog = null;
        if (getActivity() != null) {
            dialog = new SafeProgressDialog(getActivity());
            dialog.setMessage(AppResources.getString(AppResources.StringIds.WAIT));
            dialog.setOnCancelListener(m_cancelCallback);
            dialog.setIndeterminate(true);
        }
        return dialog;
    }

    @Override
    protected String logPrefix() {
        return "Progress Dialog";
    }
}
