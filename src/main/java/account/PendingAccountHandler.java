/*
 * Reads the pending account IDs field from an incoming message, logs it, and hands the raw string
 * to the shared Control instance.
 */
package account;

import app.control.Control;
import messages.MessageProxy;
import messages.fields.MessageFields;

import static app.core.AppLog.logWithFlag;

public class PendingAccountHandler {

    public static void handlePendingAccountChange(MessageProxy proxy) {
        String pendingIds = MessageFields.PENDING_ACCOUNT_IDS.get(proxy.getFieldMap());
        logWithFlag("PendingAccountChange:" + pendingIds, true);
        Control.getInstance().onPendingAccountChange(pendingIds);
    }

}
