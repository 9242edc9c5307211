package atws.activity.webdrv.restapiwebapp;

import app.core.AppLog;

/**
 * Builds the URL of a REST web app from its launch parameters and loads it once the SSO
 * parameters are known; web apps that skip SSO load at once.
 */
public class RestWebAppUrlLogic implements RestWebAppSsoParamsMgr.SsoParamsListener {

    /**
     * Receiver of the ready URL, or of the SSO failure.
     */
    public interface UrlLogicCallback {
        void loadWebViewData(String url);

        void onSsoRequestFailed();
    }

    protected final WebAppUrlParams params;
    private final UrlLogicCallback callback;

    public RestWebAppUrlLogic(WebAppUrlParams urlParams, UrlLogicCallback callback) {
        this.params = urlParams;
        this.callback = callback;
    }

    public String getBaseUrl() {
        return params.getBaseUrl();
    }

    public String getAssetFile() {
        return params.getAssetFileName();
    }

    public void requestSsoAndLoad() {
        if (params.isSkipSsoAuthentication()) {
            onSsoParams(RestWebAppSsoParamsMgr.SsoParams.EMPTY);
        } else {
            RestWebAppSsoParamsMgr.requestOrGetSsoParams(this);
        }
    }

    /**
     * Stops listening for SSO parameters, so a later answer loads nothing.
     */
    public void reset() {
        RestWebAppSsoParamsMgr.removeListener(this);
    }

    @Override
    public void onSsoParams(RestWebAppSsoParamsMgr.SsoParams uiSsoParams) {
        if (uiSsoParams != null && uiSsoParams.isValid()) {
            callback.loadWebViewData(injectUrlParams(buildUrl(), uiSsoParams));
        } else {
            AppLog.logAlert("RestWebAppUrlLogic.onSsoParams: invalid SSO parameters " + uiSsoParams);
            callback.onSsoRequestFailed();
        }
    }

    @Override
    public void onSsoError(String error) {
        AppLog.logAlert("RestWebAppUrlLogic.onSsoError: " + error);
        callback.onSsoRequestFailed();
    }

    /**
     * The base URL followed by the relative URL, if any.
     */
    protected String buildUrl() {
        String base = AppLog.isNotEmpty(params.getBaseUrl()) ? params.getBaseUrl() : "";
        String rel = params.getRelUrl();
        if (AppLog.isNullOrEmpty(rel)) {
            return base;
        }
        if (base.endsWith("/") && rel.startsWith("/")) {
            return base + rel.substring(1);
        }
        if (!base.isEmpty() && !base.endsWith("/") && !rel.startsWith("/") && !rel.startsWith("?")) {
            return base + "/" + rel;
        }
        return base + rel;
    }

    /**
     * Fills the user ID and SSO token into their "{userId}" and "{token}" placeholders; an absent
     * value leaves the placeholder empty.
     */
    protected String injectUrlParams(String url, RestWebAppSsoParamsMgr.SsoParams ui_sso_params) {
        String userId = ui_sso_params != null ? ui_sso_params.getUserId() : null;
        String token = ui_sso_params != null ? ui_sso_params.getToken() : null;
        return url.replace("{userId}", AppLog.isNotEmpty(userId) ? userId : "")
                .replace("{token}", AppLog.isNotEmpty(token) ? token : "");
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + params;
    }
}
