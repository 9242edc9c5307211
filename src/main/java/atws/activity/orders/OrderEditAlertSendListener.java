/*
 * Handles the outcome of sending a new alert from order editing. A failure is logged and its error
 * message shown as a toast on the activity's UI thread. A success is logged and triggers
 * activation of the created alert, chaining to an activate listener that receives this instance.
 */
package atws.activity.orders;

import app.core.AppLog;

import atws.shared.dialogs.AbstractSuppressibleDialog;

import alerts2.AlertActionListener;
import alerts2.AlertCreator;
import alerts2.SendAlertRequest;

class OrderEditAlertSendListener implements AlertActionListener {
    final OrderEditAlertSender sender;
    final SendAlertRequest request;
    final AlertCreator creator;

    OrderEditAlertSendListener(OrderEditAlertSender sender, SendAlertRequest sendAlertRequest, AlertCreator alertCreator) {
        this.sender = sender;
        this.request = sendAlertRequest;
        this.creator = alertCreator;
    }

    @Override
    public void onFailure() {
        AppLog.logAlert("New alert creation failed:" + this.request.getErrorMessage());
        showToast(this.request.getErrorMessage());
    }

    final void showToast(String msg) {
        // Posts to the sender's activity so the toast runs on the UI thread.
        this.sender.activity.runOnUiThread(new OrderEditAlertToast(this, msg));
    }

    @Override
    public void onSuccess() {
        if (AppLog.isEnabled()) {
            AppLog.info("New alert creation success");
        }
        AbstractSuppressibleDialog.suppress(25);
        this.creator.activateAlert(this.request.getAlertId(), true, new OrderEditAlertActivateListener(this));
    }
}
