/*
 * Gives an FYI list fragment its activity, list, content view, subscriptions and FYI id to expand,
 * and receives update bundles and authentication requests.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.ScrollControlListView;

public interface FyiFragmentHost {
    Activity activity();

    BaseSubscription<?> getSubscription();

    ScrollControlListView listView();

    String fyiIdToExpand();

    FyiActivityBase subscription();

    View contentView();

    void updateArrived(Bundle updates);

    void startFullAuthenticationIfNeeded();
}
