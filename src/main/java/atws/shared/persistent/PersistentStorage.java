/*
 * Extends PersistentSettings with the full storage contract: key-based and tagged ParamMap data,
 * data-availability flags per contract type and exchange, SSL status entries with timestamps,
 * column layout, session key, token stores, and the load, save, commit and flush lifecycle.
 */
package atws.shared.persistent;

import app.params.ParamMap;
import atws.shared.app.MiscUrlsChecker.SslStatus;
import atws.shared.ui.QuoteHeaderView.ScrollState;

import java.util.Map;

public interface PersistentStorage extends PersistentSettings {
    DataAvailabilityItem findDataAvailability(String contractType, String exchange);

    void putSslStatus(long timestamp, String key, SslStatus status);

    void setColumnLayout(ScrollState columnState);

    void setSessionKey(String key);

    void setDataAvailability(String contractType, String exchange, boolean allowed);

    byte[] loadEncrypted(String key, boolean passToCallback);

    ParamMap getTaggedData();

    void putAll(Map data);

    boolean containsKey(String key);

    boolean isDataAvailable(String contractType, String exchange);

    /**
     * Returns the ConmanSslStatusStore entry type, which gives callers the key, the SslStatus and
     * the time it was stored.
     */
    ConmanSslStatusStore.SslStatusEntry findSslStatus(String key);

    ParamMap buildTaggedData();

    void removeKey(String conIdKey);

    void reset();

    void load();

    void save();

    void commit();

    boolean isLoaded();

    void refresh();

    TokenStorage getUserSettings();

    TokenStorage getDisplaySettings();

    TokenStorage2 getAlerts();

    TokenStorage getNotifications();

    void flushAll();

    String getAccountId();

    void compact();

    Map getAllValues();

    String getSerialized();

    ScrollState getColumnLayout();
}
