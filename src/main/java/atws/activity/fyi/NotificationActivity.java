/*
 * Single-fragment activity that hosts the notification screen in NotificationFragment, which
 * receives the launch intent's extras as its arguments. Before creation it clears the stored FYI
 * log id in Control unless the screen is being recreated. Creation finishes early for unpaid
 * users, or when the screen is opened from the order edit screen through a system notification.
 * New intents and FYI or bulletin updates are forwarded to the fragment, and the toolbar's
 * configure button opens FYI settings or starts full authentication when accounts are pending.
 */
package atws.activity.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.control.Control;
import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activity.orders.OrderEditActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.app.CrashHandler;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.connection.Providers;
import atws.shared.fyi.FyiListLogic;
import atws.shared.localization.AppResources;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends BaseSingleFragmentActivity implements ActivityMarker, ContentHost, PageConfigHost {

    /**
     * Saved-state key set by the fragment when it saves; its presence means recreation, so inputs
     * driven by the intent are skipped.
     */
    public static final String CLEAR_INPUT_INTENT = "clear_input_intent";
    private View m_configure;

    @Override
    protected ActivityHost createFragment() {
        NotificationFragment fragment = new NotificationFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override protected void preOnCreateGuarded(Bundle savedInstanceState) {
        // clear the FYI ID key in control unless the screen is being recreated
        boolean clearExpandFyiFromControl = savedInstanceState == null || !savedInstanceState.getBoolean(CLEAR_INPUT_INTENT, false);
        if (clearExpandFyiFromControl) {
            Control.getInstance().clearFyiLogId(FyiListLogic.getLogId(this));
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_fyi;
    }

    @Override
    protected void finishedOnIncorrectStartup() {
        // Only an intent from a system notification triggers an app restart here; other startups
        // do nothing in this method.
        if (FyiListLogic.isFromSystemNotify(getIntent())) {
            CrashHandler.getInstance();
            CrashHandler.restartApp2(true, false);
            Log.i("aTws", "FyiActivity finished to start LauncherActivity with FYI intent" + getIntent());
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Either check finishes the activity, and returning before super skips fragment setup and
        // toolbar wiring.
        if (finishWhenNotPaidUser() || finishWhenFromOrdersScreenViaSystemNotification()) {
            return;
        }

        super.onCreateGuarded(savedInstanceState);
        m_configure = getTwsToolbar().findViewById(R.id.configure);
        // Toolbar layouts without the configure view simply get no listener.
        if (m_configure != null) {
            m_configure.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (Providers.getAppFacade().hasPendingAccounts()) {
                        startFullAuthIfNeeded();
                    } else {
                        startActivity(new Intent(NotificationActivity.this, Providers.getNavigation().getFyiSettingsActivityClass()));
                    }
                }});
        }
    }

    private boolean finishWhenNotPaidUser() {
        if (!Providers.getAppFacade().isPaidUser()) {
            Toast.makeText(this, AppResources.getString(R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS), Toast.LENGTH_LONG).show();
            AppLog.debug("FyiActivity - finishing, logged in with none-paid account.");
            finish();
            return true;
        }
        return false;
    }

    private boolean finishWhenFromOrdersScreenViaSystemNotification() {
        // Both conditions must hold: the current activity class is OrderEditActivity, and the
        // intent came from a system notification.
        if (OrderEditActivity.class.equals(Providers.getActivityClass()) && FyiListLogic.isFromSystemNotify(getIntent())) {
            AppLog.debug("FyiActivity: opened from Order Edit screen via systen notification -> stay on current screen OR bring the app to top");
            finish();
            return true;
        }
        return false;
    }

    @Override protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        // The subscription belongs to the fragment, so this delegates to it.
        return fragment().getSubscription();
    }

    @Override protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected void onNewIntentGuarded(Intent intent) {
        ((NotificationFragment)fragment()).fyiUpdateArrived(intent.getExtras());
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        // A fresh empty list is returned on each call, so this screen offers no page configuration
        // items.
        return new ArrayList<PageConfigItem<? extends Object>>();
    }

    @Override
    public void dismissPageConfigurationDialog() {
    }


    @Override
    public void onFyisUpdated() {
        // FYI changes update both the tabs and the toolbar navigation view, while bulletin changes
        // update only the tabs.
        updateTabs();
        updateToolbarNavigationView(this);
    }

    @Override
    public void onBulletinsUpdated(BulletinHandler bulletins) {
        updateTabs();
    }

    private void updateTabs() {
        NotificationFragment tf = (NotificationFragment) fragment();
        // The fragment may not exist yet, in which case the update is skipped.
        if (tf != null) {
            tf.updateTabs();
        }
    }
}
