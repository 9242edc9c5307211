package atws.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import atws.shared.activity.base.BaseSubscription;

/**
 * Base of the activities that host their content in fragments.
 */
public abstract class BaseFragmentActivity<T extends BaseSubscription<?>> extends TradeLaunchpadActivity<T> {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Copies the intent extra of the given key, when the intent has it, into the fragment's
     * arguments.
     */
    protected void passIntentExtraToFragmentArguments(String key, Fragment fragment) {
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey(key)) {
            return;
        }
        Bundle value = new Bundle(extras);
        value.keySet().retainAll(java.util.Collections.singleton(key));
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        args.putAll(value);
    }
}
