/*
 * Activity that hosts a single ActivityHost fragment in fragment_holder. On creation it either
 * hands off to MultiFragmentActivity when FragmentMode reports multi-fragment mode, adds a new
 * fragment from createFragment with the intent's counter extras copied into its arguments, or,
 * after recreation, takes the fragment the FragmentManager restored. Dialog creation and
 * preparation are offered to that fragment before the base activity.
 */
package atws.activity.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.control.Control;
import app.core.AppLog;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import java.util.List;

public abstract class BaseSingleFragmentActivity<T extends BaseSubscription<?>> extends BaseFragmentActivity<T> {

  private ActivityHost m_fragment;

  @Override
  protected void onCreateGuarded( Bundle savedInstanceState) {
    super.onCreateGuarded( savedInstanceState );
    setContentView( R.layout.single_fragment);
    // After this redirect m_fragment stays null, so the dialog callbacks go straight to super.
    if (FragmentMode.isMultiFragment()) {
      AppLog.logWithFlag("cfg change -> switch to " +
                         "multi fragment mode", true);
      Intent i = new Intent();
      i.setClass(this, MultiFragmentActivity.class);
      startActivity(i);
      finish();
    } else {
      if( Control.isAuthenticating() ) {
        AppLog.warn( " savedInstanceState: " + savedInstanceState);
      }
      // Only on a fresh start; after recreation the FragmentManager has already re-added the
      // fragment, and adding another would duplicate it.
      if (savedInstanceState == null) {
        m_fragment = createFragment();
        // Must follow createFragment because the helper reads m_fragment; copying
        // atws.intent.counter lets the fragment's createSubscriptionKey find it in its arguments.
        passIntentExtraToFragmentArguments("atws.intent.counter" );
        passIntentExtraToFragmentArguments("atws.intent.counter.delegate" );
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, m_fragment.getFragment()).commit();
      } else {
        // restored: pick up the fragment recreated by the FragmentManager
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if( Control.isAuthenticating() ) {
          AppLog.warn( " fragments: " + fragments);
        }
        if (fragments != null && !fragments.isEmpty()) {
          // The first restored fragment is used; if the list is empty or that fragment is not an
          // ActivityHost, m_fragment stays null.
          Fragment fragment = fragments.get( 0 );
          if( fragment instanceof ActivityHost ) {
            m_fragment =  (ActivityHost)fragment;
          }
        }
      }
    }
  }

  private void passIntentExtraToFragmentArguments(String intentExtra ) {
    passIntentExtraToFragmentArguments(intentExtra, m_fragment.getFragment());
  }

  // the fragment gets the first chance to create the dialog
  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    ActivityHost host = fragment();
    // A null result from the fragment, or no fragment, falls back to the base activity.
    Dialog d = (host != null) ? host.onCreateDialog( id, args) : null;
    if( d == null ) {
      d = super.onCreateDialog( id, args);
    }
    return d;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    if( fragment() != null ) {
      fragment().onPrepareDialog( id, dialog, args );
    }
    // The base preparation runs whatever the fragment returned.
    super.onPrepareDialog( id, dialog, args );
  }

  protected abstract ActivityHost createFragment();

  protected ActivityHost fragment() {
    return m_fragment;
  }

}
