/*
 * Base for configuration screens built on AppCompatActivity. It drives a
 * SharedActivityMenuController whose host reports no subscription, no BaseActivity, not a tablet
 * and a config that cannot be edited, and passes lifecycle, dialog and key events on to that
 * controller. onCreate sets the locale and theme before super, exits early when dialogs cannot be
 * shown, then creates the controller before setupConfigContentView and onCreateGuarded. This order
 * lets subclasses use baseLogic() in both methods. onPause, onSaveInstanceState and the dialog and
 * key callbacks use m_logic directly, so they depend on onCreate having reached the controller
 * creation.
 */
package atws.activity.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseLogicHost;
import atws.activity.base.SharedActivityMenuController;
import atws.activity.base.ServiceHost;
import atws.app.Platform;
import atws.app.R;
import atws.activityhelper.ActivityHelper;
import atws.shared.activity.base.ActivityState;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.base.HasStates;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.app.CrashHandler;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.UiUtils;

public abstract class BaseConfigurationActivity extends AppCompatActivity implements ServiceHost, BaseLogicHost, HasStates {

    /**
     * Stays null when onCreate exits early; onDestroy, onPostResume and the setContentView
     * overrides check for that.
     */
    private SharedActivityMenuController m_logic;
    /**
     * Records the resumed, paused, saved and destroyed states for callers that go through
     * states().
     */
    private final ActivityState m_states = new ActivityState();

    @Override
    public Platform service() {
        return m_logic.getState();
    }

    @Override
    public ActivityState states() {
        return m_states;
    }

    @Override
    public SharedActivityMenuController baseLogic() {
        return m_logic;
    }

    protected abstract void onCreateGuarded(Bundle bundle);

    protected abstract void setupConfigContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Locale and theme are set before super.onCreate, so that views inflated afterwards use
        // them.
        LanguageHelper.applyOverrideLocale((Context) this);
        setTheme((UiUtils.isDarkTheme() ? R.style.NewTwsConfigThemeDark : R.style.NewTwsConfigTheme));
        super.onCreate(savedInstanceState);
        // When dialogs cannot be shown, the app restarts through CrashHandler if crash reporting
        // is possible, and force-finishes otherwise; both paths return before m_logic exists.
        if (!ActivityHelper.canShowDialog(this)) {
            if (!CrashHandler.canReportCrash()) {
                ActivityHelper.finishActivityForced(this);
                return;
            }
            CrashHandler.getInstance();
            CrashHandler.restartAppDefault(true);
            finish();
            return;
        }
        m_logic = new SharedActivityMenuController(new SharedActivityMenuController.Host() {
            @Override
            public Activity getActivity() {
                return BaseConfigurationActivity.this;
            }

            @Override
            public BaseSubscription<?> getSubscription() {
                return BaseSubscription.NONE;
            }

            @Override
            public BaseActivity getBaseActivity() {
                return null;
            }

            @Override
            public boolean isTablet() {
                return false;
            }

            @Override
            public boolean isConfigEditable() {
                return false;
            }
        });
        // The content view is set after m_logic exists, so that ContentHost subclasses get the
        // navigation menu attached.
        setupConfigContentView();
        onCreateGuarded(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The navigation menu wraps the layout only for ContentHost subclasses, and only once the
        // controller exists; otherwise the layout is set as is.
        if ((this instanceof ContentHost) && m_logic != null) {
            super.setContentView(m_logic.attachNavMenu(layoutResID, this));
        } else {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view) {
        if ((this instanceof ContentHost) && m_logic != null) {
            view = m_logic.attachNavMenu(view, this);
        }
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if ((this instanceof ContentHost) && m_logic != null) {
            view = m_logic.attachNavMenu(view, this, params);
        }
        super.setContentView(view, params);
    }

    @Override
    protected void onDestroy() {
        if (m_logic != null) {
            m_logic.onDestroy();
        }
        super.onDestroy();
        // The destroyed state is recorded only after the controller and the framework have torn
        // down.
        m_states.markDestroyed();
    }

    @Override
    protected final void onResume() {
        m_states.markResumed();
        super.onResume();
        if (ActivityHelper.canShowDialog(this)) {
            onResumeGuarded();
        } else {
            ActivityHelper.finishActivityForced(this);
        }
    }

    protected void onResumeGuarded() {
        m_logic.onActivityCreated();
        // Records this class as the last active activity whenever a user store exists.
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            store.setLastActiveActivity(getClass());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (m_logic != null) {
            // The controller starts in onPostResume, after resume has fully finished.
            m_logic.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_states.markPaused();
        // Every pause calls the controller's onLogout and then its onStop.
        m_logic.onLogout();
        m_logic.onStop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Delegates to the public onCreateDialogAct, so other code can build the same dialogs; the
        // controller's dialog wins, and the framework default is the fallback.
        return onCreateDialogAct(id);
    }

    public Dialog onCreateDialogAct(int id) {
        Dialog dialog = m_logic.createDialog(id);
        if (dialog != null) {
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = m_logic.createDialog(id, args);
        if (dialog != null) {
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Calls the two-argument super, then gives the controller the args bundle.
        super.onPrepareDialog(id, dialog);
        m_logic.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        m_states.markSaveInstanceState();
        // The controller is stopped here too, and BaseActivity.addFakeValue runs on outState
        // before the framework saves it.
        m_logic.onStop();
        BaseActivity.addFakeValue(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up is offered to the controller as a hot key, and the framework's result is
        // still returned.
        m_logic.onHotKey(event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void showPaperAccountDisclaimerDialogIfNeeded() {
        // The next dialog is shown only when showLoginIfNeeded returns false.
        if (m_logic != null && !m_logic.showLoginIfNeeded(this)) {
            m_logic.showNextDialog(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (BaseActivity.isKeyDownAllowed(keyCode, this, this, m_logic.getNavMenu())) {
            return super.onKeyDown(keyCode, event);
        }
        // Returning true marks the key as consumed, so keys that are not allowed never reach the
        // framework.
        return true;
    }
}
