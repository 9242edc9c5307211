package atws.activity.performance;

import org.json.JSONObject;

import app.control.AllowedFeatures;
import app.control.MktDataAvailability;
import app.core.AppLog;
import atws.activity.webdrv.section.CdSectionWebApp;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.component.TwsWebView;
import lombok.SneakyThrows;
import web.request.HandshakePayload;
import web.request.TabRequest.TabType;

/**
 * Subscription for the PERF tab web app; it tracks whether the page is live so quantity changes
 * are only pushed after a handshake or retry.
 */
public class PerformanceDetailsWebAppSubscription extends CdSectionWebApp {

    private boolean active;
    /**
     * Starts at 1 so the first handshake carries a usable quantity even before setQuantity is
     * called.
     */
    private int quantity = 1;

    public PerformanceDetailsWebAppSubscription() {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.getId());
    }

    @Override
    protected TabType getSubscriptionParams() {
        return TabType.PERF;
    }

    @Override
    public void sendHandshake() {
        super.sendHandshake();
        // Sending the handshake counts as (re)activation, so later quantity changes go straight to
        // the page.
        active = true;
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        active = false;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        // The handshake always carries the last stored quantity, so values set while inactive are
        // not lost.
        return new PerformanceHandshakePayload(getTitle(), quantity);
    }

    @SneakyThrows
    public void setQuantity(int aQuantity) throws org.json.JSONException {
        quantity = aQuantity;
        // While inactive only the stored value changes, and the next handshake sends it instead of
        // a live message.
        if (active) {
            JSONObject json = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject context = new JSONObject();
            context.put("quantity", aQuantity);
            json.put("action", "user_input");
            data.put("user_action", "quantity_change");
            data.put("context", context);
            json.put("data", data);
            // For a quantity of 5 this sends
            // {"action":"user_input","data":{"user_action":"quantity_change","context":{"quantity":5}}}.
            handleSentData(json.toString());
        }
    }

    /**
     * Consider whether Performance Details tab can be shown by checking
     * MKT_DATA availability. Always fails when WebView is missing on the device.
     *
     * @return true if Performance Details tab is allowed at all and if MKT_DATA for the given security type is available.
     */
    public static boolean isAllowed(String assetClassString) {
        // This is checked first, so no WebView means false whatever the feature and market data
        // flags say.
        boolean success = TwsWebView.initWebView();
        if (!success) {
            AppLog.logAlert("PerformanceDetailsWebAppSubscription.isAllowed: is restricted since WebView is missing on device, see \"TwsWebView.cookieManagerInit()\"");
            return false;
        }

        return AllowedFeatures.isPerformanceDetailsAllowed() && MktDataAvailability.isDisplayed(assetClassString);
    }

    @Override
    protected String getWebAppName() {
        return "performance.html";
    }
}
