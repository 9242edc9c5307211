/*
 * Hosts the landing screen where a user picks how to continue logging in, and closes it as soon as
 * authentication has already passed. The check runs both before creation and on every resume, so
 * returning to the screen after authenticating never shows it again. A successful login reported
 * through onAuthenticationOk also finishes the activity. The screen's content and button handling
 * come from the controller built in createController.
 */
package atws.activity.ibkey.landing;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.login.LoginResultListener;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.auth.AuthLogic;
import atws.shared.util.UiUtils;

public class IbKeyLandingActivity extends IbKeyActivity<IbKeyLandingController> implements LoginResultListener
{
  @Override
  protected void setIbKeyTheme()
  {
    setTheme( UiUtils.isDarkTheme() ? R.style.IbKeyThemeDarkTransparentTitle_Landing : R.style.IbKeyThemeLightTransparentTitle_Landing );
  }

  @Override
  protected void onCreateGuarded( Bundle savedInstanceState )
  {
    // Returning here skips the base creation step entirely for an activity that is already done
    // with authentication.
    if( finishIfAlreadyAuthenticated() ) {
      return;
    }

    super.onCreateGuarded( savedInstanceState );
  }

  @Override
  protected IbKeyLandingController createController( Bundle savedInstanceState, IbKeyActivity activity, int containerId )
  {
    return new IbKeyLandingController( savedInstanceState, activity, containerId );
  }

  /**
   * Finishes at once if already authenticated.
   */
  @Override protected void onResumeGuarded()
  {
    if( finishIfAlreadyAuthenticated() ) {
      return;
    }
    // Landing is resumed only when the activity stays open; the check above returns first
    // otherwise.
    ClientManager.initAlertService().initFyiSettings().resumeLanding();
    super.onResumeGuarded();
  }

  /**
   * Delegates to AuthLogic.abortIfAuthPassed with the current auth processor and this activity;
   * callers must return at once when it yields true.
   */
  private boolean finishIfAlreadyAuthenticated()
  {
    return AuthLogic.abortIfAuthPassed( ClientManager.initAlertService().initFyiSettings().getAuthProcessor(), this );
  }

  @Override public void onAuthenticationOk()
  {
    finish();
  }

  @Override protected boolean bindToLoginSubscription()
  {
    return true;
  }

  @Override
  protected int customTitleLayoutId()
  {
    return R.layout.window_title_notitle_nofyi_back;
  }

  @Override public boolean fromLoginActivity()
  {
    return true;
  }
}
