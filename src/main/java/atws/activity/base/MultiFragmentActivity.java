/*
 * Activity that hosts one root fragment in fragment_container, reopening the class stored as the
 * last active fragment and using TestFragment when none is stored. If FragmentMode reports
 * single-fragment mode, it removes all fragments, opens the destination activity and finishes.
 * Dialog creation and preparation go to each added ActivityHost fragment in turn. popBackStack
 * removes tracked dialogs, pops one entry and tells the removed fragment its result was cancelled.
 * Most diagnostic logging happens only while Control.isAuthenticating is true.
 */
package atws.activity.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import app.control.Control;
import app.core.AppLog;

import atws.activity.debug.TestFragment;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.app.R;
import atws.shared.activity.base.BackStackNavigator;
import atws.shared.activity.base.ContentHost;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.UiUtils;

import java.util.List;
import java.util.Vector;

public class MultiFragmentActivity extends BaseFragmentActivity implements BackStackNavigator, ContentHost {
  private static final Class<TestFragment> DEF_FRAGMENT_CLASS = TestFragment.class;

  /**
   * Dialog ids that removeAllDialogs removes and then forgets whenever the back stack is popped.
   */
  private Vector<Integer> m_managedDialogIds = new Vector<>();

  @Override
  protected void preOnCreateGuarded(Bundle savedInstanceState) {
    setTheme(R.style.MultiFragmentTheme );
  }

  @Override
  protected void onCreateGuarded( Bundle savedInstanceState) {
    super.onCreateGuarded( savedInstanceState );
    if (FragmentMode.isSingleFragment()) {
      AppLog.logWithFlag("cfg change -> " +
                         "switch to single fragment mode", true);
      removeAllFragments();
      NavMenuBlankActivity.openDestinationActivity(this);
      finish();
    } else {
      setContentView( R.layout.multiple_fragment);
      PersistentStore s = UserPersistentStorage.getStore();
      // With no store the default class is used; a store with no saved class gives null, which the
      // next call also turns into the default.
      final Class fc = s == null ? DEF_FRAGMENT_CLASS : s.getLastActiveFragment();
      AppLog.info("Restoring last fragment: " + s + " " + fc );
      startRootFragment(this, fc == null ? DEF_FRAGMENT_CLASS : fc);
    }
  }

  public static void startRootFragment(final AppCompatActivity act, final Class<? extends Fragment> fc) {
    if( Control.isAuthenticating() ) {
      AppLog.warn( "MultiFragmentActivity.startRootFragment() fragmentClass=" + fc );
    }
    try {
      FragmentManager fm = act.getSupportFragmentManager();
      List<Fragment> fragments = fm.getFragments();
      if( Control.isAuthenticating() ) {
        AppLog.warn( " fragments=" + fragments );
      }
      Fragment rootFragment = fm.findFragmentById( R.id.fragment_container );
      if( Control.isAuthenticating() ) {
        AppLog.warn( "  rootFragment=" + rootFragment );
      }
      // Three states: false adds, true replaces, null leaves the container alone.
      Boolean replace = null;
      if (rootFragment == null) {
        replace = false; // do add
      } else {
        boolean sameClass = rootFragment.getClass().equals(fc);
        if( Control.isAuthenticating() ) {
          AppLog.warn("   sameClass=" + sameClass);
        }
        // Example: if the container already holds the requested class, for instance after a
        // restart, replace stays null and the existing fragment keeps its state.
        if (sameClass) { // no replace
          replace = null;
        } else {
          replace = true;
        }
      }
      if( Control.isAuthenticating() ) {
        AppLog.warn("   replace=" + replace);
      }
      if (replace != null) {
        // Needs a public no-argument constructor; any failure is caught below and logged, leaving
        // the container unchanged.
        Fragment f = fc.newInstance();
        if( Control.isAuthenticating() ) {
          AppLog.warn("   new fragment created: " + f);
        }
        final FragmentTransaction transaction = fm.beginTransaction();
        if (replace) {
          if( Control.isAuthenticating() ) {
            AppLog.warn("  replace fragment in transaction: " + f);
          }
          transaction.replace(R.id.fragment_container, f);
        } else {
          if( Control.isAuthenticating() ) {
            AppLog.warn("  add fragment to transaction: " + f);
          }
          transaction.add(R.id.fragment_container, f);
        }
        transaction.commit();
      } else {
        if( Control.isAuthenticating() ) {
          AppLog.warn( "  no rootFragment change needed" );
        }
      }
    } catch( Exception e) {
      AppLog.logError( "Error creating new Fragment " + fc + ": " + e, e );
    }
  }

  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (Control.isAuthenticating()) {
      AppLog.warn("onCreateDialog(id=" + id + ") fragments=" + fragments);
    }
    // Fragments are asked in the FragmentManager's order, and the first non-null dialog wins; if
    // none gives one, an alert is logged and the base activity is asked.
    for (Fragment f : fragments) {
      if (f != null && f.isAdded() && f instanceof ActivityHost) {
        Dialog d = ((ActivityHost)f).onCreateDialog(id, args);
        if (d != null) {
          if (Control.isAuthenticating()) {
            AppLog.warn("got dialog[id=" + id + "] provided by fragment:" + fragments + "; " + d);
          }
          return d;
        }
      }
    }
    AppLog.logAlert("requested dialog[id=" + id + "] not created. fragments=" + fragments);
    return super.onCreateDialog(id, args);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (Control.isAuthenticating()) {
      AppLog.warn("onPrepareDialog(id=" + id + ") fragments=" + fragments);
    }
    for (Fragment f : fragments) {
      if (f != null && f.isAdded() && f instanceof ActivityHost) {
        boolean prepared = ((ActivityHost)f).onPrepareDialog(id, dialog, args);
        // A fragment that reports the dialog as prepared ends the loop; the base preparation still
        // runs afterwards.
        if( prepared ) {
          // stop asking the remaining fragments
          break;
        }
      }
    }
    super.onPrepareDialog(id, dialog, args);
  }

  @Override
  public void popBackStack() {
    removeAllDialogs();
    FragmentManager fm = getSupportFragmentManager();
    // The fragment currently shown in the container is taken as the top of the back stack; it is
    // read before popping so it can be told the result was cancelled.
    int count = fm.getBackStackEntryCount();
    // With an empty back stack nothing is popped and no fragment is told, but the keyboard is
    // still hidden.
    if( count > 0 ) {
      // Read before the pop so that the fragment being removed can be told its result was
      // cancelled.
      Fragment last = fm.findFragmentById( R.id.fragment_container );
      fm.popBackStack();
      if( last instanceof ActivityHost ) {
        ((ActivityHost)last).onResultCancel();
      }
    }
    UiUtils.hideSoftKeyboard( this );
  }

  private void removeAllDialogs() {
    for( Integer id : m_managedDialogIds ) {
      removeDialog( id );
    }
    m_managedDialogIds.clear();
  }
}
