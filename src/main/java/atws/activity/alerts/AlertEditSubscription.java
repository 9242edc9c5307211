/*
 * Holds the state of the alert edit screen and serves the editor's callbacks. An alert that
 * arrives from the server through the alert host goes through updateAlert, which keeps it and
 * pushes it to the bound activity when there is one. Errors, messages and message dialogs all go
 * to one shared message state. The orders handler, the active toggle and the controller come from
 * the logic of the base class. The form state is captured when an editor attaches.
 */
package atws.activity.alerts;

import alerts2.AlertInfo;

import atws.shared.activity.alert.AlertFormBase;
import atws.shared.activity.alert.AlertHost;
import atws.shared.activity.alert.AlertSubmitController;
import atws.shared.activity.alert.FormState;
import atws.shared.activity.alert.OrdersCallback;
import atws.shared.activity.alert.SubscriptionCallbacks;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;

/**
 * Subscription of the alert edit screen. It keeps the alert being edited and the pending close
 * action, so both outlive the activity instance.
 */
public class AlertEditSubscription extends AlertsBaseActivity<AlertEditActivity> implements SubscriptionCallbacks {

    private AlertInfo m_alertInfo;
    private Runnable m_closeAction;
    /**
     * Null until attachAlertEditor runs, so getFormState returns null before that.
     */
    private FormState m_formState;
    /**
     * Errors, plain messages and message dialogs all reach the same showMessage, so this class
     * does not tell them apart.
     */
    private final MessageState m_messageState = new MessageState();

    public AlertEditSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // the alert as it arrives from the server is the one kept and shown
        setAlertHost(new AlertHost() {
            @Override
            public void updateFromAlertInfo(AlertInfo alert) {
                // With clearAlert false the server's alert is the one kept, and a null renderer
                // means nothing runs afterwards.
                updateAlert(false, alert, false, true, null);
            }
        });
    }

    @Override
    protected OrdersCallback createCallback(ActivityStateBinder<?> stateBinder) {
        return new AlertSubmitController(stateBinder);
    }

    public AlertInfo getAlertInfo() {
        return m_alertInfo;
    }

    public void setAlertInfo(AlertInfo alertInfo) {
        m_alertInfo = alertInfo;
    }

    public Runnable getCloseAction() {
        return m_closeAction;
    }

    public void setCloseAction(Runnable closeAction) {
        m_closeAction = closeAction;
    }

    @Override
    public void subscribe(Long contractId, boolean group, boolean subscribeNow) {
        requestAlert(contractId, group, subscribeNow);
    }

    @Override
    public void showError(String message) {
        m_messageState.showMessage(message);
    }

    @Override
    public void showMessage(String message) {
        m_messageState.showMessage(message);
    }

    /**
     * Keeps the alert (none when cleared) and shows it on the bound screen, then runs the renderer.
     */
    @Override
    public void updateAlert(boolean restart, AlertInfo alertInfo, boolean clearAlert, Boolean updatedOnServer, Runnable viewRenderer) {
        // clearAlert wins over the given alert: with clearAlert true the kept alert is null even
        // when alertInfo is non-null, and the activity is then updated with null.
        m_alertInfo = clearAlert ? null : alertInfo;
        AlertEditActivity activity = getActivity();
        // With no activity bound the alert is still stored in m_alertInfo and the renderer still
        // runs.
        if (activity != null) {
            activity.updateFromAlertInfo(m_alertInfo);
        }
        if (viewRenderer != null) {
            viewRenderer.run();
        }
    }

    @Override
    public OrdersCallback.Handler getOrdersHandler() {
        return getLogic().getOrdersHandler();
    }

    @Override
    public AlertInfo getAlert() {
        return m_alertInfo;
    }

    @Override
    public void attachAlertEditor(AlertFormBase alertEditor) {
        // Only the editor's state is kept, not the editor itself, so getFormState returns the
        // state the editor had when it attached.
        m_formState = alertEditor.getState();
    }

    @Override
    public FormState getFormState() {
        return m_formState;
    }

    @Override
    public void saveAlert(boolean newAlert, AlertInfo alertInfo, boolean finishAfterSave, Boolean activateAfterSave, Runnable onSaveSuccess) {
        // All arguments pass unchanged to submitAlert of the base class.
        submitAlert(newAlert, alertInfo, finishAfterSave, activateAfterSave, onSaveSuccess);
    }

    @Override
    public void showMessageDialog(String message) {
        m_messageState.showMessage(message);
    }

    @Override
    public void setAlertActive(Long alertId, boolean active, boolean finish) {
        getLogic().setAlertActive(alertId, active, finish);
    }

    @Override
    public OrdersCallback getController() {
        return getLogic();
    }
}
