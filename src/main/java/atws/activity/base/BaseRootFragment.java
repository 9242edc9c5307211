package atws.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.core.AppLog;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

// Root fragment: its class is stored as the last active fragment so that it can be restored later
public abstract class BaseRootFragment<T extends BaseSubscription<?>> extends BaseFragment<T> {
  @Override
  protected void onCreateGuarded( Bundle savedInstanceState) {
    // Every root fragment records its class on create so the multi-fragment activity can restore
    // it.
    saveLastActiveFragment( getClass());
  }

  public static void saveLastActiveFragment( Class<? extends Fragment> fc) {
    PersistentStore s = UserPersistentStorage.getStore();
    // Nothing is stored when there is no user store.
    if (s != null) {
      AppLog.logWithFlag("saving last Active fragment: " + fc, true );
      s.setLastActiveFragment( fc );
    }
  }
}
