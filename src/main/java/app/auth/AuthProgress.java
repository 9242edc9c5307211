/*
 * Wraps a map of login result values keyed by their JSON names and reads them back through typed
 * getters. The constructor copies the map. The string getters return the stored text, or null when
 * the key is absent. The numeric getters parse to long and fall back to 0, and isReadOnly parses a
 * boolean.
 */
package app.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of a completed login as the server sends it: the session timings, the server and
 * branding names, and an upgrade offer if there is one. The values are kept by their JSON names.
 */
public class AuthProgress {
    private final Map<String, String> m_values;

    public AuthProgress(Map<String, String> values) {
        // A null map becomes an empty one, so every getter then answers null, 0 or false. The copy
        // keeps later changes to the caller's map out of this object.
        m_values = values != null ? new HashMap<String, String>(values) : new HashMap<String, String>();
    }

    private String get(String name) {
        return m_values.get(name);
    }

    private long getLong(String name) {
        String value = get(name);
        try {
            // The value is trimmed before parsing, so " 30 " gives 30. A missing key or text such
            // as "30s" gives 0, so a result of 0 cannot be told apart from an absent value.
            return value != null ? Long.parseLong(value.trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getAccount() {
        return get("account");
    }

    public String getStatus() {
        return get("status");
    }

    public long getHeartbeatInterval() {
        return getLong("heartbeatInterval");
    }

    public long getHeartbeatTimeout() {
        return getLong("heartbeatTimeout");
    }

    public long getReconnect() {
        return getLong("reconnect");
    }

    public long getRefreshTimeout() {
        return getLong("refreshTimeout");
    }

    public long getSnapshotRefreshTimeout() {
        return getLong("snapshotRefreshTimeout");
    }

    public String getServerName() {
        return get("serverName");
    }

    public String getWaterMark() {
        return get("waterMark");
    }

    public String getUpgradeType() {
        return get("upgradeType");
    }

    public String getUpgradeMessage() {
        return get("upgradeMessage");
    }

    public String getUpgradeUrl() {
        return get("upgradeUrl");
    }

    public boolean isReadOnly() {
        // Boolean.parseBoolean is true only for "true" in any letter case; null, "yes" or "1" give
        // false.
        return Boolean.parseBoolean(get("readOnly"));
    }

    public String getShortName() {
        return get("shortName");
    }

    public String getName() {
        return get("name");
    }

    public String getLogoUrl() {
        return get("logoUrl");
    }

    public String getReadOnlyCode() {
        return get("readOnlyCode");
    }

    public String getPredefinedWatchlists() {
        return get("predefinedWatchlists");
    }

    public String getServerVersion() {
        return get("serverVersion");
    }

    public String getCloudVendor() {
        return get("cloudVendor");
    }

    public String getCloudAccessKey() {
        return get("cloudAccessKey");
    }

    public String getCloudUrl() {
        return get("cloudUrl");
    }
}
