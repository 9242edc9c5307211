/*
 * Requests the "SSO" link set from LinksCache. On success it logs the whole map and passes the
 * "SSO" entry to SsoAction.remapAll. Failures are only logged at debug level.
 */
package atws.shared.activity.links;

import app.control.LinksCache;

import app.core.AppLog;
import app.core.StringUtils;

import app.sso.SsoAction;

import atws.shared.util.UiUtils;

import java.util.List;
import java.util.Map;

import links.LinkItem;
import links.LinksCallback;

public class SsoLinks {

    public static void loadSsoLinks() {
        LinksCache.getInstance().requestLinks("SSO", new LinksCallback() {
            @Override
            public void onLinksReceived(final Map<String, List<LinkItem>> map) {
                String value = null;
                if (!AppLog.isNullOrEmpty(map)) {
                    value = map.toString();
                }
                AppLog.info(StringUtils.concat((Object) "requestSsoLinks.OK: ", AppLog.isNotEmpty((CharSequence) value) ? (Object) UiUtils.formatWithCurrency(value) : (Object) value));
                // A map without the "SSO" key passes null to remapAll.
                SsoAction.remapAll(map.get("SSO"));
            }

            @Override
            public void onLinksFailed(String error) {
                AppLog.debug("requestSsoLinks.failed: " + error);
            }
        });
    }
}
