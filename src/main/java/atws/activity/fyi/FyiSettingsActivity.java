/*
 * Hosts the FYI settings screen and delegates display and navigation to FyiSettingsController.
 * Creation and resume both finish the activity and start full authentication when accounts are
 * pending, so the controller is built and resumed only when no accounts are pending. Configuration
 * updates and push availability changes are forwarded to the controller. The back key, the back
 * button and the toolbar navigation view all route through its goBack. Dialog 157 is a privacy
 * warning whose confirm action starts AssoAuthenticator with the SSO action passed in its
 * arguments.
 */
package atws.activity.fyi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.connection.Providers;
import atws.shared.fyi.SettingsSubscriptionLogic;
import atws.shared.fyi.FyiScreen;
import atws.shared.fyi.FyiSettingsCallback;
import atws.shared.fyi.FyiSettingsController;
import atws.shared.fyi.SsoActionResolver;
import atws.shared.gcm.GcmAvailability;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.util.UiUtils;

public class FyiSettingsActivity extends BaseActivity<FyiSettingsSubscription> implements FyiScreen {

    private FyiSettingsSubscription m_subscription;
    private FyiSettingsController m_fyiLogic;
    /**
     * Survives recreation under the key "show reason" and is read and set by the controller
     * through the two showGcmUnavailabilityReason methods.
     */
    private boolean m_showGcmUnavailabilityReason = false;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.fyiSettingsKey;
    }

    @Override
    public FyiSettingsCallback fyiSubscription() {
        return m_subscription;
    }

    @Override
    public boolean showGcmUnavailabilityReason() {
        return m_showGcmUnavailabilityReason;
    }

    @Override
    public void showGcmUnavailabilityReason(boolean showUnavailabilityReason) {
        m_showGcmUnavailabilityReason = showUnavailabilityReason;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        AppLog.info( "FyiSettingsActivity.onCreateGuarded()");
        // Returning early means no layout or controller is created; onResumeGuarded repeats the
        // check and returns before touching m_fyiLogic.
        if (Providers.getAppFacade().hasPendingAccounts()) {
            finish();
            startFullAuthIfNeeded();
            return;
        }
        setContentView(R.layout.fyi_settings);
        // Ensures m_subscription is set before the controller is constructed.
        getSubscription();
        // restore whether the GCM unavailability reason should be shown
        m_showGcmUnavailabilityReason = savedInstanceState != null && savedInstanceState.getBoolean("show reason", false);
        // The controller receives the saved state, matching the saveState call in
        // onSaveInstanceStateGuarded.
        m_fyiLogic = new FyiSettingsController(this, savedInstanceState);

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_fyiLogic.goBack();
            }
        });
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        // An existing subscription under the settings key is reused; a new one is created only
        // when none is found.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new FyiSettingsSubscription(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    protected void onResumeGuarded() {
        AppLog.info( "FyiSettingsActivity.onResumeGuarded()");
        if (Providers.getAppFacade().hasPendingAccounts()) {
            finish();
            startFullAuthIfNeeded();
            return;
        }
        super.onResumeGuarded();
        m_fyiLogic.resume();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        AppLog.info("FyiSettingsActivity.onSaveInstanceStateGuarded()");
        // The key must match the one read in onCreateGuarded.
        outState.putBoolean( "show reason", m_showGcmUnavailabilityReason);
        m_fyiLogic.saveState(outState);
        super.onSaveInstanceStateGuarded(outState);
    }


    @Override
    public void onFyiSettings(SettingsSubscriptionLogic.FyiConfigurationData newSettings) {
        AppLog.logWithFlag("FYI config received in FyiSettingsActivity: " + newSettings, true);
        m_fyiLogic.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so that the controller decides where to go instead of the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            m_fyiLogic.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    @Override
    public void onBackPressed() {
        m_fyiLogic.goBack();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public void gcmAvailabilityUpdated(GcmAvailability availability) {
        m_fyiLogic.onGcmAvailability(availability);
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        // Any other id falls through to the base class.
        if (id == 157) {
            return UiUtils.createPrivacyWarningDialog(this, new Runnable() {
                @Override
                public void run() {
                    // Missing args or an empty action only log an alert, and no authentication
                    // starts.
                    String ssoAction = args != null ? args.getString("atws.sso.action") : null;
                    if (AppLog.isNotEmpty(ssoAction)) {
                        AssoAuthenticator.authenticate(SsoActionResolver.resolve(ssoAction), true);
                    } else {
                        AppLog.logAlert("FYI Settings. Open account management failed. SSO Action is not found");
                    }
                }
            });
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public Activity activity() {
        return this;
    }
}
