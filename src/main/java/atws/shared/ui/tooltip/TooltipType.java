package atws.shared.ui.tooltip;

import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;

/**
 * Defines the tooltip types; each type is remembered as seen under its key
 * in the user's persistent storage.
 */
public enum TooltipType {
    WATCHLIST_LIBRARY("watchlist_library"),
    // never remembered as seen
    PRESET_ERROR_HELP("preset_error_help") {
        @Override
        public boolean isSeen() {
            return false;
        }
        @Override
        public void markSeen() {

        }

    },

    CHART_TRADER("chart_trader"),

    CASH_ROW("cash_row"),

    /**
     * getTooltip returns null for this type, so it is never displayed.
     */
    DUMMY("DUMMY") {
        @Override
        public boolean isSeen() {
            return false;
        }

        @Override
        public void markSeen() {

        }
    },
    ;

    private final String key;

    TooltipType(String key) {
        this.key = key;
    }

    public boolean isSeen() {
        PersistentStore ps = UserPersistentStorage.getStore();
        if (ps != null) {
            // This is a substring check on the joined list, so a key that is part of another
            // stored key also counts as seen.
            return ps.getShownTooltips().contains(key);
        }
        // Without a store every type is treated as not seen.
        return false;
    }

    // appends the key to the ';'-separated list of seen tooltips
    public void markSeen() {
        PersistentStore ps = UserPersistentStorage.getStore();
        // Skips existing keys to avoid duplicates; nothing is recorded while there is no store.
        if (ps != null && !ps.getShownTooltips().contains(key)) {
            ps.setShownTooltips(ps.getShownTooltips() + ";" + key);
        }
    }
}
