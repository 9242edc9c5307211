/*
 * Receives the outcome of activating a newly created alert. A failure is logged and shown as a
 * toast with the activator's error, and a success is only logged. The alert id, the creator and
 * the toast helper all come from the OrderEditAlertSendListener it wraps, so that listener must be
 * the one that started the activation.
 */
package atws.activity.orders;

import app.core.AppLog;

import alerts2.AlertActionListener;

class OrderEditAlertActivateListener implements AlertActionListener {
    final OrderEditAlertSendListener listener;

    OrderEditAlertActivateListener(OrderEditAlertSendListener listener) {
        this.listener = listener;
    }

    /**
     * Alert activation failed; logged and reported with the activator's error.
     */
    @Override
    public void onFailure() {
        AppLog.logAlert("[alertId=" + this.listener.request.getAlertId() + ";active=true failed:" + this.listener.creator.getErrorMessage());
        // The toast goes through the send listener's showToast so it is posted to the activity's
        // UI thread.
        this.listener.showToast("Activation/Deactivation failed:" + this.listener.creator.getErrorMessage());
    }

    /**
     * Activation succeeded; logs only when logging is on.
     */
    @Override
    public void onSuccess() {
        if (AppLog.isEnabled()) {
            AppLog.info("[alertId=" + this.listener.request.getAlertId() + "] Alert status set to active=true");
        }
    }
}
