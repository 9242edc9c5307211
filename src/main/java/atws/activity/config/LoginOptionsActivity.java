/*
 * Shows the login options screen, picking the demo layout when demo mode is active and the
 * production layout otherwise, and makes the toolbar's navigation button act as Back.
 */
package atws.activity.config;

import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.app.DeviceInfo;
import atws.shared.ui.TwsToolbar;

public class LoginOptionsActivity extends BaseConfigurationActivity {

    @Override
    protected void setupConfigContentView() {
        if (DeviceInfo.isDemoActive()) {
            setContentView(R.layout.login_options_appcompat);
        } else {
            setContentView(R.layout.login_options_prod_appcompat);
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The toolbar is looked up by R.id.twsToolbar0, which both layouts chosen above must
        // contain.
        TwsToolbar twsToolbar = (TwsToolbar) findViewById(R.id.twsToolbar0);
        twsToolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        twsToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }
}
