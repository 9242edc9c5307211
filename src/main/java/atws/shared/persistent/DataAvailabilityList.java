/*
 * Keeps an ordered list of DataAvailabilityItem records and stores it as one string, joining each
 * item's serialize output with a doubled ParamMap separator. load splits on the same separator to
 * rebuild the items. find returns the first item whose security type and exchange both match.
 */
package atws.shared.persistent;

import app.core.AppLog;
import app.core.StringUtils;
import app.params.Encodable;
import app.params.Loadable;
import app.params.ParamMap;
import com.connection.util.DelimitedTokenizer;

import java.util.Collection;
import java.util.Vector;

public class DataAvailabilityList implements Loadable, Encodable {

    private final static String SEPARATOR = StringUtils.concat(ParamMap.separator, ParamMap.separator);

    private final Vector<DataAvailabilityItem> m_items = new Vector<DataAvailabilityItem>();

    /**
     * Returns the live Vector, so changes made by callers affect this list and its encoding.
     */
    public Collection<DataAvailabilityItem> getItems() { return m_items; }

    public DataAvailabilityList() { }

    @Override
    public void load(String s) {
        // Clearing first makes load replace the contents rather than append to them.
        m_items.removeAllElements();
        for(DelimitedTokenizer tk = new DelimitedTokenizer(s, SEPARATOR); tk.hasMoreTokens();) {
            DataAvailabilityItem info = new DataAvailabilityItem(tk.nextToken());
            m_items.addElement(info);
        }
    }

    @Override
    public String encode() {
        // Starts as null so the first item is written without a leading separator. With no items
        // the method returns null, not an empty string.
        String s = null;
        for (int i = 0; i < m_items.size(); i++) {
            if (s == null) {
                s = m_items.elementAt(i).serialize();
            } else {
                s = StringUtils.concat(s, SEPARATOR, m_items.elementAt(i).serialize());
            }
        }
        return s;
    }

    /**
     * No duplicate check is made. Because find returns the first match, an item added later for
     * the same type and exchange is never found.
     */
    public void add(DataAvailabilityItem item) {
        m_items.addElement(item);
    }

    public DataAvailabilityItem find(String secType, String exchange) {
        for (int i = 0; i < m_items.size(); i++) {
            DataAvailabilityItem item = m_items.elementAt(i);
            if (AppLog.areEqual(item.getSecType(), secType) &&
                AppLog.areEqual(item.getExchange(), exchange)) {
                return item;
            }
        }
        return null;
    }
}
