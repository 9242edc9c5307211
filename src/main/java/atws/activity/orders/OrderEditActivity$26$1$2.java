package atws.activity.orders;

import app.core.AppLog;

import alerts2.AlertActionListener;

class OrderEditActivity$26$1$2 implements AlertActionListener {
    final OrderEditActivity$26$1 this$2;

    OrderEditActivity$26$1$2(OrderEditActivity$26$1 this$2) {
        this.this$2 = this$2;
    }

    /**
     * Alert activation failed; logged and reported with the activator's error.
     */
    @Override
    public void onFailure() {
        AppLog.logAlert("[alertId=" + this.this$2.val$request.getAlertId() + ";active=true failed:" + this.this$2.val$creator.getErrorMessage());
        this.this$2.showToast("Activation/Deactivation failed:" + this.this$2.val$creator.getErrorMessage());
    }

    /**
     * Activation succeeded; logs only when logging is on.
     */
    @Override
    public void onSuccess() {
        if (AppLog.isEnabled()) {
            AppLog.info("[alertId=" + this.this$2.val$request.getAlertId() + "] Alert status set to active=true");
        }
    }
}
