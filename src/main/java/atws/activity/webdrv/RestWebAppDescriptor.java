/*
 * Keeps a static map from web app type to URL settings, built from the "webapps" array of a JSON
 * config text. Other code looks entries up by type and can register to be told when the map is
 * rebuilt. createDescriptors fills a new map and then swaps it in whole, so types absent from the
 * new text disappear and lookups never see a half-built map. After the swap, each registered
 * listener runs.
 */
package atws.activity.webdrv;

import app.core.AppLog;

import atws.activity.webdrv.restapiwebapp.WebAppUrlParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestWebAppDescriptor {
    private final WebAppType type;
    private final WebAppUrlParams restConfig;
    private static Map<WebAppType, RestWebAppDescriptor> descriptors = new HashMap<WebAppType, RestWebAppDescriptor>();

    public WebAppUrlParams getRestConfig() {
        return restConfig;
    }

    public static RestWebAppDescriptor byType(WebAppType type) {
        RestWebAppDescriptor descriptor = descriptors.get(type);
        if (descriptor == null) {
            // A missing type is logged and null is returned, so callers must handle null.
            AppLog.logAlert("RestWebAppDescriptor.byType webapp descriptor for type " + type.getTypeName() + "not found");
        }
        return descriptor;
    }

    public static void createDescriptors(String text) throws JSONException {
        Map<WebAppType, RestWebAppDescriptor> tmp = new HashMap<WebAppType, RestWebAppDescriptor>();
        // Malformed text throws here, before the swap, which leaves the previous descriptors in
        // place.
        JSONObject root = new JSONObject(text);
        JSONArray webapps = root.optJSONArray("webapps");
        if (webapps != null) {
            for (int i = 0; i < webapps.length(); i++) {
                JSONObject obj = webapps.optJSONObject(i);
                if (obj != null) {
                    String typeStr = obj.optString("type");
                    WebAppType type = WebAppType.fromName(typeStr);
                    // Entries with an unrecognised type or an empty url are skipped; when a type
                    // repeats, the later entry replaces the earlier one.
                    if (type == WebAppType.UNKNOWN) {
                        AppLog.info("RestWebAppDescriptor.createDescriptors unknown webapp type: " + typeStr);
                        continue;
                    }
                    String uri = obj.optString("url");
                    if (AppLog.isEmpty(uri)) {
                        AppLog.info("RestWebAppDescriptor.createDescriptors no URI for webapp : " + typeStr);
                        continue;
                    }

                    WebAppUrlParams restConfig = new WebAppUrlParams()
                            .setAssetFileName(type.getTypeName())
                            .setBaseUrl(uri)
                            .setRelUrl(null)
                            .setSkipSsoAuthentication(!obj.optBoolean("sso"));

                    tmp.put(type, new RestWebAppDescriptor(type, restConfig));
                }
            }
        } else {
            // Without a webapps section an empty map is still installed and listeners are still
            // notified.
            AppLog.logAlert("HomepageSubscription.setupURL No webapps section found in columns config file");
        }
        descriptors = tmp;
        notifyListeners();
    }

    public static void clearDescriptors() {
        // Clears the current map in place without notifying listeners.
        descriptors.clear();
    }

    private RestWebAppDescriptor(WebAppType type, WebAppUrlParams restConfig) {
        this.type = type;
        this.restConfig = restConfig;
    }

    /**
     * The copy-on-write list lets a listener add or remove listeners while notifyListeners
     * iterates; registering the same Runnable twice keeps only one copy.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>(); 
    public static void addChangeListener(Runnable runnable) {
        if (!listeners.contains(runnable)){
            listeners.add(runnable);
        }
    }

    public static void removeChangeListener(Runnable runnable) {
        listeners.remove(runnable);
    }

    private static void notifyListeners() {
        for (Runnable runnable : listeners) {
            runnable.run();
        }
    }
}
