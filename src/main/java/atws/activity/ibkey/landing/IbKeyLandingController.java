/*
 * Turns the landing fragment's three choices into login actions: read-only login, two-factor
 * login, or starting key migration. The constructor builds the fragment arguments so that the
 * read-only option is offered only to demo clients. setupLandingFragment registers this controller
 * as the fragment's listener after the base setup, so clicks reach the handlers below. No model is
 * used, so createModel returns null.
 */
package atws.activity.ibkey.landing;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.ClientManager;
import atws.shared.app.BaseClient;
import atws.shared.auth.AuthLogic;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;

import app.control.Control;
import com.ib.ibkey.model.IbKeyModel;

public class IbKeyLandingController extends atws.activity.ibkey.IbKeyFragmentHostController implements IbKeyLandingFragment.Listener
{
  /**
   * Registered once when the class loads and returned as the controller name.
   */
  private static final String tag = IbKeyModel.registerId( "LND" );

  @Override protected void onFragmentCreated( Fragment fragment, Bundle bundle )
  {
    setupLandingFragment( (IbKeyLandingFragment)fragment, bundle );
  }

  @Override
  protected Fragment createFragment()
  {
    return createLandingFragment();
  }


  IbKeyLandingController( Bundle bundle, IbKeyActivity activity, int container )
  {
    // isDemo() decides the read-only panel: true keeps it clickable, false makes the fragment hide
    // it.
    super( bundle, activity, container, IbKeyLandingFragment.createBundle( /* bypass2FactorUseRO */ BaseClient.getInstance().isDemo() ) );
  }

  @Override protected String getControllerName()
  {
    return tag;
  }

  @Override protected IbKeyModel createModel()
  {
    return null;
  }

  /**
   * This method and setupLandingFragment are the hooks behind createFragment and
   * onFragmentCreated, so a subclass can supply a different landing fragment.
   */
  protected IbKeyLandingFragment createLandingFragment()
  {
    return new IbKeyLandingFragment();
  }

  protected void setupLandingFragment( IbKeyLandingFragment fragment, Bundle bundle )
  {
    // Base setup runs first, then the listener is attached; without the listener the fragment
    // drops every tap because it null-checks.
    super.onFragmentCreated( fragment, bundle );
    fragment.setOnIbKeyLandingFragmentListener( this );
  }

  @Override protected void onShow()
  {

  }

  @Override protected void onHide()
  {

  }

  @Override public IbKeyFragmentController.BackHandling onBackPressed2()
  {
    IbKeyFragmentController.BackHandling bh = super.onBackPressed2();
    // When nothing else handled back, the second factor selection is cancelled and authentication
    // is ended with false before the screen is treated as handled.
    if( !bh.handledAndBack ) {
      ClientManager.initAlertService().initFyiSettings().cancelSecondFactorSelection();
      AuthLogic.finishAuth( false );
      // HANDLED_AND_BACK is returned after auth is finished, so the back press is never passed on
      // unhandled.
      bh = IbKeyFragmentController.BackHandling.HANDLED_AND_BACK;
    }
    return bh;
  }

  @Override public void onReadOnlyClicked()
  {
    // The auth timeout monitor is resumed before the read-only login is started.
    Control.getInstance().getDispatcher().getAuthMonitor().resume();
    // onB2fRo continues the login in read-only mode.
    ClientManager.initAlertService().initFyiSettings().onB2fRo();
  }

  @Override public void onTwoFactorClicked()
  {
    // The stored landing-auth preference is cleared before the two-factor path proceeds.
    ApplicationSettings.instance.setSdsaLandingAuthPreferred( false );
    ClientManager.initAlertService().initFyiSettings().onTwoFactorClicked();
  }

  @Override public void onMigrateClicked()
  {
    Providers.getNavigation().startIbKeyMigration( getActivity(), true );
  }
}
