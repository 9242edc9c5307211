/*
 * Four configuration sources, paper or live and local or cloud, each tied to the string value used
 * to store it.
 */
package atws.shared.activity.base;

import app.core.AppLog;

public enum ConfigSource {
    PAPER_CONFIG("local_paper"),
    PAPER_CLOUD("cloud_paper"),
    LIVE_CONFIG("local_prod"),
    LIVE_CLOUD("cloud_prod");

    private final String m_value;

    public String getValue() {
        return m_value;
    }

    ConfigSource(String value) {
        m_value = value;
    }

    /**
     * Returns the first constant whose value matches under AppLog.equalsIgnoreEmpty, or null when
     * none does.
     */
    public static ConfigSource fromValue(String s) {
        for (ConfigSource watchlistSource : ConfigSource.values()) {
            if (AppLog.equalsIgnoreEmpty(s, watchlistSource.m_value)) {
                return watchlistSource;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "WatchlistSource:" + name();
    }
}
