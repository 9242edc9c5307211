/*
 * Hosts a FilterResultFragment in a single-fragment activity with a back-arrow title bar and
 * theming.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;

public class FilterResultActivity extends BaseSingleFragmentActivity {

    @Override
    protected ActivityHost createFragment() {
        return new FilterResultFragment();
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
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The base creation runs first, so the toolbar exists before its navigation view gets a
        // click listener that acts as back.
        super.onCreateGuarded(savedInstanceState);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
