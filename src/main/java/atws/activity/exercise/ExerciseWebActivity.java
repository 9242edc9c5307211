/*
 * Runs the option exercise screen through the web page desktop.html instead of a native table. The
 * subscription asks for the OPTION_EXERCISE tab, sends a handshake that carries the parameter
 * given through setRequestParam, and sends a download payload with the subscription data.
 * buildMessage routes incoming JSON by its T field: HS becomes a setAttribs message with theme and
 * language attributes, BT forwards its P object unchanged, and PR closes the activity on the
 * close-tool server call or shows a prompt. Every other path returns null, and user actions go
 * back to the page wrapped as user_input messages.
 */
package atws.activity.exercise;

import android.app.Activity;

import app.core.AppLog;
import app.core.JsonUtils;
import atws.activity.webdrv.ExchangeSubscription;
import atws.activity.webdrv.WebDrivenHost;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import web.request.DownloadPayload;
import web.request.HandshakePayload;
import web.request.NameValuePair;
import web.request.TabRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseWebActivity extends WebDrivenSubscription {
    private String requestParam;

    public void setRequestParam(String requestParam) {
        this.requestParam = requestParam;
    }

    ExerciseWebActivity(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected TabRequest.TabType getSubscriptionParams() {
        return TabRequest.TabType.OPTION_EXERCISE;
    }

    @Override
    protected HandshakePayload getStorageProvider() {
        // setRequestParam has to be called before this handshake is built; otherwise requestParam
        // is still null when it is passed on.
        return new ExchangeSubscription("1", null, requestParam);
    }

    @Override
    protected DownloadPayload getRequestBuilder() {
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(getSubscriptionData());
        return new DownloadPayload("1", pairs, null);
    }

    @Override
    protected String buildMessage(JSONObject jsonObject) {
        try {
            // P is read before the type is checked, so a message without P throws JSONException
            // even for HS, and the error is logged before null is returned.
            JSONObject params = jsonObject.getJSONObject("P");
            String type = jsonObject.getString("T");
            JSONObject piece = new JSONObject();
            if (type.equals("HS")) {
                JSONObject themes = addThemeParam(new JSONObject());
                // Language attributes are added to the object that holds the theme attributes, and
                // the result becomes the data of the setAttribs message.
                JSONObject langs = addLanguageParam(themes);
                piece.put("action", "setAttribs");
                piece.put("data", langs);
                return piece.toString();
            } else if (type.equals("BT")) {
                return params.toString();
            } else if (type.equals("PR")) {
                String targetAction = params.getString("action");
                JSONObject data = params.getJSONObject("data");
                if (AppLog.equalsValue(targetAction, "server")) {
                    String param = JsonUtils.optString(data, "param");

                    // Only the exact close-tool parameter finishes the screen; a missing param is
                    // caught by the null check, and any other value is ignored.
                    if (param != null && param.equals("tws://closetool/")) {
                        Activity activity = getActivity();
                        // The host activity may already be gone, in which case nothing is
                        // finished.
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                } else if (AppLog.equalsValue(targetAction, "prompt")) {
                    showAlert(data);
                }
            }
        } catch (JSONException ex) {
            // JSON errors are logged and fall through to the null return, so a malformed message
            // produces no outgoing text.
            AppLog.logWithFlag(ex.getMessage(), true);
        }
        return null;
    }

    @Override
    protected void handleUserAction(JSONObject action) {
        try {
            JSONObject messageReq = new JSONObject();
            messageReq.put("action", "user_input");
            messageReq.put("data", action);
            handleSentData(messageReq.toString());
        } catch (Throwable throwable) {
            // Any failure, including a checked JSONException, propagates as the original throwable
            // without being wrapped.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected String getWebAppName() {
        return "desktop.html";
    }

    @Override
    public void loadFiles(JSONArray jSONArray, WebDrivenHost webDrivenHost) {
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
