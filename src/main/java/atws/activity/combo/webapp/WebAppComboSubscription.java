/*
 * Connects the combo web app to the platform. setContract stores the contract fields,
 * getStorageProvider wraps them in a WebAppComboRequest for the handshake, and buildMessage passes
 * on only "BT" and "PR" payloads as strings. setContract must be called before the handshake
 * payload is built, which WebAppComboFragment does right after construction. Incoming file lists
 * and user actions are only logged as alerts.
 */
package atws.activity.combo.webapp;

import android.app.Activity;

import app.core.AppLog;

import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;

import app.prompt.ContractSpec;
import app.prompt.SecType;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.NameValuePair;
import web.request.TabRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppComboSubscription extends WebDrivenSubscription<WebAppComboActivity> {
    private String conid;
    private String exchange;
    private String secType;
    private String strikeSecType;
    private String symbol;

    public WebAppComboSubscription(Activity act) {
        // The subscription key comes from the activity, and the reload policy is ALWAYS.
        super(BaseSubscription.keyOf(act), WebDrivenSubscription.ReloadPolicy.ALWAYS);
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.COMBO;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        return new WebAppComboRequest(this.conid, this.symbol, this.secType, this.exchange, this.strikeSecType);
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(getSubscriptionData());
        // The download request holds one parameter, the base class's subscription data.
        return new DownloadPayload("1", params, null);
    }

    @Override
    protected String buildMessage(JSONObject message) {
        try {
            JSONObject result = message.getJSONObject("P");
            String type = message.getString("T");
            if (AppLog.isEnabled()) {
                AppLog.info(String.format("WebAppComboSubscription.preProcessReceivedData: type=%s (data=%s)", new Object[]{type, message}));
            }
            if (AppLog.areEqual(type, "HS")) {
                result = null;
            } else if (!AppLog.equalsIgnoreEmpty(type, "BT") && !AppLog.equalsIgnoreEmpty(type, "PR")) {
                if (AppLog.equalsIgnoreEmpty(type, "IN") && result.length() == 0) {
                    result = null;
                } else {
                    AppLog.logAlert(String.format("WebAppComboSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", new Object[]{type, message}));
                    result = null;
                }
            }
            if (result != null) {
                return result.toString();
            }
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    @Override
    protected ContractSelectedParcelable createContractDetails(String symbol2, String secType2) {
        // If the symbol parses into a ContractSpec with legs, the BAG code is used as the security
        // type, otherwise the stored strikeSecType; the quote symbol is then replaced with the
        // stored underlying symbol.
        ContractSelectedParcelable info = super.createContractDetails(symbol2, new ContractSpec(symbol2).hasLegs() ? SecType.BAG.getCode() : this.strikeSecType);
        info.getQuote().setSymbol(this.symbol);
        return info;
    }

    @Override
    protected void wrapInputMessage(JSONObject inputMessage, JSONObject clientData) throws JSONException {
        super.wrapInputMessage(inputMessage, clientData);
        // Adds "V":"1" after the base class has wrapped the message, so it overrides any "V"
        // written there.
        inputMessage.put("V", "1");
    }

    @Override
    protected String getWebAppName() {
        // Name of the web page this subscription loads.
        return "combo.html";
    }

    @Override
    public void loadFiles(JSONArray fileList, WebDrivenHost consumer) {
        AppLog.logAlert(String.format("WebAppComboSubscription.filesReceived: fileList=%s, consumer=%s)", new Object[]{fileList, consumer}));
    }

    @Override
    protected void handleUserAction(JSONObject data) {
        AppLog.logAlert(String.format("WebAppComboSubscription.replyToPrompt: data=%s)", new Object[]{data}));
    }

    public void setContract(String conid2, String symbol2, String secType2, String exchange2, String selectedSecType) {
        this.conid = conid2;
        this.symbol = symbol2;
        this.secType = secType2;
        this.exchange = exchange2;
        this.strikeSecType = selectedSecType;
    }
}
