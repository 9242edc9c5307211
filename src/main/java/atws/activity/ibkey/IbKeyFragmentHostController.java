/*
 * Base for IbKey controllers that own a single fragment in a given container. On a fresh start (no
 * saved state) the constructor builds the fragment with createFragment, hands it the controller's
 * arguments if any, and adds it under a fixed tag. After a restore it instead looks the existing
 * fragment up by that same tag. Subclasses get onFragmentCreated once a fragment is in hand.
 */
package atws.activity.ibkey;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ib.ibkey.model.IbKeyModel;

public abstract class IbKeyFragmentHostController<M extends IbKeyModel, T extends Fragment> extends IbKeyFragmentController<M> {

    private T fragment;

    protected IbKeyFragmentHostController(Bundle state, IbKeyActivity activity, int containerId) {
        this(state, activity, containerId, null);
    }

    protected IbKeyFragmentHostController(Bundle state, IbKeyActivity activity, int containerId, Bundle args) {
        super(state, activity, containerId, args);
        if (state == null) {
            // create and add fragment
            fragment = createFragment();
            if (getArguments() != null) {
                fragment.setArguments(getArguments());
            }
            getFragmentManager()
                    .beginTransaction()
                    .add(containerId, fragment, "FragmentTag")
                    .commit();
        } else {
            fragment = (T) getFragmentManager().findFragmentByTag("FragmentTag");
        }
        // On restore the tag lookup can return null, and then the hook is skipped and getFragment
        // returns null.
        if (fragment != null) {
            onFragmentCreated(fragment, state);
        }
    }

    public T getFragment() {
        return fragment;
    }

    protected abstract T createFragment();

    protected void onFragmentCreated(T fragment, Bundle state) {
    }
}
