package atws.shared.activity.alert;

import alerts2.AlertActionListener;
import alerts2.AlertDetailsProcessor;
import alerts2.AlertInfo;
import alerts2.SendAlertRequest;

import app.core.AppLog;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.localization.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Alert subscription callback that also saves the alert: it keeps the id of the alert shown,
 * the alert as last saved and the host that is shown the alert as it arrives.
 */
public abstract class ConverterSubscription extends OrdersCallback implements SrpUtils {

    private final SendAlertRequest m_sendRequest = new SendAlertRequest();
    private Long m_alertId;
    private AlertInfo m_savedAlert;
    private AlertHost m_alertHost;
    private boolean m_subscribed;

    public ConverterSubscription(ActivityStateBinder<?> binder) {
        super(binder);
    }

    public abstract AlertDetailsProcessor getProcessor();

    public abstract int getFailedMessageId();

    public abstract void onAlertSaved(AlertInfo alert);

    public abstract void onSubmitted();

    public abstract int getRequestCode();

    public void setAlertId(Long alertId) {
        m_alertId = alertId;
    }

    @Override
    public void setAlertHost(AlertHost host) {
        m_alertHost = host;
    }

    /**
     * The alert as read from the server: the processor's reply when it has one, else the alert
     * last requested.
     */
    @Override
    public AlertInfo getRules() {
        AlertInfo alert = getProcessor().getAlert();
        return alert != null ? alert : getAdapterHolder().getAlert();
    }

    /**
     * The alert as last saved by this subscription.
     */
    @Override
    public AlertInfo getPriceRules() {
        return m_savedAlert;
    }

    /**
     * Enabled, triggered and completed state of the alert shown.
     */
    @Override
    public boolean[] getFlags() {
        AlertInfo alert = getRules();
        return new boolean[]{alert != null && alert.isEnabled(), alert != null && alert.isTriggered(), alert != null && alert.isCompleted()};
    }

    /**
     * Category ids of the conditions of the alert shown.
     */
    @Override
    public List<Integer> getIds() {
        List<Integer> ids = new ArrayList<Integer>();
        AlertInfo alert = getRules();
        if (alert != null) {
            for (Object condition : alert.getConditions()) {
                ids.add(((AlertInfo.Condition) condition).getCategoryId());
            }
        }
        return ids;
    }

    @Override
    public void refresh() {
        if (m_alertId != null) {
            requestAlert(m_alertId, false, false);
        }
    }

    public void subscribe() {
        m_subscribed = true;
        refresh();
    }

    public void unsubscribe() {
        m_subscribed = false;
    }

    public void setMessage(String message) {
        sendMessage(message, null);
    }

    @Override
    protected void onAlertReceived(final AlertInfo alert) {
        super.onAlertReceived(alert);
        if (m_subscribed && m_alertHost != null) {
            getBinder().post(new Runnable() {
                @Override
                public void run() {
                    m_alertHost.updateFromAlertInfo(alert);
                }
            });
        }
    }

    /**
     * Sends the alert to be created or updated. activate null keeps the alert's own state; once
     * saved the callback runs, and with finish set the screen is told the alert was submitted.
     */
    public void submitAlert(final boolean newAlert, final AlertInfo alert, final boolean finish, Boolean activate, final Runnable callback) {
        boolean active = (activate != null) ? activate.booleanValue() : alert.isEnabled();
        m_sendRequest.sendAlert(active, alert, new AlertActionListener() {
            @Override
            public void onSuccess() {
                Long id = m_sendRequest.getAlertId();
                if (newAlert && id != null) {
                    alert.setId(id);
                }
                m_alertId = alert.getAlertId();
                m_savedAlert = alert.copy();
                // the reply comes on the connection's thread; the screen is updated on its own
                getBinder().post(new Runnable() {
                    @Override
                    public void run() {
                        onAlertSaved(alert);
                        if (m_alertHost != null) {
                            m_alertHost.updateFromAlertInfo(alert);
                        }
                        if (callback != null) {
                            callback.run();
                        }
                        if (finish) {
                            onSubmitted();
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                String error = m_sendRequest.getErrorMessage();
                String message = AppResources.getString(getFailedMessageId());
                sendMessage(AppLog.isEmpty(error) ? message : message + "\n" + error, null);
            }
        });
    }
}
