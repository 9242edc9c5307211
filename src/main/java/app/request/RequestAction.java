package app.request;

import app.core.AppLog;

/**
 * Watchlist request actions, each with a one-letter code written into the ACTION field.
 */
public enum RequestAction {
    CLOSE {
        @Override
        public String getCode() {
            return "U";
        }
    },
    GET {
        @Override
        public String getCode() {
            return "G";
        }
    },
    SAVE {
        @Override
        public String getCode() {
            return "S";
        }
    },
    LIST {
        @Override
        public String getCode() {
            return "L";
        }
    };

    abstract public String getCode();

    /**
     * Scans the values in declaration order; the four codes are distinct, so the first match is
     * the only one.
     */
    public static RequestAction fromCode(String code) {
        for (RequestAction a : RequestAction.values()) {
            if (AppLog.areEqual(a.getCode(), code)) {
                return a;
            }
        }
        // An unmatched code gives null, which callers must handle.
        return null;
    }
}
