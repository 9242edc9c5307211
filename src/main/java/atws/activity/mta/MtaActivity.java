/*
 * Runs the alert-editing screen. It shows the mta layout, gets or creates one MtaSubscription, and
 * builds an MtaPresenter over it. Lifecycle events, dialogs, key presses, activity results and
 * alert callbacks are passed to that presenter. The presenter's onProceed moves to nav menu
 * destination 4 through ActivityNavMenuHandler. Navigation away, including the search button, goes
 * through navigateAway, so the presenter's validateAlert decides whether the pending action runs
 * at once.
 */
package atws.activity.mta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import alerts2.AlertInfo;
import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseActivity;
import atws.activity.menu.ActivityNavMenuHandler;
import atws.activity.menu.NavigateAwayListener;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.mta.MtaPresenter;
import atws.shared.activity.mta.MtaView;

public class MtaActivity extends BaseActivity<MtaSubscription> implements ActivityMarker,
        NavigateAwayListener, ContentHost, MtaView {

    private MtaSubscription m_subscription;
    private MtaPresenter m_logic;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.mtaKey;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.mta);

        // Called for its side effect: it fills m_subscription before that field is handed to the
        // presenter below.
        getSubscription();
        m_logic = new MtaPresenter(this, m_subscription) {
            @Override
            protected void onProceed() {
                ActivityNavMenuHandler.navigateTo(4, MtaActivity.this, navigationDrawer());
            }
        };
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        m_logic.onResume();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        m_logic.onSaveInstanceState(outState);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        m_logic.onPause();
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new MtaSubscription(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    public atws.shared.activity.mta.MtaSubscription subscription() {
        // The cast works for the instances built here because the local MtaSubscription implements
        // the shared MtaSubscription interface.
        return (atws.shared.activity.mta.MtaSubscription) getSubscription();
    }

    @Override
    public void updateFromAlertInfo(AlertInfo alertInfo) {
        m_logic.setAlert(alertInfo);
    }

    @Override
    public void addContract() {
        m_logic.selectContract();
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        m_logic.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The presenter gets the first chance at every dialog id; a null result means the id is
        // not one of its own, and the base class handles it.
        Dialog dialog = m_logic.onCreateDialog(id);
        if (dialog != null) {
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result means the presenter consumed the key, so the default handling, including
        // the normal back action, is skipped.
        boolean res = m_logic.onBackKey(keyCode);
        if (res) {
            return res;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void navigateAway(Runnable r) {
        // The action runs here only when validateAlert returns true; otherwise r has already been
        // handed to the presenter along with the validation request.
        if (m_logic.validateAlert(false, r)) {
            r.run();
        }
    }

    @Override
    public void alertSubmited() {
        m_logic.onStart();
    }

    @Override
    protected void onPause() {
        m_logic.onStop();
        super.onPause();
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        // Search opens QueryContractActivity only through navigateAway, so the same alert
        // validation also guards this exit.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateAway(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(MtaActivity.this, QueryContractActivity.class);
                        startActivity(i);
                    }
                });
            }
        };
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }
}
