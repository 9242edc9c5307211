/*
 * Handles the server's reply to a price-cap preset save and reports the outcome as a toast posted
 * through UiUtils.runOnAppThread. A "set_preset" reply shows either the saved-presets text or the
 * server's disclaimer. An empty action shows the disclaimer or a generic error, and any other
 * action is only logged. Unparsable JSON is logged and shows the generic error.
 */
package atws.shared.activity.orderparam;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import atws.shared.localization.AppResources;
import atws.shared.connection.Providers;
import atws.shared.util.UiUtils;
import messages.fields.MessageFields;

public class PriceCapSavePresetCommand extends handlers.MessageHandler {

    /**
     * Parse PriceCapSavePresetResponse message
     */
    @Override
    protected void handleMessage(final messages.MessageProxy m) {
        String text = MessageFields.JSON_PAYLOAD.extractJson(m.getFieldMap());
        try {
            JSONObject content = new JSONObject(text);
            JSONObject dataContent = null;
            String action = content.optString("action");

            // A disclaimer replaces the standard saved text and gets a long toast; without one,
            // the saved text appears in a short toast.
            if (AppLog.isSameString(action, "set_preset")) {
                dataContent = content.optJSONObject("data");

                if (dataContent != null) {
                    final String disclaimer = dataContent.optString("disclaimer");
                    final boolean hasDisclaimer = AppLog.isNotEmpty(disclaimer);
                    showToast(!hasDisclaimer ? AppResources.getString(AppResources.StringIds.PRESETS_SAVED) : disclaimer,
                            !hasDisclaimer ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                } else {
                    showToast(AppResources.getString(AppResources.StringIds.PRESETS_SAVED), Toast.LENGTH_SHORT);
                }
            } else if (AppLog.isEmpty(action)) {
                String disclaimer;
                // Unlike the optJSONObject call above, getJSONObject and getString throw when a
                // key is missing, which sends control to the catch block and its generic error
                // toast.
                dataContent = content.getJSONObject("data");
                if (dataContent != null) {
                    disclaimer = dataContent.getString("disclaimer");
                } else {
                    disclaimer = null;
                }
                AppLog.logAlert("PriceCapSavePresetCommand: Server could not process JSON string");
                // Empty disclaimer shows the generic error text; otherwise the disclaimer is
                // shown.
                showToast(AppLog.isEmpty(disclaimer) ? AppResources.getString(AppResources.StringIds.UNKNOWN_ERROR) : disclaimer, Toast.LENGTH_LONG);
            } else {
                AppLog.logAlert("PriceCapSavePresetCommand: malformed server response. Invalid action: " + action);
            }
        } catch (JSONException ex) {
            final String err = "Error processing MidPrice save preset response json: " + ex.getMessage();
            AppLog.logError(err, ex);
            showToast(AppResources.getString(AppResources.StringIds.UNKNOWN_ERROR), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Popup error message received from server.
     */
    @Override protected void showMessage(String descr) {
        AppLog.logAlert(descr);
        showToast(descr, Toast.LENGTH_LONG);
    }

    /**
     * Wraps the toast in a Runnable handed to UiUtils.runOnAppThread, so handleMessage and
     * showMessage display messages the same way. The parameters are final so the runnable can
     * capture them.
     */
    private static void showToast(final String message, final int length) {
        UiUtils.runOnAppThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Providers.getServiceProvider().getContext(), message, length).show();
            }
        });
    }
}
