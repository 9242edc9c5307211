/*
 * Hosts the chain settings fragment and passes the launching intent's extras to it as arguments.
 * Both the toolbar navigation button and the system back key go to the fragment's saveAndExit, so
 * leaving the screen always passes through the settings logic that validates the settings and
 * finishes the activity.
 */
package atws.activity.combo.chainsettings;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseSingleFragmentActivity;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;

public class ChainSettingsActivity extends BaseSingleFragmentActivity {
    public static final int REQUEST_CHAIN_SETTINGS = 666;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(AppResources.getString(R.string.SETTINGS));
        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the navigation button and the back key share one
                // exit path.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is deliberately not called; ChainSettingsLogic.saveAndExit calls
        // finish itself, so calling the default handling as well would finish the activity a
        // second time.
        ChainSettingsFragment fragment = (ChainSettingsFragment) fragment();
        fragment.saveAndExit();
    }

    @Override
    protected ChainSettingsFragment createFragment() {
        ChainSettingsFragment fragment = new ChainSettingsFragment();
        // The extras carry the CONIDEX and DEFAULT_SECTION strings that the fragment reads when it
        // creates its view.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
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
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
