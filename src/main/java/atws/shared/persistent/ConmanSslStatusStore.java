/*
 * Keeps one SslStatus per string key, with the time it was set, and turns the whole set into a
 * single string and back for storage. Each SslStatusEntry holds its data in a ParamMap. encode
 * writes each entry's encoding followed by a doubled ParamMap separator, and load splits on that
 * same SEPARATOR to rebuild the entries, so the two must agree on it. putStatus and load both
 * index entries by key, so a later entry with a repeated key replaces the earlier one.
 */
package atws.shared.persistent;

import app.core.AppLog;
import app.core.StringUtils;
import app.params.Encodable;
import app.params.Loadable;
import app.params.ParamMap;
import atws.shared.app.MiscUrlsChecker.SslStatus;
import com.connection.util.DelimitedTokenizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores Conman resolved SSL statuses together with the time they were resolved.
 */
public class ConmanSslStatusStore implements Loadable, Encodable {

    private final static String SEPARATOR = StringUtils.concat(ParamMap.separator, ParamMap.separator);

    private final Map<String, SslStatusEntry> m_entries = new HashMap<>();

    @Override
    public void load(String s) {
        // Clearing first makes load replace the current contents instead of merging into them.
        m_entries.clear();
        for(DelimitedTokenizer tk = new DelimitedTokenizer(s, SEPARATOR); tk.hasMoreTokens();) {
            SslStatusEntry entry = new SslStatusEntry(tk.nextToken());
            m_entries.put(entry.getKey(), entry);
        }
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        // Every entry, the last one included, is followed by SEPARATOR, so an empty store encodes
        // to an empty string. HashMap gives no fixed order, so the order of entries in the string
        // is unspecified.
        for(SslStatusEntry entry: m_entries.values()) {
            sb.append(entry.encode());
            sb.append(SEPARATOR);
        }
        return sb.toString();
    }

    public void putStatus(long timestamp, String key, SslStatus status) {
        SslStatusEntry entry = new SslStatusEntry(timestamp, key, status);
        AppLog.info("Conman SSL status updated:" + entry.encode());
        // Replaces any entry already held for this key.
        m_entries.put(key, entry);
    }

    /**
     * Scans all values and compares keys with AppLog.areEqual instead of doing a map lookup;
     * returns null when no entry matches.
     */
    public SslStatusEntry findStatus(String key) {
        for(SslStatusEntry entry: m_entries.values()) {
            if (AppLog.areEqual(entry.getKey(), key)) {
                return entry;
            }
        }
        return null;
    }

    public void clear() {
        m_entries.clear();
    }

    public static class SslStatusEntry implements Encodable {

        //1 - key
        //2 - ssl state
        //3 - timestamp
        ParamMap data = new ParamMap();

        public SslStatusEntry(long timestamp, String key, SslStatus status) {
            data.setString(1 , key);
            data.setLong(3 , timestamp);
            // The state is stored as status.toString() and read back through SslStatus.fromString,
            // so those two must stay inverse. A null status throws NullPointerException here.
            data.setString(2 , status.toString());
        }

        /**
         * Private because only load rebuilds entries from an encoded string.
         */
        private SslStatusEntry(String s) {
            data.load(s);
        }

        public String getKey() {
            return data.getString(1);
        }

        public SslStatus getSslState() {
            return SslStatus.fromString(data.getString(2));
        }

        public long getTimestamp() {
            return data.getLong(3);
        }

        @Override
        public String encode() {
            return data.encode();
        }
    }
}
