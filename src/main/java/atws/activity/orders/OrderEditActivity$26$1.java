package atws.activity.orders;

import app.core.AppLog;

import atws.shared.dialogs.AbstractSuppressibleDialog;

import alerts2.AlertActionListener;
import alerts2.AlertCreator;
import alerts2.SendAlertRequest;

/**
 * Handles the result of creating an alert, then activates the new alert on success.
 */
class OrderEditActivity$26$1 implements AlertActionListener {
    final OrderEditActivity$26 this$1;
    final SendAlertRequest val$request;
    final AlertCreator val$creator;

    OrderEditActivity$26$1(OrderEditActivity$26 this$1, SendAlertRequest sendAlertRequest, AlertCreator alertCreator) {
        this.this$1 = this$1;
        this.val$request = sendAlertRequest;
        this.val$creator = alertCreator;
    }

    @Override
    public void onFailure() {
        AppLog.logAlert("New alert creation failed:" + this.val$request.getErrorMessage());
        showToast(this.val$request.getErrorMessage());
    }

    /**
     * Listener callbacks may come off the UI thread, so the toast is posted to it.
     */
    final void showToast(String msg) {
        this.this$1.this$0.runOnUiThread(new OrderEditActivity$26$1$1(this, msg));
    }

    @Override
    public void onSuccess() {
        if (AppLog.isEnabled()) {
            AppLog.info("New alert creation success");
        }
        // Suppresses the dialog with id 25 before activation.
        AbstractSuppressibleDialog.suppress(25);
        this.val$creator.activateAlert(this.val$request.getAlertId(), true, new OrderEditActivity$26$1$2(this));
    }
}
