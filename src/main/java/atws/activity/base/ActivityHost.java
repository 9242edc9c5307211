package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import atws.shared.activity.base.BaseSubscription;

/**
 * THis interface should be implemented either by Activities or by Fragments to create the same logic execute inside
 * Activities and inside Fragments.
 *
 */
public interface ActivityHost<T extends Activity> {

    /**
     * Returns the fragment when the host is a fragment.
     */
    Fragment getFragment();

    /**
     * Get activity, either by calling {@link Fragment#getActivity()} or {@link Activity}
     */
    T getActivity();

    /**
     * Get subscription implementation
     */
    BaseSubscription<?> getSubscription();

    /**
     * Get View for a particular id, either by calling {@link Fragment#getView()} or {@link Activity}
     */
    View findViewById(int id);

    /**
     * Called when a started flow returns a cancelled result.
     */
    void onResultCancel();

    /**
     * Hooks that mirror the Activity dialog callbacks, so the same logic works for fragments too.
     */
    boolean onPrepareDialog(int id, Dialog dialog, Bundle args);

    Dialog onCreateDialog(int id, Bundle args);
}
