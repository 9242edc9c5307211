/*
 * Two page kinds, each with a string value. fromValue maps a string back by exact match and
 * returns null for null, empty or unknown input. toString returns the string value.
 */
package atws.shared.activity.quotes;

import app.core.AppLog;

public enum PageType {
    WATCHLIST("watchlist"), SCANNER("scanner");

    private final String value;

    public String getValue() {
        return value;
    }

    private PageType(String value) {
        this.value = value;
    }

    public static PageType fromValue(String value) {
        if (AppLog.isNullOrEmpty(value)) {
            return null;
        }
        for (PageType type : PageType.values()) {
            if (AppLog.areEqual(type.value, value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
