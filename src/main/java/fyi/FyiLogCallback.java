/*
 * Reply callback that only logs: with a prefixed logger, errors are logged as fatal and reply
 * versions as debug; without one, errors go to the alert log and versions are dropped.
 */
package fyi;

import app.core.AppLog;
import app.core.PrefixedLogger;
import app.fyi.lib.base.FyiResponseCallback;

public class FyiLogCallback implements FyiResponseCallback {
    private final PrefixedLogger callback;

    FyiLogCallback(PrefixedLogger callback) {
        this.callback = callback;
    }

    FyiLogCallback() {
        this(null);
    }

    @Override
    public void onError(String message) {
        if (callback == null) {
            AppLog.logAlert(message);
        } else {
            callback.logFatal(message);
        }
    }

    @Override
    public void onVersion(int version) {
        if (callback != null) {
            callback.logDebug(String.format("IFYICallbackResponse.onOK(version = %d )", version));
        }
    }
}
