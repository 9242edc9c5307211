package atws.shared.activity.alert;

import android.app.Activity;

import alerts2.AlertActionListener;
import alerts2.AlertCreator;
import alerts2.AlertDeleteRequest;
import alerts2.AlertDetailsProcessor;
import alerts2.AlertInfo;
import alerts2.AlertRequestMessage;

import atws.shared.activity.base.ActivityStateBinder;

/**
 * Subscription callback of the alert screens: requests one alert from the server and keeps the
 * message state of the screen, so both outlive the activity instance.
 */
public class OrdersCallback {

    private final ActivityStateBinder<?> m_binder;
    private final ActivityStateBinder.MessageState m_stateHolder;
    private final Handler m_ordersHandler = new Handler();
    private final AdapterHolder m_adapterHolder = new AdapterHolder();
    private final AlertCreator m_activateRequest = new AlertCreator();
    private final AlertDeleteRequest m_deleteRequest = new AlertDeleteRequest();

    public OrdersCallback(ActivityStateBinder<?> binder) {
        m_binder = binder;
        m_stateHolder = binder.new MessageState();
    }

    public ActivityStateBinder<?> getBinder() {
        return m_binder;
    }

    public Activity getActivity() {
        return m_binder.getActivity();
    }

    public Handler getOrdersHandler() {
        return m_ordersHandler;
    }

    public ActivityStateBinder.MessageState getStateHolder() {
        return m_stateHolder;
    }

    public AdapterHolder getAdapterHolder() {
        return m_adapterHolder;
    }

    /**
     * Requests the alert (or, with condition set, its triggered state); the reply goes to
     * {@link #onAlertReceived(AlertInfo)}, a failure is shown as a message.
     */
    public void requestAlert(Long alertId, boolean condition, boolean sendOnly) {
        m_ordersHandler.request(alertId, condition, sendOnly);
    }

    /**
     * Activates or deactivates the saved alert, then reads it again; with finish set the screen
     * closes.
     */
    public void setAlertActive(final Long alertId, boolean active, final boolean finish) {
        m_activateRequest.activateAlert(alertId, active, new AlertActionListener() {
            @Override
            public void onSuccess() {
                requestAlert(alertId, false, false);
                finishIf(finish);
            }

            @Override
            public void onFailure() {
                sendMessage(m_activateRequest.getErrorMessage(), null);
            }
        });
    }

    /**
     * Deletes the alert; with finish set the screen closes once it is gone.
     */
    public void deleteAlert(Long alertId, final boolean finish) {
        m_deleteRequest.deleteAlert(alertId, new AlertActionListener() {
            @Override
            public void onSuccess() {
                finishIf(finish);
            }

            @Override
            public void onFailure() {
                sendMessage(m_deleteRequest.getErrorMessage(), null);
            }
        });
    }

    private void finishIf(boolean finish) {
        Activity activity = getActivity();
        if (finish && activity != null) {
            activity.finish();
        }
    }

    /**
     * Shows the message on the bound screen; the optional action runs once it is dismissed.
     */
    public void sendMessage(String message, Runnable onDone) {
        if (onDone != null) {
            m_stateHolder.showMessageThen(message, onDone);
        } else {
            m_stateHolder.showMessage(message);
        }
    }

    /**
     * Called with the alert read from the reply of {@link #requestAlert(Long, boolean, boolean)}.
     */
    protected void onAlertReceived(AlertInfo alert) {
        m_adapterHolder.m_alert = alert;
    }

    /**
     * Request handler of the alert details.
     */
    public class Handler extends AlertDetailsProcessor implements AlertActionListener {

        private boolean m_sendOnly;

        void request(Long alertId, boolean condition, boolean sendOnly) {
            m_sendOnly = sendOnly;
            sendRequest(AlertRequestMessage.create(alertId, condition), this);
        }

        @Override
        public void onSuccess() {
            if (!m_sendOnly) {
                onAlertReceived(getAlert());
            }
        }

        @Override
        public void onFailure() {
            sendMessage(getErrorMessage(), null);
        }
    }

    /**
     * The alert last requested and received, as the screen's adapter shows it.
     */
    public static class AdapterHolder {
        private AlertInfo m_alert;

        public AlertInfo getAlert() {
            return m_alert;
        }
    }
}
