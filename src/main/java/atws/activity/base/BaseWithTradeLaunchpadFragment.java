/*
 * Adds a non-selectable footer placeholder view to a list while the hosting TradeLaunchpadActivity
 * has the launchpad enabled and allowed, and removes it otherwise. The footer is inflated once and
 * reused.
 */
package atws.activity.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * Fragment that adds a footer placeholder to its list while the trade launchpad is shown.
 */
public abstract class BaseWithTradeLaunchpadFragment<T extends BaseSubscription<?>> extends BaseFragment<T> {

  private View m_footerView;

  protected void addOrRemoveFabPlaceHolderToList(ListView lv) {
    FragmentActivity a = getActivity();
    if (lv != null && a instanceof TradeLaunchpadActivity) {
      if (((TradeLaunchpadActivity)a).isTradeLaunchpadEnabledAndAllowed()) {
        // Removing before adding keeps repeated calls from stacking several copies of the footer.
        if( m_footerView != null ) {
          lv.removeFooterView( m_footerView );
        } else {
          // Inflated without a parent, since the list attaches it as a footer.
          m_footerView = getLayoutInflater().inflate(placeHolderLayout(), null);
        }
        lv.addFooterView( m_footerView, null, false);
      } else {
        if( m_footerView != null ) {
          lv.removeFooterView( m_footerView );
        }
      }
    }
  }

  protected int placeHolderLayout() {
    return R.layout.fab_placeholder;
  }
}
