/*
 * Runnable that builds an alert from the order's pattern and selected account, then sends it as a
 * new alert. The send listener it attaches activates the alert after creation and reports failures
 * as toasts on this activity. Each run makes a fresh creator and request.
 */
package atws.activity.orders;

import account.Account;

import alerts2.AlertCreator;
import alerts2.AlertInfo;
import alerts2.SendAlertRequest;

/**
 * Builds an alert from the pattern and account and sends it; the result goes to
 * OrderEditAlertSendListener.
 */
class OrderEditAlertSender implements Runnable {
    final OrderEditActivity activity;
    final String pattern;
    final Account selectedAccount;

    OrderEditAlertSender(OrderEditActivity activity, String pattern, Account account) {
        this.activity = activity;
        this.pattern = pattern;
        this.selectedAccount = account;
    }

    @Override
    public void run() {
        AlertInfo alert = AlertInfo.create(this.pattern, this.selectedAccount);
        AlertCreator creator = new AlertCreator();
        SendAlertRequest request = new SendAlertRequest();
        // The same request and creator go to the listener, which later reads the new alert id and
        // error message from them.
        request.sendAlert(true, alert, new OrderEditAlertSendListener(this, request, creator));
    }
}
