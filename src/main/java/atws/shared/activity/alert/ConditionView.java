/*
 * Extends view lookup with the calls an alert condition screen receives: dialogs, submission,
 * refresh from AlertInfo, condition selection, button checks, intent and finishing.
 */
package atws.shared.activity.alert;

import android.content.Intent;

import alerts2.AlertInfo;

import atws.shared.activity.orderparam.ViewFinder;

public interface ConditionView extends ViewFinder {

	public void showDialog(int id);

	void alertSubmitted();

	void updateFromAlertInfo(AlertInfo alert);

	SubscriptionCallbacks getTheSubscription();

	void showConditionSelect(String value);

	void checkButtons();

	Intent getIntent();

	void finish();
}
