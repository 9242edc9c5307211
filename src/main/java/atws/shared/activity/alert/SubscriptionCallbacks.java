/*
 * Declares subscribing by contract id, showing errors and messages, updating, saving and
 * activating an AlertInfo, attaching an alert editor, and access to form state, the orders handler
 * and controller, on top of SrpUtils.
 */
package atws.shared.activity.alert;

import alerts2.AlertInfo;

public interface SubscriptionCallbacks extends SrpUtils{

	void subscribe(Long contractId, boolean group, boolean subscribeNow);
    void showError(String message);
    void showMessage(String message);
    void updateAlert(boolean restart, AlertInfo alertInfo, boolean clearAlert, Boolean updatedOnServer, Runnable viewRenderer);

	OrdersCallback.Handler getOrdersHandler();

	AlertInfo getAlert();
	void attachAlertEditor(AlertFormBase alertEditor);
	FormState getFormState();
	void saveAlert(boolean newAlert, AlertInfo alertInfo, boolean finishAfterSave, Boolean activateAfterSave, Runnable onSaveSuccess);
	void showMessageDialog(String message);
	void setAlertActive(Long alertId, boolean active, boolean finish);
	OrdersCallback getController();

}
