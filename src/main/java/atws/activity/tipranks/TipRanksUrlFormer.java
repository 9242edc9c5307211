/*
 * Holds the TipRanks widget URLs from the links cache together with a short-lived token, and
 * builds widget URLs from them. requestLinks fetches the tipranks link group, and parseLinks
 * replaces the static instance only when all four URLs are present. getUrl throws
 * TokenNotValidException when the token was never set or is older than thirty minutes. Callers
 * then send a TipRanksRequest to the API URL through sendRequest, store the reply with setToken
 * and retry. sendRequest runs an HttpFetchTask and posts a timeout cancellation on a Handler
 * created lazily.
 */
package atws.activity.tipranks;

import android.os.Handler;

import app.control.LinksCache;
import app.core.AppLog;
import app.core.StringUtils;

import atws.app.ClientManager;

import atws.shared.util.UiUtils;

import web.request.HttpFetchTask;

import links.LinkItem;
import links.LinksCallback;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TipRanksUrlFormer {
    private static TipRanksUrlFormer instance;
    private String analystUrl;
    private String apiUrl;
    private String coverageUrl;
    private Handler handler;
    private HttpFetchTask request;
    private String supportUrl;
    private String token;
    /**
     * Starts at 0, so a new instance reports its token as expired until setToken is called.
     */
    private long tokenTimestamp = 0;

    private TipRanksUrlFormer(String apiUrl, String supportUrl, String coverageUrl, String analystUrl) {
        this.apiUrl = apiUrl;
        this.supportUrl = supportUrl;
        this.coverageUrl = coverageUrl;
        this.analystUrl = analystUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setToken(String token) {
        this.token = token;
        tokenTimestamp = System.currentTimeMillis();
    }

    public static TipRanksUrlFormer getInstance() {
        return instance;
    }

    /**
     * Keys are matched by hash code and then by equals, mapping api, support, coverage and analyst
     * to indexes 0 to 3. Other keys are ignored, and a repeated key keeps its last link.
     */
    public static void parseLinks(List<LinkItem> items) {
        String apiUrlBuf = null;
        String supportUrlBuf = null;
        String coverageUrlBuf = null;
        String analystUrlBuf = null;
        for (LinkItem item : items) {
            String key = item.getKey();
            int index = -1;
            switch (key.hashCode()) {
                case -1854767153:
                    if (key.equals("support")) {
                        index = 1;
                    }
                    break;
                case -864330622:
                    if (key.equals("analyst")) {
                        index = 3;
                    }
                    break;
                case -351767064:
                    if (key.equals("coverage")) {
                        index = 2;
                    }
                    break;
                case 96794:
                    if (key.equals("api")) {
                        index = 0;
                    }
                    break;
            }
            switch (index) {
                case 0:
                    apiUrlBuf = item.getLink();
                    break;
                case 1:
                    supportUrlBuf = item.getLink();
                    break;
                case 2:
                    coverageUrlBuf = item.getLink();
                    break;
                case 3:
                    analystUrlBuf = item.getLink();
                    break;
                default:
                    break;
            }
        }
        // A group missing any of the four keys leaves the previous instance, or null, in place.
        if (!(apiUrlBuf == null || supportUrlBuf == null || coverageUrlBuf == null || analystUrlBuf == null)) {
            instance = new TipRanksUrlFormer(apiUrlBuf, supportUrlBuf, coverageUrlBuf, analystUrlBuf);
        }
    }

    public static void clearInstance() {
        instance = null;
    }

    public static void requestLinks(final Runnable onFinishRunnable) {
        LinksCache.getInstance().requestLinks("tipranks", new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> response) {
                String errMsg = null;
                // The response text goes into the log only when the map is non-empty.
                if (!AppLog.isEmptyMap(response)) {
                    errMsg = response.toString();
                }
                AppLog.info(StringUtils.concat((Object) "requestTipRanksLinks.OK: ", AppLog.isNotEmpty((CharSequence) errMsg) ? (Object) UiUtils.formatWithCurrency(errMsg) : (Object) errMsg));
                // A response without a "tipranks" entry leaves any existing instance untouched.
                List<LinkItem> items = AppLog.isEmptyMap(response) ? null : response.get("tipranks");
                if (items != null) {
                    TipRanksUrlFormer.parseLinks(items);
                }
                // The callback runs after any reply, even one without tipranks links, but never
                // from onError.
                if (onFinishRunnable != null) {
                    onFinishRunnable.run();
                }
            }

            @Override
            public void onError(String errorMessage) {
                AppLog.debug("requestTipRanksLinks.failed: " + errorMessage);
            }
        });
    }

    /**
     * Token validity is checked before the widget type, so SUPPORT also needs a fresh token.
     * Example: COVERAGE for ticker IBM on a light theme with language EN gives
     * coverageUrl?ticker=IBM&token=<token>&color=white&client=android&lang=en, while SUPPORT just
     * appends the ticker to supportUrl.
     */
    public String getUrl(WidgetType type, String ticker) throws TokenNotValidException {
        if (isTokenExpired()) {
            throw new TokenNotValidException();
        }
        String color;
        if (UiUtils.isLightTheme()) {
            color = "white";
        } else {
            color = "dark";
        }
        String lang = ClientManager.initAlertService().getLanguage().toLowerCase();
        switch (type) {
            case SUPPORT:
                return supportUrl + ticker;
            case COVERAGE:
                return coverageUrl + "?ticker=" + ticker + "&token=" + token + "&color=" + color + "&client=android&lang=" + lang;
            case ANALYSIS:
                return analystUrl + "?ticker=" + ticker + "&token=" + token + "&color=" + color + "&client=android&lang=" + lang;
            default:
                return "";
        }
    }

    private boolean isTokenExpired() {
        // 1800000 ms is 30 minutes: a token set at time t is accepted until t + 1,800,000 and
        // rejected from the next millisecond.
        return System.currentTimeMillis() > tokenTimestamp + 1800000;
    }

    public void sendRequest(final HttpFetchTask.FetchListener listener) {
        // Created on the first call with the calling thread's looper, which then runs every
        // timeout runnable.
        if (handler == null) {
            handler = new Handler();
        }
        // Only the latest request is tracked in the field. Each timeout checks its own request.
        final HttpFetchTask task = new HttpFetchTask();
        request = task;
        // cancels the request if it is still running after the listener's timeout
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A task that is already cancelled is left alone, and the field is cleared only
                // when no newer request has replaced it.
                if (!task.isCancelled()) {
                    AppLog.warn("TipRanksUrlFormer.httpRequest cancelled by timeout for URL: " + listener.getUrl());
                    task.cancel(true);
                    if (request == task) {
                        request = null;
                    }
                }
            }
        }, listener.getTimeout());
        // The request field still holds the task assigned just above, since both steps run on the
        // same thread.
        request.execute(new HttpFetchTask.FetchListener[]{listener});
        if (AppLog.isEnabled()) {
            AppLog.info("TipRanks request with URL:" + listener.getUrl());
        }
    }

    /**
     * Expects a JSON object with boolean isSupported, hasSummary and hasDetailed; a missing key or
     * text that is not JSON throws JSONException.
     */
    public SupportInfo parseSupport(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        return new SupportInfo(json.getBoolean("isSupported"), json.getBoolean("hasSummary"), json.getBoolean("hasDetailed"));
    }

    /**
     * Replaces every stored URL with a bare scheme prefix, so URLs built afterwards carry no host
     * from the links.
     */
    public void resetUrls() {
        apiUrl = "http://";
        supportUrl = "http://";
        analystUrl = "http://";
        coverageUrl = "http://";
    }

    public enum WidgetType {
        SUPPORT,
        COVERAGE,
        ANALYSIS
    }

    /**
     * Thrown by getUrl when the token has expired; as a non-static inner class each instance
     * belongs to a TipRanksUrlFormer.
     */
    public class TokenNotValidException extends Exception {
    }


    public static class SupportInfo {
        public boolean hasDetailed;
        public boolean hasSummary;
        public boolean isSupported;

        SupportInfo(boolean isSupported, boolean hasSummary, boolean hasDetailed) {
            this.isSupported = isSupported;
            this.hasSummary = hasSummary;
            this.hasDetailed = hasDetailed;
        }
    }

    /**
     * Listener for one GET to a fixed URL with no referer or user agent. Subclasses supply
     * onSuccess and may override onResult, calling super to keep the routing.
     */
    public static abstract class TipRanksRequest implements HttpFetchTask.FetchListener {
        private String url;

        public abstract void onSuccess(String str);

        public TipRanksRequest(String url) {
            this.url = url;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public String getUrl() {
            return this.url;
        }

        @Override
        public String getTag() {
            return "tipranks";
        }

        @Override
        public String getReferer() {
            return null;
        }

        @Override
        public String getUserAgent() {
            return null;
        }

        @Override
        public int getTimeout() {
            return 5000;
        }

        /**
         * A cancellation by timeout reports nothing to the caller here.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onResult(int status, String response, String requestId) {
            // Only HTTP 200 counts as success; any other status, such as 401 or 500, goes to
            // onError, which logs the URL, status and request id.
            if (status == HttpURLConnection.HTTP_OK) {
                onSuccess(response);
            } else {
                onError(status, response, requestId);
            }
        }

        @Override
        public void onError(int status, String errorMessage, String requestId) {
            AppLog.logAlert("TipRanks request error: " + url + " code: " + status + " message: " + errorMessage + " requestId: " + requestId);
        }
    }
}
