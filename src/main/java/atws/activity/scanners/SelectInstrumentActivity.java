/*
 * Lets the user pick an instrument for a scanner, using a ScannerSelectController on the
 * scanners_list layout, with the toolbar navigation view acting as back. When a SELECT_INSTRUMENT
 * request returns OK, its data becomes this activity's result and the screen closes, which passes
 * the pick back to the caller.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.scanner.ScannerSelectController;
import atws.shared.activity.scanner.ActivityHost;
import atws.shared.util.RequestCodes;

public class SelectInstrumentActivity extends BaseActivity implements ActivityHost {

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean showNavMenu()    {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView( R.layout.scanners_list );
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The controller is not kept in a field. It is set up against the decor view after the
        // layout is installed.
        ScannerSelectController model = new ScannerSelectController();
        model.initialize(this, getWindow().getDecorView());
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Other request codes, and results that are not OK, leave the screen open with no result
        // set.
        if( resultCode == Activity.RESULT_OK && requestCode == RequestCodes.SELECT_INSTRUMENT ) {
            setResult( Activity.RESULT_OK, data );
            finish();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
