/*
 * Receives the server's reply to a price-cap preset request. A normal message is parsed into a
 * PriceCapGetPresetResponse and passed to the result callback. A server error is logged, shown in
 * a long toast and passed to the callback's error path.
 */
package atws.shared.activity.orderparam;

import android.widget.Toast;

import app.core.AppLog;
import atws.shared.connection.Providers;
import atws.shared.util.ResultCallback;

public class PriceCapGetPresetCallback extends handlers.MessageHandler {

    private ResultCallback<PriceCapGetPresetResponse> callback;

    public PriceCapGetPresetCallback(ResultCallback<PriceCapGetPresetResponse> callback) {
        this.callback = callback;
    }

    /**
     * Parse PriceCapGetPresetResponse message
     */
    @Override
    protected void handleMessage(final messages.MessageProxy m) {
        // fromMessage returns null when the JSON can't be parsed or carries an unexpected action,
        // so onResult may receive null.
        PriceCapGetPresetResponse response = PriceCapGetPresetResponse.fromMessage(m);
        callback.onResult(response);
    }

    /**
     * Popup error message received from server.
     */
    @Override protected void showMessage(String descr) {
        AppLog.logAlert("PriceCapGetPresetRequest failed: " + descr);
        Toast.makeText(Providers.getServiceProvider().getContext(), descr, Toast.LENGTH_LONG).show();
        callback.onError(descr);
    }
}
