package atws.activity.orders;

import account.Account;

import alerts2.AlertCreator;
import alerts2.AlertInfo;
import alerts2.SendAlertRequest;

/**
 * Builds an alert from the pattern and account and sends it; the result goes to
 * OrderEditActivity$26$1.
 */
class OrderEditActivity$26 implements Runnable {
    final OrderEditActivity this$0;
    final String val$pattern;
    final Account val$selectedAccount;

    OrderEditActivity$26(OrderEditActivity this$0, String str, Account account) {
        this.this$0 = this$0;
        this.val$pattern = str;
        this.val$selectedAccount = account;
    }

    @Override
    public void run() {
        AlertInfo alert = AlertInfo.create(this.val$pattern, this.val$selectedAccount);
        AlertCreator creator = new AlertCreator();
        SendAlertRequest request = new SendAlertRequest();
        request.sendAlert(true, alert, new OrderEditActivity$26$1(this, request, creator));
    }
}
