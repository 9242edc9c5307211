/*
 * Maps web app type names from config text to constants; fromName returns the first constant whose
 * name matches, and UNKNOWN when none does.
 */
package atws.activity.webdrv;

import app.core.AppLog;

public enum WebAppType {
    UNKNOWN("unknown"),
    FUNDAMENTALS("fundamentals"),
    HOMEPAGE("home"),
    NEWS_READER("news-reader");

    private final String typeName;

    public static WebAppType fromName(String name) {
        for (WebAppType type : values()) {
            if (AppLog.matches(type.typeName, name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public String getTypeName() {
        return typeName;
    }

    WebAppType(String typeName) {
        this.typeName = typeName;
    }
}
