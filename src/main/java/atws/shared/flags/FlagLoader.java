/*
 * Obtains a base URL for currency flag images through a links request and hands flag paths,
 * prefixed with that URL, to the shared ImageLoader. The single instance sends the links request
 * from its constructor. Until the callback sets baseUrl, loadFlag queues paths in pendingPaths and
 * getFlag returns null. When the links arrive, the callback stores the BASE_URL entry and
 * flushPending replays the queued paths.
 */
package atws.shared.flags;

import android.graphics.Bitmap;

import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;
import app.control.LinksCache;
import app.core.AppLog;
import app.core.StringUtils;
import image.ImageLoader;
import links.LinkItem;
import links.LinksCallback;
import app.remotefile.RemoteFileLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlagLoader {
    public String baseUrl;

    private static FlagLoader instance;
    /**
     * Holds paths requested while baseUrl is still null, and is also the lock that loadFlag and
     * flushPending share around the queue.
     */
    private ArrayList<String> pendingPaths = new ArrayList<String>();

    public static FlagLoader getInstance() {
        if (FlagLoader.instance == null) {
            FlagLoader.instance = new FlagLoader();
        }
        return FlagLoader.instance;
    }

    private FlagLoader() {
        // baseUrl stays null until the links callback runs, so calls made right after construction
        // are queued.
        requestFlagLoaderLinks();
    }

    public void addListener(RemoteFileLoader.FileLoadListener listener) {
        ImageLoader.getInstance().addListener(listener);
    }

    public void removeListener(RemoteFileLoader.FileLoadListener listener) {
        ImageLoader.getInstance().removeListener(listener);
    }

    public void loadFlag(String path) {
        synchronized (pendingPaths) {
            // Stash requests for postponed processing if links are pending
            if (baseUrl == null) {
                pendingPaths.add(path);
                return;
            }
        }

        // Reached only once baseUrl is set; the cache key is baseUrl + path, so path must be
        // relative to that base.
        ImageLoader.getInstance().removeFromCache(baseUrl + path);
    }

    public Bitmap getFlag(String path) {
        if (baseUrl != null) {
            // Returns null while baseUrl is unset; afterwards the key is the base plus the path,
            // e.g. base + "EUR.png".
            return ImageLoader.getInstance().markLoadFinished(baseUrl + path);
        }
        return null;
    }

    private void requestFlagLoaderLinks() {
        LinksCache.getInstance().requestLinks("fx_flag_url", new LinksCallback() {
            @Override
            public void onLinksLoaded(Map<String, List<LinkItem>> map) {
                String logOut = null;
                if (!AppLog.isEmptyMap(map)) {
                    logOut = map.toString();
                }
                AppLog.info(StringUtils.concat("requestFlagLoaderLinks.OK: ", (AppLog.isBlank(logOut) ? UiUtils.formatWithCurrency(logOut) : logOut)));
                for (final LinkItem item : map.get("fx_flag_url")) {
                    switch (item.getName()) {
                        case "BASE_URL":
                            baseUrl = item.getUrl();
                            if (!ApplicationSettings.instance.isAutoTrading()) {
                                // Replace the received base URL with the test server location
                                baseUrl = "http://test-host.example/assets/fx/flags/";
                            }
                    }
                }
                // If no BASE_URL item arrived, baseUrl is still null and flushPending leaves the
                // queue untouched for a later flush.
                flushPending();
            }

            @Override
            public void onLinksFailed(String err) {
                AppLog.debug("requestFlagLoaderLinks.failed: " + err);
            }
        });
    }

    private void flushPending() {
        synchronized (pendingPaths) {
            if (baseUrl != null) {
                for (String path : pendingPaths) {
                    // The lock is reentrant and baseUrl is non-null here, so loadFlag sends each
                    // path instead of appending to the list being iterated.
                    loadFlag(path);
                }
                pendingPaths.clear();
            }
        }
    }
    
    public static String toPngName(String currency) {
        // Appends the extension to the code, e.g. "EUR" gives "EUR.png"; a null code gives
        // "null.png" by string concatenation.
        return currency + ".png";
    }

}
