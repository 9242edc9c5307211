/*
 * Section subscription whose URL logic fills two placeholders in the web app URL after the base
 * class's own substitutions: {conid} from the contract ID and {newsId} from the URL-encoded news
 * ID.
 */
package atws.activity.webdrv.restapiwebapp;

import app.core.AppLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class NewsSubscription extends RestWebAppSectionSubscription2 {

    @Override
    protected RestWebAppUrlLogic createUrlLogic(WebAppUrlParams urlParams) {
        // Passes this subscription as the callback so URL-logic events come back to it.
        return new NewsUrlBuilder(urlParams, this);
    }

    private static class NewsUrlBuilder extends RestWebAppUrlLogic {
        public NewsUrlBuilder(WebAppUrlParams urlParams, UrlLogicCallback callback) {
            super(urlParams, callback);
        }

        @Override
        protected String injectUrlParams(String url, RestWebAppSsoParamsMgr.SsoParams ui_sso_params) {
            String res = super.injectUrlParams(url, ui_sso_params);
            try {
                // A zero conid or an empty news ID turns its placeholder into an empty string; the
                // news ID is form-encoded, so "a b" becomes "a+b".
                return res.replace("{conid}", AppLog.isNullOrZero(params.getConid()) ? "" : Integer.toString(params.getConid()))
                        // url-encoding of news ID
                        .replace("{newsId}", AppLog.isNullOrEmpty(params.getNewsId()) ? "" : URLEncoder.encode(params.getNewsId(), StandardCharsets.UTF_8.name()));
            } catch(UnsupportedEncodingException uee) {
                AppLog.logAlert("Can't encode article id. Cause " + uee.getMessage());
                return res;
            }
        }
    }
}
