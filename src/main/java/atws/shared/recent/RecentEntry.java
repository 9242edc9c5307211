package atws.shared.recent;

import android.content.ContentValues;

/**
 * One recently used entry: its key and the time it was last used.
 */
public abstract class RecentEntry {
    private final String m_key;
    private final long m_date;

    protected RecentEntry(String key, long date) {
        m_key = key;
        m_date = date;
    }

    public String getKey() {
        return m_key;
    }

    public long getDate() {
        return m_date;
    }

    protected abstract String getKeyColumn();

    protected abstract String getDateColumn();

    /**
     * The values of the database row of this entry.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(getKeyColumn(), m_key);
        values.put(getDateColumn(), m_date);
        return values;
    }

    @Override
    public String toString() {
        return m_key;
    }
}
