/*
 * Subscription behind the order web app: it names the app page and tab type, sends the contract
 * spec at handshake, and translates messages between the web app and the native UI. buildMessage
 * turns incoming messages into replies or callback calls, getUserActionParam and handleUserAction
 * route user input, and onSubscribed keeps a contract record listener registered until gamma
 * arrives. The callback field is set while a fragment is attached and cleared on unbind, so every
 * callback use either checks for null or runs right after attach.
 */
package atws.activity.swiftorder;

import android.app.Activity;

import fields.FieldIds;
import fields.FieldSet;

import app.control.ContractRecord;
import app.control.Control;
import app.core.AppLog;
import app.core.JsonUtils;

import atws.activity.base.ActivityHost;
import atws.activity.webdrv.ExchangeSubscription;
import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;

import java.util.ArrayList;

import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.NameValuePair;
import web.request.TabRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwiftOrderSubscription extends WebDrivenSubscription {
    private String conidExchange;
    private final FieldSet requestType = new FieldSet(FieldIds.GAMMA);
    private ContractRecord record;
    private RecordDispatcher recordListener;
    private SwiftOrderCallback callback;
    /**
     * Last working quantity from the web app, kept so it can be replayed to a fragment that
     * attaches later; null until one arrives.
     */
    private String workingQty = null;

    SwiftOrderSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    public void setConidExchange(final String conidExchange) {
        this.conidExchange = conidExchange;
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.SWIFT;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        // Sends whatever contract spec setConidExchange last stored, or null if it was never
        // called.
        return new ExchangeSubscription("1", null, conidExchange);
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(getSubscriptionData());
        return new DownloadPayload("1", params, null);
    }

    @Override
    public void loadFiles(JSONArray files, WebDrivenHost webHost) {
        // Nothing to load.
    }

    @Override
    protected String getWebAppName() {
        return "swift.html";
    }

    @Override
    protected String buildMessage(JSONObject message) {
        try {
            JSONObject body = message.getJSONObject("P");
            String t = message.getString("T");
            if ( t.equals("HS")) {
                // A handshake is answered with a setAttribs body carrying the theme and language
                // parameters.
                JSONObject payload = addThemeParam( new JSONObject());
                payload = addLanguageParam( payload);
                body = new JSONObject();
                body.put("action", "setAttribs");
                body.put("data", payload);
            } else if ( t.equals("BT")) {
            } else if ( t.equals("BC")) {
                final String action = body.getString("action");
                final JSONObject data = body.getJSONObject("data");
                if (AppLog.equalsIgnoreEmpty(action, "contract_data")) {
                    // A contract_data message without working_qty clears the stored value to null,
                    // which the activity shows as the plain orders label.
                    workingQty = data.has("working_qty") ? data.getString("working_qty") : null;
                    if (callback != null) {
                        callback.updateLiveOrders(workingQty);
                    }
                }
                // The reply to this type is an empty JSON object rather than the received body.
                body = new JSONObject();
            } else if ( t.equals("PR")) {
                final String action = body.getString("action");
                final JSONObject data = body.getJSONObject("data");
                if (AppLog.equalsIgnoreEmpty(action, "prompt")) {
                    showAlert(data);
                } else if (AppLog.equalsIgnoreEmpty(action, "server")) {
                    String param = JsonUtils.optString(data, "param");
                    // Only this exact param closes the screen, by finishing the host activity if
                    // one is present.
                    if (param != null && param.equals("tws://closetool/")) {
                        Activity a = getActivity();
                        if (a != null) {
                            a.finish();
                        }
                    }
                }
                body = null;
            } else {
                body = null;
            }

            return body != null ? body.toString() : null;
        } catch (JSONException e) {
            AppLog.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    @Override
    protected String getUserActionParam(JSONObject action, String ideaTitle) throws JSONException {
        JSONObject action2 = new JSONObject();
        boolean ideaExists = false;
        if (ideaTitle.equals("user_msg_input")) {
            wrapInputMessage(action2, action);
            ideaExists = true;
        } else if (ideaTitle.equals("twsaction")) {
            JSONObject data = JsonUtils.optJSONObject(action, "data");
            if (data != null) {
                // A twsaction data object without user_action makes getString throw a
                // JSONException to the caller.
                String userAction = data.getString("user_action");
                if (callback != null) {
                    if (userAction.equals("consolidated")) {
                        callback.showConsolidatedDialog();
                    } else if (userAction.equals("snapshot")) {
                        callback.showSnapshotDialog();
                    }
                }
            }
        } else if (!AppLog.isEmpty((CharSequence) ideaTitle)) {
            AppLog.logAlert(String.format("SwiftOrderSubscription.preProcessCustomSentData: ignoring type=%s( data=%s )", ideaTitle, action));
        }
        return ideaExists ? action2.toString() : null;
    }
    
    @Override
    protected void handleUserAction(JSONObject postData) {
        try {
            // Wraps the posted data as a user_msg_input action before handing it on; any failure
            // is rethrown unchecked.
            JSONObject changedData = new JSONObject();
            changedData.put("action", "user_msg_input");
            changedData.put("data", postData);
            handleSentData(changedData.toString()); 
        } catch (Throwable dataToSend) {
            throw sneakyThrow(dataToSend);
        }
    }

    private void setCallback(SwiftOrderCallback callback) {
        // null detaches the UI.
        this.callback = callback;
    }

    @Override
    protected boolean isDeferred() {
        return true;
    }

    @Override
    protected void onSubscribed() {
        super.onSubscribed();
        // The listener stays registered only until the record reports a non-null gamma, then
        // removes itself.
        record = Control.getInstance().requestContract(conidExchange);
        this.recordListener = new RecordDispatcher (new RecordListener() {
            @Override
            public void updateFromRecord(ContractRecord record) {
                //once gamma is downloaded - stop listening for updates
                if (record.getGamma() != null) {
                    SwiftOrderSubscription.this.record.removeListener(recordListener);
                }
            }
        }, requestType);
        record.addListener(this.recordListener);
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        // Relies on onSubscribed having run first to set record and recordListener.
        record.removeListener(recordListener);
    }

    @Override
    protected void onAttachBase(ActivityHost ownerFragment) {
        // The owner must implement SwiftOrderCallback or the cast throws; the stored working
        // quantity is pushed at once so a fresh UI shows the current count.
        setCallback( (SwiftOrderCallback)ownerFragment);
        callback.updateLiveOrders(workingQty);
        super.onAttachBase(ownerFragment);
    }
    
    @Override
    protected void onUnbindBaseHook(ActivityHost callback) {
        setCallback( null );
        super.onUnbindBaseHook(callback);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged, and
        // the declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
