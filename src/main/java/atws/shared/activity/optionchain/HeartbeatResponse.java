package atws.shared.activity.optionchain;

import app.core.ExpiryData;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of an option chain, one per expiry, and the legs picked on them. The rows are built
 * from the expiry list; for futures options the second list holds the underlying of each expiry.
 */
public class HeartbeatResponse {
    private final List<DataDeliveryResult> rows = new ArrayList<DataDeliveryResult>();
    private final List<String> selection = new ArrayList<String>();
    private boolean loaded;
    private boolean active;
    private boolean dirty;
    private String expiry;

    public void bind(ExpiryData expiries, ExpiryData underlyings) {
        rows.clear();
        if (expiries != null) {
            for (int i = 0; i < expiries.size(); i++) {
                String underlying = underlyings != null && i < underlyings.size() ? underlyings.get(i) : null;
                rows.add(new DataDeliveryResult(expiries.get(i), underlying));
            }
        }
        loaded = true;
        dirty = true;
    }

    public DataDeliveryResult getRow(int index) {
        return rows.get(index);
    }

    public List<DataDeliveryResult> getPages() {
        return rows;
    }

    /**
     * The expiry that the chain shows now.
     */
    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public boolean hasExpiry(String expiry) {
        return indexOfExpiry(expiry) >= 0;
    }

    /**
     * The page of the expiry, or -1 when no row has it.
     */
    public int indexOfExpiry(String expiry) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getExpiry().equals(expiry)) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedIndex() {
        return indexOfExpiry(expiry);
    }

    /**
     * The row of the expiry shown now, or null when it has none.
     */
    public DataDeliveryResult getExpiryInfo() {
        int index = getSelectedIndex();
        return index >= 0 ? rows.get(index) : null;
    }

    public List<String> getSelection() {
        return selection;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setActive(boolean active) {
        this.active = active;
        dirty = true;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * The rows have to be bound again before they are shown.
     */
    public void resetRows() {
        loaded = false;
    }

    public void release() {
        loaded = false;
    }

    /**
     * Drops the rows, and the market data of their legs.
     */
    public void clear() {
        for (DataDeliveryResult row : rows) {
            for (LegSubscriptionSet leg : row.getLegs()) {
                leg.reset();
            }
        }
        rows.clear();
        selection.clear();
        loaded = false;
        dirty = true;
    }

    public void reset() {
        clear();
        active = false;
    }
}
