package app.sso;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.StringUtils;
import links.LinkItem;

import atws.shared.activity.login.LanguageHelper;
import atws.shared.util.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implement enumeration of the possible SSO action.
 */
public class SsoAction implements Serializable {

    /**
     * Declared before the constants below because static initializers run in textual order; the
     * registering constructors add to this list while those constants are created, so it must
     * already exist.
     */
    private static final List<SsoAction> ALL_ACTIONS = new ArrayList<SsoAction>();

    /**
     * name string, matched against the names of returned links
     */
    private final String name;
    /**
     * action - is the string piece of the returned URL
     */
    private String action;

    /**
     * Copied unchanged into the service parameter by toUrl; it may be null, as for FEEDBACK.
     */
    private final String service;

    /**
     * Marker means the link is web access
     */
    private final boolean webAccess;
    /**
     * extraParams - additional set of the parameters the action use.
     */
    private Map<String, String> extraParams;

    /**
     * Stays null until applyLink copies a matching server link into it; hasTarget counts a
     * non-empty URL as a target even without an action.
     */
    private String url;

    /**
     * When set, applyLink keeps the server link as the URL whatever its scheme; otherwise only
     * http or https links are kept.
     */
    private boolean urlAllowed;

    public String getAction() {
        return action;
    }

    public String getService() {
        return service;
    }

    public boolean isWebAccess() {
        return webAccess;
    }

    /**
     * Returns the internal map itself, so changes made through it show up in later
     * extraParamsQuery and addClientParams results.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    protected boolean isUrlAllowed() {
        return urlAllowed;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Each constant built with the two-argument constructor uses its name as its action, is marked
     * web access and registers itself for remapAll.
     */
    public static SsoAction ACCT_MGMT = new SsoAction("ACCT_MGMT_MAIN", "AM.LOGIN");
    public static SsoAction TA_MOBILE_READONLY = new SsoAction("TA_MOBILE_READONLY", null);
    public static SsoAction TA_MARKET_DATA = new SsoAction("TA_MARKET_DATA", "AM.LOGIN");
    public static SsoAction WEB_APP_ACTION = new SsoAction("WEB_APP_ACTION", "AM.LOGIN");
    /**
     * Built with the full constructor, so its action (ACCT_MGMT_MAIN) differs from its name and it
     * is registered only by the static block below.
     */
    public static SsoAction PEND_ACC_COMPLETE_IB_APP = new SsoAction("PEND_ACC_COMPLETE_IB_APP", "ACCT_MGMT_MAIN", null, true, null, false);
    /**
     * No action is given, so hasTarget stays false until a server link supplies an action or a
     * URL.
     */
    public static SsoAction APP_COMPLETE = new SsoAction("APP_COMPLETE", null, null, true, null, false);

    public static SsoAction IBKEY_HELP_TOOL = new SsoAction("IBKEY_HELP_TOOL", "IBKEY.UTL");

    public static SsoAction FEEDBACK = new SsoAction("FEEDBACK", null);

    // the full constructor does not register the action, so these two are added here
    static {
        ALL_ACTIONS.add(PEND_ACC_COMPLETE_IB_APP);
        ALL_ACTIONS.add(APP_COMPLETE);
    }

    public SsoAction(String name, String service) {
        this(name, service, false);
    }

    /**
     * Uses the name as the action and forces web access on; only this constructor, and the
     * two-argument one through it, adds the instance to the registry.
     */
    public SsoAction(String name, String service, boolean urlAllowed) {
        this(name, name, service, true, null, urlAllowed);
        ALL_ACTIONS.add(this);
    }

    /**
     * Used by parse; the instance is not registered, so remapAll never touches it, and the given
     * map becomes extraParams itself.
     */
    public SsoAction(String name, String service, boolean webAccess, Map<String, String> params) {
        this(name, name, service, webAccess, params, false);
    }

    /**
     * @param name - service friendly name
     * @param action  - action to process on the SSO
     * @param params - additional parameters(optional)
     */
    public SsoAction(String name, String action, String service, boolean webAccess,
            Map<String, String> params, boolean urlAllowed) {
        this.name = name;
        this.action = action;
        this.service = service;
        this.webAccess = webAccess;
        // The map is kept by reference, not copied.
        this.extraParams = params;
        this.urlAllowed = urlAllowed;
    }

    /**
     * Parse Web Account Management SSO link.
     */
    public static SsoAction parse(String url) {
        SsoAction action = null;
        // parseQuery returns an empty map for a non-sso URL, so such input ends in the
        // missing-'action' alert and a null result.
        Map<String, String> result = parseQuery(url);
        if (result != null) {
            String action_value = result.get("action");
            String service_value = result.get("service");
            if ( service_value != null && action_value != null ) {
                String webAccess = result.get("webaccess");
                result.remove("action");
                result.remove("service");
                result.remove("webaccess");
                // An absent or empty webaccess defaults to true; any other value counts as true
                // only when it is exactly 'true'.
                action = new SsoAction(action_value, service_value, AppLog.isNotEmpty(webAccess) ? (Boolean.TRUE.toString().equals(webAccess)) : true, result);
            } else {
                // When both keys are missing, only the 'action' alert is logged.
                if (action_value == null) {
                    AppLog.logAlert("SSO parameter 'action' is missing in '" + url + "'");
                } else if (service_value == null) {
                    AppLog.logAlert("SSO parameter 'service' is missing in '" + url + "'");
                }
            }
        }
        return action;
    }

    private static Map<String, String> parseQuery(String url) {
        Map<String, String> result = new HashMap<String, String>();
        if (isSsoUrl(url)) { // looks like sso url
            String codeParam = url.substring(6);//example: sso://logoff?lightMode=1
            parseParams(url, result, codeParam);
        }
        return result;
    }

    private static void parseParams(String url, Map<String, String> result, String codeParam) {
        String sep = "&";
        String assignSep = "=";
        // Turning '?' into '&' lets the part before the query split the same way as the query,
        // e.g. 'logoff?lightMode=1' becomes 'logoff&lightMode=1'.
        codeParam = codeParam.replace('?', sep.charAt(0));
        ExpiryData splitParams = StringUtils.split(codeParam, sep);
        for (int i = 0; i < splitParams.size(); i++) {
            String param = splitParams.getString(i);
            ExpiryData keyValue = StringUtils.split(param, assignSep);
            // Only pieces that split into exactly a key and a value are stored; any other piece is
            // logged and skipped, and a repeated key keeps its last value.
            if (keyValue.size() == 2) {
                result.put(keyValue.get(0), keyValue.get(1));
            } else {
                AppLog.logAlert("Encountered problem parsing SSO URL: " + UiUtils.formatWithCurrency(url));
            }
        }
    }

    public static boolean isSsoUrl(String url) {
        return url.toLowerCase().startsWith("sso://");
    }

    private static boolean isHttpUrl(String url) {
        return AppLog.isNotEmpty(url) && url.matches( "^(http|https)://.*$" );
    }

    public boolean hasTarget() {
        return AppLog.isNotEmpty(action) || AppLog.isNotEmpty(url);
    }

    /**
     * Whether this is the IBKEY help tool or the web app action.
     */
    public boolean isIbKeyHelpOrWebApp() {
        // equals compares name and action, so after a remap a candidate matches only if its action
        // equals the constant's current action.
        return IBKEY_HELP_TOOL.equals(this) || WEB_APP_ACTION.equals(this);
    }

    @Override public String toString() {
        return "SsoAction:" +
            name + ":" +
                (AppLog.isNotEmpty(action) ? action + ";" : "NO action;") +
                (AppLog.isNotEmpty(service) ? service +  ";" : "") +
                (AppLog.isNotEmpty(url) ? "URL=" + url +  ";" : "");
    }

    @Override public boolean equals(Object o) {
        // Only name and action are compared; service, web access, parameters and URL are ignored.
        if (o == null || this.getClass() != o.getClass()) return false;
        SsoAction that = (SsoAction) o;
        return AppLog.areEqual(this.name, that.name) && AppLog.areEqual(this.action, that.action);
    }

    /**
     * replace original action with one specified by server
     */
    private void applyLink(List<LinkItem> links) {
        // Only the first link carrying this action's name is applied; the loop breaks after it.
        for (int i = 0; i < links.size(); i++) {
            LinkItem link = links.get( i );
            String linkName = link.getName();
            if (name.equals(linkName)) {
                String linkUrl = link.getLink();
                Map<String, String> linkParams = new HashMap<String, String>();
                if (linkUrl.startsWith("sso://")) {
                    linkParams = parseQuery(linkUrl);
                } else {
                    parseParams(linkUrl, linkParams, linkUrl);
                }
                String linkAction = linkParams.get("action");
                // The action key is removed here so that it is not also copied into extraParams.
                if (linkAction != null) {//remap action keeping all other params
                    action = linkAction;
                    linkParams.remove("action");
                    AppLog.info(UiUtils.formatWithCurrency(String.format("sso link '%s' action remapped to '%s'", name, linkAction)));
                }
                if (!linkParams.isEmpty()) {
                    if (extraParams == null) {
                        extraParams = new HashMap<String, String>();
                    }
                    // Link values overwrite existing entries that have the same key.
                    for (String key : linkParams.keySet()) {
                        String value = linkParams.get(key);
                        extraParams.put(key,value);
                    }
                    AppLog.info(UiUtils.formatWithCurrency(String.format("sso link '%s' extraParams added: '%s'", name, linkParams)));
                }
                if (isUrlAllowed()) {
                    url = linkUrl;
                    if (AppLog.isEnabled()) {
                        AppLog.info(UiUtils.formatWithCurrency(String.format("sso link: action '%s' was updated to use url=%s.", name, url)));
                    }
                } else if (isHttpUrl(linkUrl)) {
                    url = linkUrl;
                    if (AppLog.isEnabled()) {
                        AppLog.info(UiUtils.formatWithCurrency(String.format("sso link: action '%s' was updated to use (http|https) url=%s.", name, url)));
                    }
                }
                break;
            }
        }
    }

    public String extraParamsQuery() {
        // Each pair gets a leading '&' so the result can follow other parameters directly, e.g.
        // {lang=en} gives '&lang=en'; values are not URL-encoded and the HashMap order is
        // unspecified.
        if (extraParams == null || extraParams.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : extraParams.keySet()) {
            sb.append("&").append(key).append("=").append(extraParams.get( key ));
        }
        return sb.toString();
    }

    public String toUrl(String extra) {
        StringBuilder sb = new StringBuilder("sso://");
        sb.append("action").append("=").append(action).append("&");
        sb.append("service").append("=").append(service).append("&");
        sb.append("webaccess").append("=").append(webAccess);
        // extra is joined with one '&' and otherwise added as given.
        if (AppLog.isNotEmpty(extra)) {
            sb.append("&").append(extra);
        }
        return sb.toString();
    }

    /**
     * Apply links and replace original actions with one specified by server if one has specified
     */
    public static void remapAll(List<LinkItem> links) {
        // Only registered actions are visited; instances made by parse or by the four-argument
        // constructor are skipped.
        for (SsoAction sso : ALL_ACTIONS) {
            sso.applyLink(links);
        }
    }

    /**
     * Convert serviceIds string to map
     * @param serviceIds - ';' separated serviceIds string
     */
    public static Map<String, String> parseServiceIds(String serviceIds) {
        Map<String,String> map = new HashMap<String, String>();
        // StringTokenizer drops empty tokens, so 'a;;b' yields serviceID1=a and serviceID2=b, with
        // no gap in the numbering.
        StringTokenizer st = new StringTokenizer(serviceIds, ";");
        int serviceCounter = 0;
        while (st.hasMoreTokens()) {
            String serviceId = st.nextToken();
            serviceCounter++;
            map.put("serviceID" + serviceCounter, serviceId);
        }
        return map;
    }

    /**
     * Add parametres common for all URLs. Those encode information about client environment.
     */
    public void addClientParams() {
        // Creates the map on first use; repeated calls overwrite the same four keys rather than
        // adding more.
        if (extraParams == null) {
            extraParams = new HashMap<String, String>();
        }
        String theme = UiUtils.getThemeName();
        extraParams.put("lang", LanguageHelper.getCurrentLanguage());
        extraParams.put("IB_THEME", theme);
        extraParams.put("IB_PLATFORM", "android");
        extraParams.put("referrer", "tws-android");
    }

    public static boolean isNotFeedback(SsoAction ssoAction) {
        // A null argument gives false; otherwise only the action strings are compared, against
        // FEEDBACK's current, possibly remapped, action.
        return ssoAction != null && !AppLog.areEqual(SsoAction.FEEDBACK.getAction(), ssoAction.getAction());
    }
}
