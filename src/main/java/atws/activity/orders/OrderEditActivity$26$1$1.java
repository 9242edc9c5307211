package atws.activity.orders;

import android.widget.Toast;

/**
 * Shows a long toast with the given message on the activity; posted to the UI thread by showToast.
 */
class OrderEditActivity$26$1$1 implements Runnable {
    final OrderEditActivity$26$1 this$2;
    final String val$msg;

    OrderEditActivity$26$1$1(OrderEditActivity$26$1 this$2, String str) {
        this.this$2 = this$2;
        this.val$msg = str;
    }

    @Override
    public void run() {
        Toast.makeText(this.this$2.this$1.this$0, this.val$msg, 1).show();
    }
}
