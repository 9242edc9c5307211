/*
 * Builds the extra JSON for a request that reads stored lists: a "WL" object holds the tab (system
 * or user) and, unless the mode is dual, the list-type prefix.
 */
package atws.activity.ccpcloud;

import org.json.JSONException;
import org.json.JSONObject;

import atws.shared.scanner.WatchlistToCcpStorageMgr;
import web.request.HandshakePayload;

public class ScannerWatchlistRequest extends HandshakePayload {
    private final WatchlistToCcpStorageMgr.WatchlistSource tab;
    private final WatchlistLibraryWebAppSubscription.ListMode type;

    public ScannerWatchlistRequest(WatchlistToCcpStorageMgr.WatchlistSource tab, WatchlistLibraryWebAppSubscription.ListMode type) {
        super("1", null);
        this.tab = tab;
        this.type = type;
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        JSONObject extended = new JSONObject();
        json.put("WL", extended);
        // Any tab other than SYSTEM, including null, is sent as "USER".
        extended.put("TAB", tab == WatchlistToCcpStorageMgr.WatchlistSource.SYSTEM ? "SYSTEM" : "USER");
        // In dual mode no "SC" key is written, so the request names only the tab.
        if (type != WatchlistLibraryWebAppSubscription.ListMode.DUAL) {
            extended.put("SC", type.getPrefix());
        }
    }

}
