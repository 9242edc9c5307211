/*
 * Declares subscribing by condition id, updating an alert's active state with an optional finish,
 * and access to the orders handler, alert service and dialog states.
 */
package atws.shared.activity.alert;

import atws.shared.activity.base.ActivityStateBinder;

public interface SubscriptionHost {
	void subscribe(Long aConditionId, boolean autoDismiss, boolean viewMode);
	OrdersCallback.Handler getOrdersHandler();
	ActivityStateBinder.TextDialogState getCallbacks();
	ActivityStateBinder.MessageState getMessageState();
	void updateAlert(Long alertId, Boolean active, boolean finish);
	OrdersCallback getAlertService();
}
