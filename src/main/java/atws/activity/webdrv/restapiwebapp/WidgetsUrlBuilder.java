/*
 * Builds a web app URL for a contract: after the base class's substitutions it fills {conid} and,
 * when a widget list was given, sets a widgets query parameter listing the widget tags. The conid
 * is taken from the URL params at construction and can be updated with setConid before the next
 * build.
 */
package atws.activity.webdrv.restapiwebapp;

import app.core.AppLog;
import app.core.NetworkIdentity;

import atws.shared.persistent.CdSectionWrapperId;

import java.util.Collections;
import java.util.List;

public class WidgetsUrlBuilder extends RestWebAppUrlLogic {

    private int conid;
    /**
     * An unmodifiable view, or null; a null or empty list leaves the widgets parameter untouched.
     */
    private final List<CdSectionWrapperId> widgets;

    public void setConid(int m_conid) {
        this.conid = m_conid;
    }

    public WidgetsUrlBuilder(WebAppUrlParams urlParams, UrlLogicCallback callback) {
        this(urlParams, callback, null);
    }
    public WidgetsUrlBuilder(WebAppUrlParams urlParams, UrlLogicCallback callback, List<CdSectionWrapperId> widgets) {
        super(urlParams, callback);
        this.conid = urlParams.getConid();
        // make unmodifiable if not null
        this.widgets = widgets != null ? Collections.unmodifiableList(widgets) : null;
    }

    @Override
    protected String injectUrlParams(String url, RestWebAppSsoParamsMgr.SsoParams ui_sso_params) {
        String res = super.injectUrlParams(url, ui_sso_params);

        StringBuilder sb = new StringBuilder(res);
        // The {conid} placeholder is filled next; zero gives an empty value, so "c={conid}"
        // becomes "c=".
        res = sb.toString();
        // replace conid placeholder
        res = res.replace("{conid}", AppLog.isNullOrZero(conid) ? "" : Integer.toString(conid));

        if (!AppLog.isNullOrEmpty(widgets)) {
            if (res.contains("widgets=")) {
                // analyse if it contains param "widgets" with empty value and replace with the new value if any
                res = replaceWidgetsParamValue(res, widgets);
            } else {
                res = appendWidgetsParam(res, widgets);
            }
        }

        return res;
    }

    static String replaceWidgetsParamValue(String url, List<CdSectionWrapperId> wids) {
        int ix = url.indexOf("widgets=");
        // Acts only when "widgets=" occurs after the first character of the URL.
        if (ix > 0) {
            String widgetsStr = joinWidgetIds(wids);
            // Keeps the text up to and including "widgets=" (8 characters) and everything from the
            // next "&"; for example, "a?widgets=&b=1" with tags x and y becomes
            // "a?widgets=x,y&b=1". Any existing value is overwritten, and with no following "&"
            // everything after "widgets=" is replaced.
            if (AppLog.isNotEmpty(widgetsStr)) {
                // look for next param
                int ix2 = url.indexOf("&", ix);
                // replace empty param value with the actual one
                url = new StringBuilder().append(url.substring(0, ix+8)).append(widgetsStr).append((ix2 > 0) ? url.substring(ix2) : "").toString();
            }
        }
        if (NetworkIdentity.getInstance() != null && NetworkIdentity.getInstance().isRooted()) {
            AppLog.warn("ContractRestWebAppLogic.replaceWidgetsParamValue new URI: " + url);
        }
        return url;
    }

    static String appendWidgetsParam(String url, List<CdSectionWrapperId> wids) {
        String widgetsStr = joinWidgetIds(wids);
        // append to the end
        if (AppLog.isNotEmpty(widgetsStr)) {
            url = new StringBuilder(url)
                    .append(url.contains("?")? "&" : "?")
                    .append("widgets=")
                    .append(widgetsStr)
                    .toString();
        }
        if (NetworkIdentity.getInstance() != null && NetworkIdentity.getInstance().isRooted()) {
            AppLog.warn("ContractRestWebAppLogic.appendWidgetsParam new URI: " + url);
        }
        return url;
    }

    static String joinWidgetIds(List<CdSectionWrapperId> wids) {
        // construct widget IDs param list
        StringBuilder wsb = new StringBuilder();
        if (!AppLog.isNullOrEmpty(wids)) {
            for (CdSectionWrapperId w : wids) {
                wsb.append(w.getTag()).append(",");
            }
        }
        // trim last comma
        int wsbLen = wsb.length();
        // Each tag is followed by a comma, so tags A and B give "A,B," and the trailing comma is
        // cut to give "A,B"; no tags gives null.
        if (wsb.length() > 1) {
            return wsb.subSequence(0, wsbLen - 1).toString();
        }
        return null;
    }
}
