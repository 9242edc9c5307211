/*
 * A preference screen that hosts the shared menu controller, records its lifecycle in an
 * ActivityState and reacts to a few preference changes. onCreate either builds the helper and
 * layout or, when dialogs cannot be shown, restarts the app or force-finishes. onResume loads
 * preferences and registers a change listener, and onPause removes it again, so the listener is
 * live only while the screen is resumed. Dialog creation, key handling and service lookup are
 * handed to the helper.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import app.core.AppLog;
import app.core.AsyncLogger;

import atws.activity.base.BaseActivity;
import atws.activity.base.ServiceHost;
import atws.activity.base.SharedActivityMenuController;
import atws.activityhelper.ActivityHelper;
import atws.app.Platform;
import atws.app.R;
import atws.shared.activity.base.ActivityState;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.base.HasStates;
import atws.shared.activity.login.LanguageHelper;
import atws.shared.app.CrashHandler;
import atws.shared.log.LogUploader2;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

public class PdfConfigActivity extends PreferenceActivity implements ServiceHost, HasStates, ContentHost {
  private atws.activity.base.SharedActivityMenuController activityHelper;
  private SharedPreferences preferences;
  private final ActivityState stateHolder = new ActivityState();
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The locale override runs before super.onCreate so resources load in the chosen language, and
    // the window feature must be requested before any content is set.
    LanguageHelper.applyOverrideLocale((Context) this);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    // activityHelper is created only on this branch; onDestroy and onPostResume check it for null.
    if (ActivityHelper.canShowDialog(this)) {
      setupHelper(savedInstanceState);
    } else {
      // When a crash report can be made, the app is restarted; otherwise the activity is
      // force-finished.
      if (CrashHandler.canReportCrash()) {
        CrashHandler.getInstance();
        CrashHandler.restartAppDefault(true);
        finish();
      } else {
        ActivityHelper.finishActivityForced(this);
      }
    }
  }

  protected void setupHelper(Bundle savedInstanceState) {
    // The host reports no subscription, no base activity, a non-tablet layout and a read-only
    // configuration.
    activityHelper = new SharedActivityMenuController(new SharedActivityMenuController.Host() {
      @Override
      public Activity getActivity() {
        return PdfConfigActivity.this;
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

    setContentLayout();
  }

  protected void setContentLayout() {
    setContentView(R.layout.configuration_tws);
  }

  @Override
  protected void onDestroy() {
    if (activityHelper != null) {
      activityHelper.onDestroy();
    }
    super.onDestroy();
    stateHolder.markDestroyed();
  }

  @Override
  final protected void onResume() {
    stateHolder.markResumed();
    super.onResume();
    // The check is repeated on every resume, and preferences load only when dialogs may be shown.
    if (ActivityHelper.canShowDialog(this)) {
      loadPreferences();
    } else {
      ActivityHelper.finishActivityForced(this);
    }
  }

  /**
   * Needs activityHelper from setupHelper; a new listener is registered on each resume and paired
   * with the unregister in onPause.
   */
  protected void loadPreferences() {
    activityHelper.onActivityCreated();
    preferences = getPreferenceManager().getSharedPreferences();
    preferenceListener = new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("EXTENDED_LOG".equals(key) || "DEBUG".equals(key)) {
          // Buffered log entries are flushed whenever a logging flag changes.
          AsyncLogger.getInstance().flushAll();
        } else if ("USE_NEAREST_SERVER".equals(key)) {
          // The stored value is inverted and defaults to true, so a checked or missing preference
          // passes false to resetRedirectHosts and an unchecked one passes true.
          boolean value = !sharedPreferences.getBoolean(key, true);
          ApplicationSettings.instance.resetRedirectHosts(value);
        }
        // The subclass hook runs for every key, after the built-in handling above.
        onPreferenceChanged(key);
      }
    };
    preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    // Disabled text fields show their value as the summary.
    updateEditPreferenceSummaries(getPreferenceScreen());
    LogUploader2.bindReportPreference(findPreference("UPLOAD_LOG"), this, false);
    PersistentStore store = UserPersistentStorage.getStore();
    if (store != null) {
      // The last active activity is recorded only when a user store exists.
      store.setLastActiveActivity(getClass());
    }
  }

  public void onNavMenuClick(View v) {
    activityHelper.onPause();
  }

  @Override
  public Platform service() {
    return activityHelper.getState();
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    if (activityHelper != null) {
      activityHelper.onStart();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    stateHolder.markPaused();
    // Guards the case where loadPreferences did not run on resume; the fields are cleared so the
    // next resume registers afresh.
    if (preferences != null && preferenceListener != null) {
      preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }
    preferenceListener = null;
    preferences = null;
    // The helper is logged out and stopped on every pause.
    activityHelper.onLogout();
    activityHelper.onStop();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The helper gets the first chance to build the dialog, and the framework is used only when it
    // returns null.
    Dialog dialog = activityHelper.createDialog(id);
    return dialog != null ? dialog : super.onCreateDialog(id);
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle bundle) {
    Dialog dialog = activityHelper.createDialog(id, bundle);
    return dialog != null ? dialog : super.onCreateDialog(id, bundle);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
    // The framework's two-argument variant is called, so the bundle reaches only the helper.
    super.onPrepareDialog(id, dialog);
    activityHelper.onPrepareDialog(id, dialog, bundle);
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    stateHolder.markSaveInstanceState();
    // The helper is stopped and a placeholder value added to the bundle before the framework saves
    // state.
    activityHelper.onStop();
    BaseActivity.addFakeValue(savedInstanceState);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    activityHelper.onHotKey(event);
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public ActivityState states() {
    return stateHolder;
  }

  @Override
  public void showPaperAccountDisclaimerDialogIfNeeded() {
    // Shows login when it is needed; otherwise shows the next queued dialog.
    if (activityHelper != null && !activityHelper.showLoginIfNeeded(this)) {
      activityHelper.showNextDialog(this);
    }
  }

  public boolean removePreference(String key) {
    // A null or empty key is rejected before any search.
    return AppLog.isNotEmpty(key) && removePreferenceByKey(key, getPreferenceScreen());
  }

  /**
   * Depth-first search through nested groups that removes the first match and stops; null keys are
   * compared as empty, so they never match a non-empty key.
   */
  private boolean removePreferenceByKey(String key, PreferenceGroup root) {
    for (int i = 0; i < root.getPreferenceCount(); i++) {
      Preference pref = root.getPreference(i);
      if (AppLog.nullToEmpty(pref.getKey()).equals(key)) {
        return root.removePreference(pref);
      }
      if (pref instanceof PreferenceGroup && removePreferenceByKey(key, (PreferenceGroup) pref)) {
        return true;
      }
    }
    return false;
  }

  protected void updateEditPreferenceSummaries(PreferenceGroup root) {
    for (int i = 0; i < root.getPreferenceCount(); i++) {
      Preference pref = root.getPreference(i);
      // Disabled text preferences keep their normal look (shouldDisableView false) but cannot be
      // selected, and nested groups are walked recursively.
      if (pref instanceof EditTextPreference && !pref.isEnabled()) {
        pref.setSummary(((EditTextPreference) pref).getText());
        pref.setShouldDisableView(false);
        pref.setSelectable(false);
      }
      if (pref instanceof PreferenceGroup) {
        updateEditPreferenceSummaries((PreferenceGroup) pref);
      }
    }
  }

  /**
   * Hook for subclasses, called after each preference change; empty by default.
   */
  protected void onPreferenceChanged(String key) {
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (!BaseActivity.isKeyDownAllowed(keyCode, this, this, activityHelper.getNavMenu())) {
      // Returning true consumes a disallowed key, so the framework never sees it.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

}
