/*
 * Screen listing scanner types, built on the scanners_list layout and driven by
 * ScannerTypeController, which receives this activity as its host along with the window's decor
 * view. When a scanner chosen from it returns RESULT_OK, the result is handed back to this
 * activity's caller and the screen closes.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.scanner.ActivityIntentHost;
import atws.shared.activity.scanner.ScannerTypeController;
import atws.shared.util.RequestCodes;

/**
 * Activity shows list of scanner types. Use this activity to choose one
 */
public class SelectScannerTypeActivity extends BaseActivity implements ActivityIntentHost {

    private ScannerTypeController m_logic;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.scanners_list);

        // The toolbar's navigation icon behaves like the back button.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_logic = new ScannerTypeController();
        // initialize needs the decor view, so it is called after setContentView has built the
        // layout.
        m_logic.initialize(this, getWindow().getDecorView());
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Only a successful SCANNER_REQUEST is passed on; other results leave this screen open.
        if (requestCode == RequestCodes.SCANNER_REQUEST && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }
}
