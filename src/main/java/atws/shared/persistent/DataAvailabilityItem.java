/*
 * Holds a security type, an exchange and an allowed flag in ParamMap slots 1, 2 and 3. An item is
 * built either from those three fields or from a string that serialize produced.
 */
package atws.shared.persistent;

import app.params.ParamMap;

public class DataAvailabilityItem {

    private final ParamMap data;

    public String getSecType() {
        return data.getString(1);
    }

    public String getExchange() {
        return data.getString(2);
    }

    public void setSecType(String secType) {
        data.setString(1, secType);
    }

    public void setExchange(String exchange) {
        data.setString(2, exchange);
    }

    public boolean isAllowed() {
        return data.getBoolean(3);
    }

    public void setAllowed(boolean allowed) {
        data.setBoolean(3, allowed);
    }

    public DataAvailabilityItem(String secType, String exchange, boolean allowed) {
        data = new ParamMap();
        setSecType(secType);
        setExchange(exchange);
        setAllowed(allowed);
    }

    /**
     * Parses a string made by serialize back into the same three slots.
     */
    public DataAvailabilityItem(String s) {
        data = new ParamMap(s);
    }

    public String serialize() {
        return data.encode();
    }

    @Override
    public String toString() {
        // For example, type "A", exchange "B" and allowed true give
        // DataAvailabilityPersistentItem[secType=A, exchange=B, allowed=true].
        return "DataAvailabilityPersistentItem" + formatFields();
    }

    public String formatFields() {
        return "[secType=" + getSecType() +
                ", exchange=" + getExchange() +
                ", allowed=" + isAllowed() + "]";
    }

    /**
     * Shared default instance with an empty security type and exchange, marked as allowed.
     */
    public static DataAvailabilityItem EMPTY = new DataAvailabilityItem("", "", true);
}
