/*
 * Supplies an activity, its list view, content view, alerts list model, views by id, and a
 * subscription host for a given model.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

public interface ConditionListHost {

	Activity getActivity();
	ListView getTheList();
	View contentView();
	AlertsListModel getModel();
	SubscriptionHost getTheSubscription(AlertsListModel m);

	<T extends View> T findViewById(int viewId);
}
