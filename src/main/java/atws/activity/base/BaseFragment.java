/*
 * Base fragment that wraps the Android lifecycle callbacks, logging every transition and running
 * several of them (create, view creation, view restore, resume, state save) through overridable
 * Guarded hooks inside try/catch, so subclass exceptions are logged instead of thrown. It owns a
 * SubscriptionLifecycle made in onCreate and drives it in a fixed order: start on resume, release
 * on pause, stop on each state save, destroy on stop, and resume once on destroy. Subscriptions
 * are found by a key built from the class name plus an optional request counter. It also fills a
 * login watermark and can host an account chooser and a privacy-mode warning dialog.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;

import atws.app.R;
import atws.activityhelper.ActivityHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;

public abstract class BaseFragment<T extends BaseSubscription<?>> extends Fragment implements
    ActivityHost {

  public static final String FRAGMENT_STATE_PREFIX = "FragmentState:";
  private View m_rootView;
  private TextView m_watermark;
  private SubscriptionLifecycle m_logic;
  /**
   * Set once by onDestroyLogic so its cleanup never repeats; isDestroyed exposes it.
   */
  private boolean m_logicDestroyed;
  /**
   * True after onStop, reset by onResumeGuarded; when picture-in-picture ends it tells a dismiss
   * (stopped first) from an expand.
   */
  private boolean m_PiPmodeClosed;
  private AccountChooserHelper m_accountChooserLogic;
  /**
   * Built lazily by createSubscriptionKey and reused afterwards.
   */
  private atws.shared.activity.base.BaseSubscription.SubscriptionKey m_subscriptionKey;

  /**
   * A subclass override that skips super leaves the flag as onStop set it, so a later exit from
   * picture-in-picture would be reported as a dismiss.
   */
  protected void onResumeGuarded() {
    m_PiPmodeClosed = false;
  }

  protected boolean allowedToShow() {
    return ActivityHelper.canShowDialogs();
  }

  protected boolean isDestroyed() {
    return m_logicDestroyed;
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    // Only exits from picture-in-picture are handled, and the two conditions exclude each other,
    // so at most one hook runs; entering picture-in-picture runs neither.
    if (m_PiPmodeClosed && !isInPictureInPictureMode) {
      onPipModeCloseWithDismiss();
    }
    if (!m_PiPmodeClosed && !isInPictureInPictureMode) {
      onPipModeCloseWithExpand();
    }
  }

  protected void onPipModeCloseWithExpand() {
  }

  protected void onPipModeCloseWithDismiss() {
  }

  @Override
  public Fragment getFragment() {
    return this;
  }

  @Override
  public void onAttach(Context context) {
    logState("onAttach()");
    super.onAttach(context);
  }

  @Override
  public final void onCreate(Bundle instance) {
    logState("onCreate()");
    try {
      super.onCreate(instance);
      // Created before onCreateGuarded so subclass setup can use it; if an earlier step throws it
      // stays null, which is why later callbacks check it.
      m_logic = new SubscriptionLifecycle(this);
      onCreateGuarded(instance);
      // Shown only on a fresh creation (no saved Bundle), so recreation does not repeat it, and
      // only when the subclass supplies a dialog id and privacy mode is on.
      if ((!AppLog.isZero(privacyModeWarningDialogId())) && instance == null && ApplicationSettings.instance.isPrivacyMode()) {
        showDialog(privacyModeWarningDialogId());
      }
    } catch (Throwable e) {
      Log.e("aTws", "Error in onCreate() on " + this + " : " + e, e);
    }
  }

  @Override
  public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    logState("onCreateView()");
    try {
      FragmentActivity a = getActivity();
      // With the activity already destroyed, a bare View is returned and m_rootView is left unset,
      // so findViewById will log an error.
      if (!a.isDestroyed()) {
        m_rootView =  onCreateViewGuarded( inflater, container, savedInstance );
        // Layouts without watermark_text leave this null; setWatermark then logs an alert and
        // returns.
        m_watermark = m_rootView.findViewById( R.id.watermark_text );
        setWatermark();
        return m_rootView;
      } else {
        AppLog.debug("onCreateView: activityDestroyed for " + this + "; Returning empty view!");
        return new View( a );
      }
    } catch( Throwable e) {
      AppLog.logError("Error in onCreateView() on " + this + " : " + e, e);
    }
    // Reached only after an exception, leaving the fragment without a view.
    return null;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    logState("onViewCreated()");
    try {
      super.onViewCreated( view, savedInstanceState);
      if( !getActivity().isDestroyed()) {
        onViewCreatedGuarded( view, savedInstanceState);
      } else {
        AppLog.debug("onViewCreated: activityDestroyed for " + this );
      }
    } catch( Throwable e) {
      AppLog.logError("Error in onViewCreated() on " + this + " : " + e, e);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    logState("onActivityCreated()");
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    logState("onViewStateRestored()");
    try {
      super.onViewStateRestored(savedInstanceState);
      if( !getActivity().isDestroyed()) {
        onViewStateRestoredGuarded( savedInstanceState );
      } else {
        AppLog.debug("onViewStateRestored: activityDestroyed for " + this );
      }
    } catch( Throwable e) {
      AppLog.logError("Error in onViewStateRestored() on " + this + " : " + e, e);
    }
  }

  @Override
  public void onStart() {
    logState("onStart()");
    super.onStart();
  }

  @Override
  public final void onResume() {
    logState("onResume()");
    try {
      super.onResume();
      onResumeGuarded();

      if (m_logic != null) {
        // Paired with release in onPause.
        m_logic.start();
      }
      if( m_accountChooserLogic != null ) {
        m_accountChooserLogic.resumeChooser();
      }
      onPostResumeGuarded();
    } catch( Throwable e) {
      AppLog.logError("Error in onResume() on " + this + " : " + e, e);
    }
  }

  @Override
  public void onPause() {
    logState("onPause()");
    super.onPause();
    if (m_logic != null) {
      m_logic.release();
    }
    if (m_accountChooserLogic != null) {
      m_accountChooserLogic.pauseChooser();
    }
    // The Bundle is thrown away, so what this call does is run the subclass save hook and stop
    // m_logic even when the activity is not being recreated.
    if (!getActivity().isFinishing()) {
      // also save state while the activity stays alive
      saveInstanceStateInt( new Bundle());
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    logState("onSaveInstanceState()");
    try {
      // Subclass state is written before the framework's own save.
      saveInstanceStateInt(outState);
      super.onSaveInstanceState( outState);
    } catch( Throwable e) {
      AppLog.logError("Error in onSaveInstanceState() on " + this + " : " + e, e);
    }
  }

  /**
   * Saves the fragment state without calling the super implementation; called from onPause() and
   * onSaveInstanceState().
   */
  public void saveInstanceStateInt(Bundle out) {
    // Called on a pause that does not finish the activity and again on a state save, so stop can
    // run twice in a row.
    onSaveInstanceGuarded(out);
    if (m_logic != null) {
      m_logic.stop();
    }
  }

  @Override
  public void onStop() {
    logState("onStop()");
    super.onStop();
    if (m_logic != null) {
      // Destroyed on every stop; the same instance is started again by the next onResume.
      m_logic.destroy();
    }
    // Marks the stop so that leaving picture-in-picture afterwards counts as a dismiss.
    m_PiPmodeClosed = true;
  }

  @Override
  public void onDestroyView() {
    logState("onDestroyView()");
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    logState("onDestroy()");
    super.onDestroy();
    onDestroyLogic();
  }

  @Override
  public void onDetach() {
    logState("onDetach()");
    super.onDetach();
  }

  private void onDestroyLogic() {
    // runs only once per instance
    if (m_logicDestroyed) {
      return;
    }
    // Set before the cleanup so any repeated call returns at once.
    m_logicDestroyed = true;
    if (m_accountChooserLogic != null) {
      m_accountChooserLogic.releaseChooser();
    }
    if (m_logic != null) {
      // Runs only if onCreate got far enough to build m_logic; subclass cleanup goes first, then
      // m_logic.resume.
      onDestroyGuarded();
      m_logic.resume();
    }
  }

  protected void logState(String what) {
    logState(this, what);
  }

  public static void logState(final Fragment zhis, String what) {
    // The message looks like FragmentState:(fragment).onResume(); it goes to AppLog when the
    // provider enables logging, otherwise to the Android log under the tag aTws.
    final String msg = FRAGMENT_STATE_PREFIX + "(" + zhis + ")." + what;
    if( Providers.getServiceProvider().isLoggingEnabled() ) {
      AppLog.logWithFlag( msg, true );
    } else {
      Log.i( "aTws", msg );
    }
  }

  protected abstract void onCreateGuarded(Bundle savedInstanceState);

  protected abstract View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

  protected void onSaveInstanceGuarded(Bundle out) {
  }

  protected void onPostResumeGuarded() {
  }

  /**
   * Returns true if this fragment has prepared the dialog
   */
  @Override
  public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
    return false;
  }

  protected void onDestroyGuarded() {
  }

  protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
  }

  protected void onViewStateRestoredGuarded(Bundle savedInstanceState) {
  }

  public BaseSubscription.SubscriptionKey createSubscriptionKey() {
    // Looks in the fragment arguments first, then in the activity intent; -1 means the counter is
    // in neither.
    if (m_subscriptionKey == null) {
      int requestId = -1;
      Bundle arguments = getArguments();
      if (arguments != null) {
        requestId = arguments.getInt("atws.intent.counter", -1);
      }
      if (requestId == -1) {
        requestId = getActivity().getIntent().getIntExtra("atws.intent.counter", -1);
      }
      final String tag = getClass().getName();
      // Example: arguments holding atws.intent.counter = 5 give a key of class name and 5; if
      // neither source holds it, the key has only the class name, and a stored -1 counts as
      // absent.
      m_subscriptionKey = requestId == -1 ? new BaseSubscription.SubscriptionKey(tag) : new BaseSubscription.SubscriptionKey(tag, requestId);
    }
    return m_subscriptionKey;
  }

  public T locateSubscription() {
    return locateSubscription(createSubscriptionKey());
  }

  public T locateSubscription(BaseSubscription.SubscriptionKey k) {
    // Looks the key up through the activity provider and casts the result to T without a check.
    return (T) Providers.getActivityProvider().findActivityBase(k);
  }

  protected void setWatermark() {
    if (m_watermark == null) {
      AppLog.logAlert("Watermark view is not found!");
      return;
    }

    String loginName = Control.getInstance().getLoginName();
    if (AppLog.isNotEmpty(loginName)) {
      m_watermark.setVisibility(View.VISIBLE);
      // Shows the login name in upper case; an empty name hides the view with GONE, so it takes no
      // layout space.
      loginName = loginName.toUpperCase();
      m_watermark.setText(loginName);
    } else {
      m_watermark.setVisibility(View.GONE);
    }
  }

  @Override
  public View findViewById(int id) {
    // Searches only this fragment's root view, not the whole activity.
    if (m_rootView != null) {
      return m_rootView.findViewById(id);
    } else {
      AppLog.logError("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
      return null;
    }
  }

  public View rootView() {
    return m_rootView;
  }

  protected void initAccountChooser(View view, boolean loadExchanges) {
    // Replaces any earlier helper; onResume, onPause and onDestroyLogic then resume, pause and
    // release it.
    m_accountChooserLogic = new AccountChooserHelper(this, loadExchanges);
    m_accountChooserLogic.setupView(view);
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle args) {
    // Builds only the privacy warning; other ids return null so the host activity can look
    // elsewhere.
    if (id == privacyModeWarningDialogId()) {
      SuppressibleDialog2 d = new SuppressibleDialog2(getActivity(), id);
      d.setMessage(privacyModeWarningText() );
      d.setPositiveButton(AppResources.getString(R.string.OK), null);
      return d;
    }
    return null;
  }

  protected void showDialog(int id) {
    final Activity a = getActivity();
    // With no attached activity the request is dropped.
    if( a != null ) {
      a.showDialog(id);
    }
  }

  protected int privacyModeWarningDialogId() {
    // 0: no warning; privacyModeWarningText returns null, so subclasses wanting the warning
    // override both.
    return 0;
  }

  protected String privacyModeWarningText() {
    return null;
  }

  protected int accountSelectorLayout() {
    return R.layout.account_selector_base_fragment;
  }

  @Override
  public void onResultCancel() {
  }

  @Override
  public BaseSubscription<?> getSubscription() {
    // Default for fragments without their own subscription; subclasses override it.
    return BaseSubscription.EMPTY_SUBSCRIPTION;
  }
}
