/*
 * Guards a dialog fragment's lifecycle callbacks behind allowedToShow(), which by default is
 * UiUtils.canShowDialogs(). The final onCreate, onCreateView, onViewCreated and onActivityResult
 * forward to the matching protected *Guarded hook only when that check passes. onCreateView and
 * onViewCreated also require that the activity is not destroyed. When a check fails, the callback
 * logs and does nothing, or returns a blank view. Subclasses override the Guarded hooks and must
 * supply logPrefix() for the log messages. onAttach dismisses the fragment as soon as showing is
 * not allowed.
 */
package atws.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.shared.util.UiUtils;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * True only while onActivityResult is running; a nested call that arrives during that time is
     * logged at debug level and returns without doing anything.
     */
    private boolean m_onActivityResultEntered;

    /**
     * Delegates to {@link #onCreateGuarded} only when the app is allowed to show dialogs.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Any Throwable, including one from super.onCreate, is logged here and not rethrown.
        try {
            super.onCreate(savedInstanceState);
            if (allowedToShow()) {
                onCreateGuarded(savedInstanceState);
            } else {
                Log.w("aTws", logPrefix() + ":not allowed to create " + this);
            }
        } catch (Throwable t) {
            Log.e("aTws", logPrefix() + ":error in onCreate() on " + this + " : " + t, t);
        }
    }

    /**
     * Delegates to {@link #onCreateViewGuarded} only when the app is allowed to show dialogs
     * and the activity is not destroyed.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View res = null;
        try {
            boolean isDestroyed = getActivity().isDestroyed();

            boolean allowToShowDialog = allowedToShow();
            if (allowToShowDialog && !isDestroyed) {
                res = onCreateViewGuarded(inflater, container, savedInstanceState);
            } else {
                Log.w("aTws", logPrefix() + ":not allowed to onCreateView " +
                        this + "; allowedToShow=" + allowToShowDialog +
                        "; activityDestroyed=" + isDestroyed + "; Returning empty view!");
                // A plain empty View is returned instead of the subclass view, so the screen shows
                // nothing and onCreateViewGuarded is not called.
                res = new View(getActivity());
            }
        } catch (Throwable t) {
            // When an exception is caught here, res is still null, so onCreateView returns null.
            AppLog.logError("Error in onCreateView() on " + this + " : " + t, t);
        }
        return res;
    }

    /**
     * Delegates to {@link #onViewCreatedGuarded} only when the app is allowed to show dialogs
     * and the activity is not destroyed.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean isDestroyed = getActivity().isDestroyed();
        boolean allowToShowDialog = allowedToShow();
        if (allowToShowDialog && !isDestroyed) {
            onViewCreatedGuarded(view, savedInstanceState);

        } else {
            Log.w("aTws", logPrefix() + String.format(":not allowed to create allowedToShow=%s, activityDestroyed=%s", allowToShowDialog, isDestroyed));
        }
    }

    /**
     * @see #onCreate
     */
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * @see #onCreateView
     */
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses that don't override this contribute no view.
        return null;
    }

    /**
     * @see #onViewCreated
     */
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {

    }

    /**
     * Allowed to call a dialog.
     */
    protected boolean allowedToShow() {
        return UiUtils.canShowDialogs();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rejects a nested call while an earlier call is still inside this method.
        if (m_onActivityResultEntered) {
            AppLog.debug(logPrefix() + ":invalid onActivityResult() call - children of BaseDialogFragment should override onActivityResultGuarded() only");
            return;
        }
        m_onActivityResultEntered = true;

        if (allowedToShow()) {
            onActivityResultGuarded(requestCode, resultCode, data);

        } else {
            Log.e("aTws", logPrefix() + String.format(":ignored [requestCode=%s, resultCode=%s, data=%s] since app didn't start yet",
                    requestCode, resultCode, data));
        }
        // The superclass is called in both branches, and only after the subclass hook has run.
        super.onActivityResult(requestCode, resultCode, data);

        m_onActivityResultEntered = false;
    }

    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Prefix to be used in logs.
     */
    protected abstract String logPrefix();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked on every attach; because the Guarded hooks test the same condition, a dismissed
        // fragment also skips their work.
        if (!allowedToShow()) {
            Log.e("aTws", logPrefix() + String.format(":dismissing %s since app didn't start yet", this));
            dismiss();
        }
    }
}
