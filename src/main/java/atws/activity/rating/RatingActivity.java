/*
 * Hosts a RatingFragment as its single fragment on a themed screen that has a back-style title bar
 * and the navigation menu enabled.
 */
package atws.activity.rating;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

public class RatingActivity extends BaseSingleFragmentActivity {

    @Override
    protected ActivityHost createFragment() {
        return new RatingFragment();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // A tap on the toolbar's navigation view goes to onBackPressed, so it works like the
        // system back key.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
