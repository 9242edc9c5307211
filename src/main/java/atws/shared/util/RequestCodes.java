package atws.shared.util;

/**
 * Request codes of the activities started for a result. Each code is unique, but for the names under which
 * a result is read back that stand for the code it was asked with.
 */
public final class RequestCodes {
    public static final int ADD_CONDITION = 101;
    public static final int ADD_CONTRACT = 102;
    public static final int ADD_SCANNER = 103;
    public static final int CANCEL_IGNORED = 104;
    public static final int COLUMN_CHOOSER = 105;
    public static final int CONTRACT_DETAILS = 106;
    public static final int CONTRACT_DETAILS_REQUEST = 107;
    public static final int CONTRACT_SELECT = 108;
    public static final int EDIT_CONDITION = 109;
    public static final int EDIT_QUOTES_PAGE = 110;
    public static final int EDIT_SCANNER = 111;
    public static final int IGNORE_BATTERY_OPTIMIZATIONS = 112;
    public static final int LOCAL_SEARCH = 113;
    public static final int MANAGE_SCANNERS = 114;
    public static final int NEW_SCANNER_REQUEST = 115;
    public static final int OLD_PORTFOLIO_REQUEST = 116;
    public static final int OPEN_SCANNER = 117;
    public static final int OPTION_CHAIN = 118;
    public static final int ORDER_SUBMIT = 119;
    public static final int PIN_AUTH_REQUEST = 120;
    public static final int PRESET_CHANGE = 121;
    public static final int QUERY_CONTRACT = 122;
    public static final int REDIRECTED_ACTIVITY = 123;
    public static final int RESTART_ACTIVITY = 125;
    public static final int RESUBSCRIBE_QUOTES = 126;
    public static final int SCANNER_QUOTES_REQUEST = 127;
    public static final int SCANNER_RESULTS = 129;
    public static final int SCROLL_RESTORE = 130;
    public static final int SEARCH_RESULTS = 131;
    public static final int SELECT_CONTRACT = 132;
    public static final int SELECT_CONTRACT_REQUEST = 133;
    public static final int SELECT_INSTRUMENT = 134;
    public static final int SELECT_SCANNER_TYPE = 135;
    public static final int TAB_EDIT = 136;
    public static final int WATCHLIST_CHANGE = 137;
    public static final int WATCHLIST_LIBRARY = 138;

    /** The result of the tab editor, opened with TAB_EDIT. */
    public static final int TABS_EDIT = TAB_EDIT;
    /** The result of a new scanner, opened with NEW_SCANNER_REQUEST. */
    public static final int NEW_SCANNER = NEW_SCANNER_REQUEST;
    /** The result of the column chooser, opened with COLUMN_CHOOSER. */
    public static final int COLUMNS_EDIT = COLUMN_CHOOSER;
    /** The result of the column chooser, opened with COLUMN_CHOOSER. */
    public static final int CONFIGURE_COLUMNS = COLUMN_CHOOSER;
    /** The result of the scanner type screen, opened with SELECT_SCANNER_TYPE. */
    public static final int SCANNER_REQUEST = SELECT_SCANNER_TYPE;
    /** The result of the scanners' manage screen, opened with MANAGE_SCANNERS. */
    public static final int REFRESH_SCANNERS = MANAGE_SCANNERS;
    /** The result of the page editor, opened with EDIT_QUOTES_PAGE. */
    public static final int SYMBOLS_EDIT = EDIT_QUOTES_PAGE;
    /** The result of the contract search, read back as SELECT_CONTRACT. */
    public static final int SEARCH_CONTRACT = SELECT_CONTRACT;

    private RequestCodes() {
    }
}
