/*
 * Runnable that shows the given message as a long toast on the activity reached through the
 * listener's sender.
 */
package atws.activity.orders;

import android.widget.Toast;

class OrderEditAlertToast implements Runnable {
    final OrderEditAlertSendListener listener;
    final String msg;

    OrderEditAlertToast(OrderEditAlertSendListener listener, String msg) {
        this.listener = listener;
        this.msg = msg;
    }

    @Override
    public void run() {
        // The activity is looked up when the toast runs, not when it is built.
        Toast.makeText(this.listener.sender.activity, this.msg, Toast.LENGTH_LONG).show();
    }
}
