/*
 * Hosts an OptionExerciseFragment and passes the intent extras to it as arguments. It uses a
 * back-style title bar, is not a navigation root, and closes itself when the navigation menu
 * button is clicked.
 */
package atws.activity.exercise;

import android.os.Bundle;
import android.view.View;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.R;

public class OptionExerciseActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> {

    @Override
    protected void onCreateGuarded(Bundle savedState) {
        super.onCreateGuarded(savedState);
    }

    @Override
    public void onNavMenuClick(View v) {
        finish();
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment fragment = new OptionExerciseFragment<>();
        // The extras carry the "atws.activity.conidExchange" value that the fragment reads when it
        // sets up its subscription.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

}
