/*
 * Turns text keys into display texts and fills templates, with every lookup going through one
 * shared translator that is created on first use. A lookup asks the translator's primary
 * translation and then its fallback; callers decide what an unknown key becomes. get and its
 * aliases return the text, lookup and its aliases also expand ${name} values, and format and its
 * aliases first put in positional arguments and then expand ${name} values. The class keeps no
 * state apart from the translator, so all methods are static and can be called in any order.
 */
package text;

import atws.shared.localization.PlatformLang;
import lang.Translator;

/**
 * Keys of the texts that the logic shows, and the filling of their templates.
 * Each key is resolved through the platform's {@link Translator}; a key that it does not know stands for itself.
 * A template takes its arguments at {0}, {1}, ... (or %s, %1$s, ...) and its named values at ${name},
 * each named value being looked up as a key.
 */
public final class TextTemplates {
    /**
     * The value of each constant is its own name, so code may pass either the constant or the same
     * literal as a key. Whether a text exists for a key is only decided when a lookup runs;
     * declaring a constant here adds no text.
     */
    public static final String ACCEPT = "ACCEPT";
    public static final String ACCEPT_AND_CONTINUE = "ACCEPT_AND_CONTINUE";
    public static final String ACTIVATE = "ACTIVATE";
    public static final String ACTIVATING_EXPRESS_LOGIN = "ACTIVATING_EXPRESS_LOGIN";
    public static final String ALL = "ALL";
    public static final String ALLOCATION_PCT_CHANGE = "ALLOCATION_PCT_CHANGE";
    public static final String ALL_ACCOUNTS = "ALL_ACCOUNTS";
    public static final String ALL_GROUP_LABEL = "ALL_GROUP_LABEL";
    public static final String ALT_KEY = "ALT_KEY";
    public static final String AND = "AND";
    public static final String ANY = "ANY";
    public static final String ANY_WATERMARK = "ANY_WATERMARK";
    public static final String ARRAY_LABEL = "ARRAY_LABEL";
    public static final String ASSET_CLASS = "ASSET_CLASS";
    public static final String ASSET_CLASS_NAME = "ASSET_CLASS_NAME";
    public static final String ASSIGNED = "ASSIGNED";
    public static final String ATTEMPT = "ATTEMPT";
    public static final String AT_THE_OPENING = "AT_THE_OPENING";
    public static final String AUCTION = "AUCTION";
    public static final String AUTH_ERROR = "AUTH_ERROR";
    public static final String AUTOEXERCISE = "AUTOEXERCISE";
    public static final String AVAILABLE_EQUITY = "AVAILABLE_EQUITY";
    public static final String BAG = "BAG";
    public static final String BALANCES = "BALANCES";
    public static final String BALANCES_TITLE = "BALANCES_TITLE";
    public static final String BAR = "BAR";
    public static final String BAR_TEXT_ID = "BAR_TEXT_ID";
    public static final String BID_ASK = "BID_ASK";
    public static final String BLOCKED_TEXT = "BLOCKED_TEXT";
    public static final String BOOK_TRADER = "BOOK_TRADER";
    public static final String BOOLEAN_LABEL = "BOOLEAN_LABEL";
    public static final String BOOLEAN_LONG_LABEL = "BOOLEAN_LONG_LABEL";
    public static final String BOOLEAN_SHORT_LABEL = "BOOLEAN_SHORT_LABEL";
    public static final String BOT = "BOT";
    public static final String BOUGHT = "BOUGHT";
    public static final String BUY = "BUY";
    public static final String BUY_ = "BUY_";
    public static final String BUY_LABEL = "BUY_LABEL";
    public static final String CALL = "CALL";
    public static final String CANCEL = "CANCEL";
    public static final String CANCELLED_TEXT = "CANCELLED_TEXT";
    public static final String CANCEL_BUTTON = "CANCEL_BUTTON";
    public static final String CANCEL_ORDER_AT_PRICE = "CANCEL_ORDER_AT_PRICE";
    public static final String CANDLE = "CANDLE";
    public static final String CANDLE_TEXT_ID = "CANDLE_TEXT_ID";
    public static final String CATEGORY_MAIN_DESCRIPTION = "CATEGORY_MAIN_DESCRIPTION";
    public static final String CATEGORY_MAIN_LABEL = "CATEGORY_MAIN_LABEL";
    public static final String CATEGORY_QUATERNARY = "CATEGORY_QUATERNARY";
    public static final String CATEGORY_QUINARY_DESCRIPTION = "CATEGORY_QUINARY_DESCRIPTION";
    public static final String CATEGORY_QUINARY_LABEL = "CATEGORY_QUINARY_LABEL";
    public static final String CATEGORY_SECONDARY = "CATEGORY_SECONDARY";
    public static final String CATEGORY_SENARY = "CATEGORY_SENARY";
    public static final String CATEGORY_SEPTENARY = "CATEGORY_SEPTENARY";
    public static final String CATEGORY_TERTIARY = "CATEGORY_TERTIARY";
    public static final String CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF = "CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF";
    public static final String CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF = "CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF";
    public static final String CLICK_TO_CREATE_SCANNER = "CLICK_TO_CREATE_SCANNER";
    public static final String COMBO = "COMBO";
    public static final String COMBO_DEFAULT = "COMBO_DEFAULT";
    public static final String COMBO_LEGS = "COMBO_LEGS";
    public static final String CONFIRM = "CONFIRM";
    public static final String CONNECTING_ = "CONNECTING_";
    public static final String CONNECTING_SECONDS = "CONNECTING_SECONDS";
    public static final String CONNECTION_ERROR_MSG = "CONNECTION_ERROR_MSG";
    public static final String CONNECTION_LOST = "CONNECTION_LOST";
    public static final String CONNECTION_MESSAGE = "CONNECTION_MESSAGE";
    public static final String CONNECTIVITY_LOST = "CONNECTIVITY_LOST";
    public static final String COST = "COST";
    public static final String DATA_PROCESSING_FAILURE = "DATA_PROCESSING_FAILURE";
    public static final String DAY = "DAY";
    public static final String DAY_TILL_CANCEL = "DAY_TILL_CANCEL";
    public static final String DECLINE = "DECLINE";
    public static final String DEFAULT = "DEFAULT";
    public static final String DEFAULT_HOST = "DEFAULT_HOST";
    public static final String DEFAULT_TEXT = "DEFAULT_TEXT";
    public static final String DELAYED = "DELAYED";
    public static final String DELAYED_TEXT = "DELAYED_TEXT";
    public static final String DELTA = "DELTA";
    public static final String DEMO_SYSTEM_WATERMARK = "DEMO_SYSTEM_WATERMARK";
    public static final String DETAILS = "DETAILS";
    public static final String DISCONNECTED_BY_CONCURRENT = "DISCONNECTED_BY_CONCURRENT";
    public static final String DISPLAYED_TEXT = "DISPLAYED_TEXT";
    public static final String DISPLAY_SIZE = "DISPLAY_SIZE";
    public static final String DIVEST = "DIVEST";
    public static final String DOUBLE_BID_ASK = "DOUBLE_BID_ASK";
    public static final String DOUBLE_LABEL = "DOUBLE_LABEL";
    public static final String DOUBLE_LAST = "DOUBLE_LAST";
    public static final String EMPTY = "EMPTY";
    public static final String ENTER_VALID_VALUE = "ENTER_VALID_VALUE";
    public static final String ENUM_LABEL = "ENUM_LABEL";
    public static final String ENUM_SHORT_LABEL = "ENUM_SHORT_LABEL";
    public static final String EQUAL_QUANTITY = "EQUAL_QUANTITY";
    public static final String ERROR_TEXT = "ERROR_TEXT";
    public static final String EXERCISE = "EXERCISE";
    public static final String EXERCISED = "EXERCISED";
    public static final String EXPIRED = "EXPIRED";
    public static final String EXPRESS_LOGIN_ACTIVE = "EXPRESS_LOGIN_ACTIVE";
    public static final String EXPRESS_LOGIN_BODY_ACTIVE = "EXPRESS_LOGIN_BODY_ACTIVE";
    public static final String EXPRESS_LOGIN_BODY_NOT_ACTIVE = "EXPRESS_LOGIN_BODY_NOT_ACTIVE";
    public static final String EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD = "EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD";
    public static final String EXPRESS_LOGIN_FAILED = "EXPRESS_LOGIN_FAILED";
    public static final String EXPRESS_LOGIN_TITLE_ACTIVE = "EXPRESS_LOGIN_TITLE_ACTIVE";
    public static final String EXPRESS_LOGIN_TITLE_NOT_ACTIVE = "EXPRESS_LOGIN_TITLE_NOT_ACTIVE";
    public static final String EXTENDED_LABEL = "EXTENDED_LABEL";
    public static final String FAILED_BY_TIMEOUT = "FAILED_BY_TIMEOUT";
    public static final String FAUX_DATA = "FAUX_DATA";
    public static final String FIELD_HINT = "FIELD_HINT";
    public static final String FILL_OR_KILL = "FILL_OR_KILL";
    public static final String FOREX = "FOREX";
    public static final String FROZEN = "FROZEN";
    public static final String FROZEN_TEXT = "FROZEN_TEXT";
    public static final String FUNDS = "FUNDS";
    public static final String FUTURES = "FUTURES";
    public static final String FUTURES_OPTIONS = "FUTURES_OPTIONS";
    public static final String FUTURES_OPTION_CHAIN = "FUTURES_OPTION_CHAIN";
    public static final String FUTURES_OPTION_LABEL = "FUTURES_OPTION_LABEL";
    public static final String FUTURES_SPREAD = "FUTURES_SPREAD";
    public static final String FUTURES_TITLE = "FUTURES_TITLE";
    public static final String FUTURE_LABEL = "FUTURE_LABEL";
    public static final String GAMMA = "GAMMA";
    public static final String GOOD_TILL_CANCEL = "GOOD_TILL_CANCEL";
    public static final String GOOD_TILL_CROSSING = "GOOD_TILL_CROSSING";
    public static final String GOOD_TILL_DATE = "GOOD_TILL_DATE";
    public static final String HALTED = "HALTED";
    public static final String HOST_PREFIX = "HOST_PREFIX";
    public static final String HOST_SUFFIX = "HOST_SUFFIX";
    public static final String IB_TOKEN_PROTOCOL_NAME_3 = "IB_TOKEN_PROTOCOL_NAME_3";
    public static final String IB_TOKEN_PROTOCOL_NAME_4 = "IB_TOKEN_PROTOCOL_NAME_4";
    public static final String IB_TOKEN_PROTOCOL_NAME_4_1 = "IB_TOKEN_PROTOCOL_NAME_4_1";
    public static final String IB_TOKEN_PROTOCOL_NAME_4_2 = "IB_TOKEN_PROTOCOL_NAME_4_2";
    public static final String IB_TOKEN_PROTOCOL_NAME_5 = "IB_TOKEN_PROTOCOL_NAME_5";
    public static final String IB_TOKEN_PROTOCOL_NAME_5_1 = "IB_TOKEN_PROTOCOL_NAME_5_1";
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2a = "IB_TOKEN_PROTOCOL_NAME_5_2a";
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL = "IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL";
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2i = "IB_TOKEN_PROTOCOL_NAME_5_2i";
    public static final String IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL = "IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL";
    public static final String IB_TOKEN_PROTOCOL_NAME_6 = "IB_TOKEN_PROTOCOL_NAME_6";
    public static final String IMMEDIATE_OR_CANCEL = "IMMEDIATE_OR_CANCEL";
    public static final String INCORRECT_SECURITY_CODE = "INCORRECT_SECURITY_CODE";
    public static final String INDEX = "INDEX";
    public static final String INDEX_OPTION = "INDEX_OPTION";
    public static final String INDICATIVE_TEXT = "INDICATIVE_TEXT";
    public static final String INFO_TEXT = "INFO_TEXT";
    public static final String INSTRUMENT = "INSTRUMENT";
    public static final String INTEGER_LABEL = "INTEGER_LABEL";
    public static final String INVALID = "INVALID";
    public static final String INVALID_QUANTITY = "INVALID_QUANTITY";
    public static final String INVALID_USER_OR_PWD = "INVALID_USER_OR_PWD";
    public static final String INVALID_USER_OR_PWD_RESET_PWD = "INVALID_USER_OR_PWD_RESET_PWD";
    public static final String INVEST = "INVEST";
    public static final String KEYS_TITLE = "KEYS_TITLE";
    public static final String LAPSE = "LAPSE";
    public static final String LAST = "LAST";
    public static final String LAST_OR_BID_ASK = "LAST_OR_BID_ASK";
    public static final String LAUNCH_ACCOUNT_MANAGEMENT = "LAUNCH_ACCOUNT_MANAGEMENT";
    public static final String LEGS = "LEGS";
    public static final String LIMIT = "LIMIT";
    public static final String LIMITONCLOSE = "LIMITONCLOSE";
    public static final String LIMIT_IF_TOUCHED = "LIMIT_IF_TOUCHED";
    public static final String LIMIT_PRICE = "LIMIT_PRICE";
    public static final String LINE = "LINE";
    public static final String LINE_TEXT_ID = "LINE_TEXT_ID";
    public static final String LINKED_TEXT = "LINKED_TEXT";
    public static final String LINK_TEMPLATE = "LINK_TEMPLATE";
    public static final String LIST_FILTER = "LIST_FILTER";
    public static final String LIST_LABEL = "LIST_LABEL";
    public static final String LOADING = "LOADING";
    public static final String LOADING_ = "LOADING_";
    public static final String LOADING_PREFIX = "LOADING_PREFIX";
    public static final String LOGOUT_BUTTON = "LOGOUT_BUTTON";
    public static final String MARGIN = "MARGIN";
    public static final String MARGINS = "MARGINS";
    public static final String MARGIN_CUSHION = "MARGIN_CUSHION";
    public static final String MARGIN_TITLE = "MARGIN_TITLE";
    public static final String MARKET = "MARKET";
    public static final String MARKET_IF_TOUCHED = "MARKET_IF_TOUCHED";
    public static final String MARKET_ON_CLOSE = "MARKET_ON_CLOSE";
    public static final String MARKET_PROTECT = "MARKET_PROTECT";
    public static final String MAXIMUM_NUMBER_OF_PAGES_EXCEEDED = "MAXIMUM_NUMBER_OF_PAGES_EXCEEDED";
    public static final String MIDPRICE = "MIDPRICE";
    public static final String MID_POINT = "MID_POINT";
    public static final String MISSING_DESCRIPTION = "MISSING_DESCRIPTION";
    public static final String MKT_VALUE = "MKT_VALUE";
    public static final String MULTIPLE_PAPER_ERROR = "MULTIPLE_PAPER_ERROR";
    public static final String MV = "MV";
    public static final String NET_LIQ = "NET_LIQ";
    public static final String NEXT_RECONNECT_IN_ = "NEXT_RECONNECT_IN_";
    public static final String NO = "NO";
    public static final String NONE = "NONE";
    public static final String NO_COVERAGE_MSG = "NO_COVERAGE_MSG";
    public static final String NO_DATA = "NO_DATA";
    public static final String NO_DATA_LABEL = "NO_DATA_LABEL";
    public static final String NO_DATA_TEXT = "NO_DATA_TEXT";
    public static final String NO_PAPER_MAPPING = "NO_PAPER_MAPPING";
    public static final String NO_THANKS = "NO_THANKS";
    public static final String NSE_USER_REQUIRES_SSL = "NSE_USER_REQUIRES_SSL";
    public static final String OK = "OK";
    public static final String OK_TEXT = "OK_TEXT";
    public static final String OPTIONS = "OPTIONS";
    public static final String OPTION_CHAIN_COMBO_BUILDER = "OPTION_CHAIN_COMBO_BUILDER";
    public static final String OPTION_LABEL = "OPTION_LABEL";
    public static final String OR = "OR";
    public static final String ORDER_TYPE = "ORDER_TYPE";
    public static final String ORDER_TYPE_LIMIT = "ORDER_TYPE_LIMIT";
    public static final String ORDER_TYPE_LIMIT_ON_CLOSE = "ORDER_TYPE_LIMIT_ON_CLOSE";
    public static final String ORDER_TYPE_LIT = "ORDER_TYPE_LIT";
    public static final String ORDER_TYPE_MARKET = "ORDER_TYPE_MARKET";
    public static final String ORDER_TYPE_MARKET_ON_CLOSE = "ORDER_TYPE_MARKET_ON_CLOSE";
    public static final String ORDER_TYPE_MARKET_WITH_PROTECTION = "ORDER_TYPE_MARKET_WITH_PROTECTION";
    public static final String ORDER_TYPE_MIDPRICE = "ORDER_TYPE_MIDPRICE";
    public static final String ORDER_TYPE_MIT = "ORDER_TYPE_MIT";
    public static final String ORDER_TYPE_RELATIVE = "ORDER_TYPE_RELATIVE";
    public static final String ORDER_TYPE_STOP = "ORDER_TYPE_STOP";
    public static final String ORDER_TYPE_STOP_LIMIT = "ORDER_TYPE_STOP_LIMIT";
    public static final String ORDER_TYPE_STOP_WITH_PROTECTION = "ORDER_TYPE_STOP_WITH_PROTECTION";
    public static final String ORDER_TYPE_TRAIL = "ORDER_TYPE_TRAIL";
    public static final String ORDER_TYPE_TRAILING_STOP_LIMIT = "ORDER_TYPE_TRAILING_STOP_LIMIT";
    public static final String OUTSIDE_RTH = "OUTSIDE_RTH";
    public static final String PAPER_TRADING_NOT_ALLOWED = "PAPER_TRADING_NOT_ALLOWED";
    public static final String PCT_CHANGE = "PCT_CHANGE";
    public static final String PERCENT_CHANGE = "PERCENT_CHANGE";
    public static final String PERFORMANCE_DETAILS = "PERFORMANCE_DETAILS";
    public static final String PERIOD_ALL_TIME = "PERIOD_ALL_TIME";
    public static final String PERIOD_DAILY = "PERIOD_DAILY";
    public static final String PERIOD_INTRADAY = "PERIOD_INTRADAY";
    public static final String PERIOD_MONTHLY = "PERIOD_MONTHLY";
    public static final String PERIOD_QUARTERLY = "PERIOD_QUARTERLY";
    public static final String PERIOD_UNKNOWN = "PERIOD_UNKNOWN";
    public static final String PERIOD_WEEKLY = "PERIOD_WEEKLY";
    public static final String PERIOD_YEARLY = "PERIOD_YEARLY";
    public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    public static final String PORTFOLIO_ERROR = "PORTFOLIO_ERROR";
    public static final String POSITION_NAME = "POSITION_NAME";
    public static final String PREFIX = "PREFIX";
    public static final String PREVIEW_NOTICE = "PREVIEW_NOTICE";
    public static final String PRICE = "PRICE";
    public static final String PRICE_ALERT = "PRICE_ALERT";
    public static final String PRICE_EMPTY_TEXT = "PRICE_EMPTY_TEXT";
    public static final String PRIMARY_KEY = "PRIMARY_KEY";
    public static final String PRIMARY_TEXT = "PRIMARY_TEXT";
    public static final String PROD_INVALID_FOR_PREVIEW = "PROD_INVALID_FOR_PREVIEW";
    public static final String PROD_PAPER_INVALID_CHOICE = "PROD_PAPER_INVALID_CHOICE";
    public static final String PROFIT_TAKER = "PROFIT_TAKER";
    public static final String PROGRESS_MESSAGE = "PROGRESS_MESSAGE";
    public static final String PUT = "PUT";
    public static final String PnL = "PnL";
    public static final String REALTIME = "REALTIME";
    public static final String REALTIME_NON_CONSOLIDATED = "REALTIME_NON_CONSOLIDATED";
    public static final String REALTIME_TEXT = "REALTIME_TEXT";
    public static final String REBALANCE_SHORT = "REBALANCE_SHORT";
    public static final String RECONNECT_MESSAGE = "RECONNECT_MESSAGE";
    public static final String RECONNECT_TITLE = "RECONNECT_TITLE";
    public static final String RECORD_LABEL = "RECORD_LABEL";
    public static final String REDIRECT_TEXT = "REDIRECT_TEXT";
    public static final String RELATIVE = "RELATIVE";
    public static final String REL_OFFSET = "REL_OFFSET";
    public static final String REQUEST_TIMEOUT = "REQUEST_TIMEOUT";
    public static final String RETRY_BUTTON = "RETRY_BUTTON";
    public static final String RETRY_MESSAGE = "RETRY_MESSAGE";
    public static final String RETRY_TITLE = "RETRY_TITLE";
    public static final String RHO = "RHO";
    public static final String SCANNER_COLUMN = "SCANNER_COLUMN";
    public static final String SCANNER_NAME = "SCANNER_NAME";
    public static final String SCOPE_ALL = "SCOPE_ALL";
    public static final String SEARCH_QUOTE = "SEARCH_QUOTE";
    public static final String SECONDARY_TEXT = "SECONDARY_TEXT";
    public static final String SECURE_CODE_CARD_HAS_EXPIRED = "SECURE_CODE_CARD_HAS_EXPIRED";
    public static final String SELECT_ACCOUNT = "SELECT_ACCOUNT";
    public static final String SELL = "SELL";
    public static final String SELL_ = "SELL_";
    public static final String SELL_LABEL = "SELL_LABEL";
    public static final String SERVER_ = "SERVER_";
    public static final String SIMULATED_TRADING_WATERMARK = "SIMULATED_TRADING_WATERMARK";
    public static final String SIZE = "SIZE";
    public static final String SLD = "SLD";
    public static final String SNAPSHOT = "SNAPSHOT";
    public static final String SNAPSHOT_TEXT = "SNAPSHOT_TEXT";
    public static final String SOLD = "SOLD";
    public static final String SORT_BY = "SORT_BY";
    public static final String SPACER = "SPACER";
    public static final String STALE_TEXT = "STALE_TEXT";
    public static final String STANDARD_NAME = "STANDARD_NAME";
    public static final String STK = "STK";
    public static final String STOCK = "STOCK";
    public static final String STOP = "STOP";
    public static final String STOP_LIMIT = "STOP_LIMIT";
    public static final String STOP_LOSS = "STOP_LOSS";
    public static final String STOP_PRICE = "STOP_PRICE";
    public static final String STOP_PROTECTION = "STOP_PROTECTION";
    public static final String STREAMING = "STREAMING";
    public static final String STRING_LABEL = "STRING_LABEL";
    public static final String STRING_LONG_LABEL = "STRING_LONG_LABEL";
    public static final String STRING_SHORT_LABEL = "STRING_SHORT_LABEL";
    public static final String STRUCTURED_PRODUCT = "STRUCTURED_PRODUCT";
    public static final String SYMBOL_FIRST = "SYMBOL_FIRST";
    public static final String SYMBOL_SECOND = "SYMBOL_SECOND";
    public static final String TAG_KEY = "TAG_KEY";
    public static final String THETA = "THETA";
    public static final String TIME_CONDITION = "TIME_CONDITION";
    public static final String TIME_IN_FORCE = "TIME_IN_FORCE";
    public static final String TIME_IN_FORCE_AT_THE_OPENING = "TIME_IN_FORCE_AT_THE_OPENING";
    public static final String TIME_IN_FORCE_AUCTION = "TIME_IN_FORCE_AUCTION";
    public static final String TIME_IN_FORCE_DAY = "TIME_IN_FORCE_DAY";
    public static final String TIME_IN_FORCE_FILL_OR_KILL = "TIME_IN_FORCE_FILL_OR_KILL";
    public static final String TIME_IN_FORCE_GOOD_TIL_CANCELLED = "TIME_IN_FORCE_GOOD_TIL_CANCELLED";
    public static final String TIME_IN_FORCE_GOOD_TIL_CROSSING = "TIME_IN_FORCE_GOOD_TIL_CROSSING";
    public static final String TIME_IN_FORCE_GOOD_TIL_DATE = "TIME_IN_FORCE_GOOD_TIL_DATE";
    public static final String TIME_IN_FORCE_IMMEDIATE_OR_CANCEL = "TIME_IN_FORCE_IMMEDIATE_OR_CANCEL";
    public static final String TIME_IN_FORCE_ON_THE_CLOSE = "TIME_IN_FORCE_ON_THE_CLOSE";
    public static final String TOO_MANY_CONTRACTS = "TOO_MANY_CONTRACTS";
    public static final String TRADE_ALERT = "TRADE_ALERT";
    public static final String TRADE_NOUN = "TRADE_NOUN";
    public static final String TRADING_ACCOUNT = "TRADING_ACCOUNT";
    public static final String TRADING_LOGIN = "TRADING_LOGIN";
    public static final String TRAIL = "TRAIL";
    public static final String TRAILING = "TRAILING";
    public static final String TRAILING_AMOUNT = "TRAILING_AMOUNT";
    public static final String TRAILING_UNIT = "TRAILING_UNIT";
    public static final String TRAIL_LIMIT = "TRAIL_LIMIT";
    public static final String TRIGGER_PRICE = "TRIGGER_PRICE";
    public static final String TST_LOGIN_FAILED = "TST_LOGIN_FAILED";
    public static final String TWS_ACCOUNT = "TWS_ACCOUNT";
    public static final String UNABLE_TO_ESTABLISH_SECURE_CONNECT = "UNABLE_TO_ESTABLISH_SECURE_CONNECT";
    public static final String UNCONFIRMED_EMAIL = "UNCONFIRMED_EMAIL";
    public static final String UNIT_LABEL = "UNIT_LABEL";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String UNKNOWN_CONDITION = "UNKNOWN_CONDITION";
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
    public static final String UNKNOWN_KEY = "UNKNOWN_KEY";
    public static final String UNNAMED_LABEL = "UNNAMED_LABEL";
    public static final String UNRLEALIZED_P_L = "UNRLEALIZED_P_L";
    public static final String UNRL_PNL = "UNRL_PNL";
    public static final String VEGA = "VEGA";
    public static final String VERSION_3 = "VERSION_3";
    public static final String VERSION_4 = "VERSION_4";
    public static final String VERSION_4_1 = "VERSION_4_1";
    public static final String VERSION_4_2 = "VERSION_4_2";
    public static final String VERSION_5 = "VERSION_5";
    public static final String VERSION_5_1 = "VERSION_5_1";
    public static final String VERSION_5_2A = "VERSION_5_2A";
    public static final String VERSION_5_2A_DEMO = "VERSION_5_2A_DEMO";
    public static final String VERSION_5_2I = "VERSION_5_2I";
    public static final String VERSION_5_2I_DEMO = "VERSION_5_2I_DEMO";
    public static final String VERSION_6 = "VERSION_6";
    public static final String VIRTUAL_TEXT = "VIRTUAL_TEXT";
    public static final String VOLUME_CONDITION = "VOLUME_CONDITION";
    public static final String WAITING_TEXT = "WAITING_TEXT";
    public static final String WARNING_TEXT = "WARNING_TEXT";
    public static final String WARRANT = "WARRANT";
    public static final String WHEEL = "WHEEL";
    public static final String YES = "YES";

    /**
     * Null until the first call to translator(), and after that shared by every lookup of the
     * class.
     */
    private static Translator s_translator;

    /**
     * The class only has static members, so the private constructor stops anyone from creating an
     * instance.
     */
    private TextTemplates() {
    }

    /**
     * Synchronized on the class, so two threads making the first call at the same time still
     * create only one PlatformLang, and both get that same instance.
     */
    private static synchronized Translator translator() {
        // Created lazily, so loading this class does not build the translator; only the first
        // lookup does.
        if (s_translator == null) {
            s_translator = new PlatformLang();
        }
        return s_translator;
    }

    /** The text of the key, or the key itself when no text is known for it. */
    public static String get(String key) {
        // A null key gives null and is never passed to the translator.
        if (key == null) {
            return null;
        }
        // translate tries the primary translation and then the fallback, and returns null only
        // when neither one knows the key.
        String text = translate(key);
        // An unknown key comes back unchanged. For example, if neither translation knows
        // "NO_SUCH", get("NO_SUCH") returns "NO_SUCH".
        return text != null ? text : key;
    }

    /**
     * Same result as get. Unlike lookup, it leaves any ${name} in the text as it is.
     */
    public static String getText(String key) {
        return get(key);
    }

    /**
     * Same result as get: a plain text with no expansion.
     */
    public static String getString(String key) {
        return get(key);
    }

    /**
     * Returns the template text unfilled, with its {0}, %s and ${name} placeholders still in it,
     * ready for format or expand.
     */
    public static String getTemplate(String key) {
        return get(key);
    }

    /**
     * Same result as get, so an unknown key comes back as the key itself.
     */
    public static String resolve(String key) {
        return get(key);
    }

    /** The text (a key or a text) with its ${name} values filled in. */
    public static String lookup(String key) {
        // Expansion runs on the output of get, so when the key is unknown the key string itself is
        // scanned for ${name} values.
        return expand(get(key));
    }

    /**
     * Same result as lookup: the text of the key with its ${name} values filled in.
     */
    public static String render(String key) {
        return lookup(key);
    }

    /**
     * Despite its name it takes no arguments; only ${name} values are filled, and {0} or %s
     * placeholders stay in the text.
     */
    public static String fillTemplate(String key) {
        return lookup(key);
    }

    /** Fills the template (a key or a text) with the arguments, then its ${name} values. */
    public static String format(String template, Object... args) {
        // A null template gives null, before the translator is asked anything.
        if (template == null) {
            return null;
        }
        // The template is tried as a key first. When no text is known for it, the template string
        // itself is used as the pattern.
        String text = translate(template);
        // Arguments are put in before expansion, so a ${name} inside an argument value is expanded
        // too. For example, format("{0}", "${OK}") gives the text of OK when OK is known.
        return expand(substitute(text != null ? text : template, args));
    }

    /**
     * Same as format: the arguments first, then the ${name} values.
     */
    public static String formatTemplate(String template, Object... args) {
        return format(template, args);
    }

    /**
     * Same as format.
     */
    public static String fill(String template, Object... args) {
        return format(template, args);
    }

    /**
     * Same as format.
     */
    public static String apply(String template, Object... args) {
        return format(template, args);
    }

    /**
     * Same as format.
     */
    public static String applyTemplate(String template, Object... args) {
        return format(template, args);
    }

    /** Replaces each ${name} of the text with the text of the key "name"; a name with no text stays as it is. */
    public static String expand(String text) {
        // Fast path: null, or a text with no "${", is returned as the same object without building
        // a copy.
        if (text == null || text.indexOf("${") < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int pos = 0;
        // Loop invariant: every character before pos has already been copied or replaced in sb.
        while (pos < text.length()) {
            int start = text.indexOf("${", pos);
            // The closing brace is searched only after the "${" marker, so the first '}' after it
            // ends the name.
            int end = start < 0 ? -1 : text.indexOf('}', start + 2);
            // If there is no further "${", or a marker has no closing brace, the rest is copied as
            // it is. For example, "a ${b" stays "a ${b".
            if (end < 0) {
                sb.append(text, pos, text.length());
                break;
            }
            sb.append(text, pos, start);
            // The name between the braces is looked up with translate and not with get, so an
            // unknown name gives null here instead of the bare name.
            String value = translate(text.substring(start + 2, end));
            // An unknown name keeps its whole placeholder with the braces. For example, "${NOPE}"
            // stays "${NOPE}" instead of becoming "NOPE".
            sb.append(value != null ? value : text.substring(start, end + 1));
            // Scanning resumes after the closing brace of the original text, so a ${name} inside
            // an inserted value is not expanded again. This is a single pass, and it cannot loop
            // on values that refer to each other.
            pos = end + 1;
        }
        return sb.toString();
    }

    /**
     * Same as expand.
     */
    public static String expandTemplate(String text) {
        return expand(text);
    }

    /**
     * Same as expand.
     */
    public static String expandTemplates(String text) {
        return expand(text);
    }

    /**
     * Same as expand.
     */
    public static String processTemplate(String text) {
        return expand(text);
    }

    /** Joins two texts with a space, leaving out an empty one. */
    public static String combine(String first, String second) {
        // An empty or null first text gives the second, and two null texts give "" instead of
        // null. For example, combine("", "B") returns "B" and combine(null, null) returns "".
        if (first == null || first.length() == 0) {
            return second == null ? "" : second;
        }
        // An empty or null second text gives the first unchanged, with no trailing space.
        if (second == null || second.length() == 0) {
            return first;
        }
        // Both texts present: exactly one space between them, for example combine("A", "B") gives
        // "A B". Neither text is trimmed.
        return first + " " + second;
    }

    /**
     * Returns null when neither translation has a text for the key, so each caller picks its own
     * fallback: the key, the template, or the literal placeholder.
     */
    private static String translate(String key) {
        // The fallback is asked only when the primary translation returns null.
        String text = translator().translate(key);
        return text != null ? text : translator().translateFallback(key);
    }

    // {0}, {1}, ... and %1$s, %2$s, ... take the argument of that index, a plain %s the next one; %% gives %.
    private static String substitute(String template, Object[] args) {
        // Without arguments the template is returned untouched, so even %% stays as two characters
        // and {0} stays literal.
        if (args == null || args.length == 0) {
            return template;
        }
        StringBuilder sb = new StringBuilder(template.length());
        // next counts the plain %s and %d placeholders and runs apart from the numbered ones. For
        // example, "%2$s %s" with ("a", "b") gives "b a".
        int next = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            // A {n} placeholder uses a zero-based index, while %n$s further down is one-based.
            if (c == '{') {
                // end is -1 when no closing brace follows. The check below then fails, and the '{'
                // is copied as a plain character.
                int end = template.indexOf('}', i);
                // At least one character must lie between the braces, so "{}" never counts as a
                // placeholder.
                int index = end > i + 1 ? parseIndex(template.substring(i + 1, end)) : -1;
                // An index outside the arguments leaves the placeholder in place. For example,
                // "{5}" with two arguments stays "{5}" in the result.
                if (index >= 0 && index < args.length) {
                    // StringBuilder.append(Object) writes a null argument as "null" and any other
                    // argument through its toString.
                    sb.append(args[index]);
                    i = end + 1;
                    continue;
                }
            } else if (c == '%' && i + 1 < template.length()) {
                char d = template.charAt(i + 1);
                // "%%" becomes one '%', and both characters are consumed so the second one does
                // not start a new placeholder.
                if (d == '%') {
                    sb.append('%');
                    i += 2;
                    continue;
                }
                // %s and %d both put in the next argument as it is, with no number formatting.
                // When the arguments run out, the '%' is copied and the scan goes on at the
                // conversion character.
                if (d == 's' || d == 'd') {
                    if (next < args.length) {
                        sb.append(args[next++]);
                        i += 2;
                        continue;
                    }
                } else {
                    // The first '$' after the '%' may belong to later text. parseIndex rejects
                    // anything between them that is not one to three digits, so text such as "%x
                    // costs $5" is left as it is.
                    int dollar = template.indexOf('$', i);
                    int index = dollar > i + 1 && dollar + 1 < template.length() ? parseIndex(template.substring(i + 1, dollar)) : -1;
                    // Positions are one-based: %1$s takes args[0]. Index 0, or one past the number
                    // of arguments, leaves the text literal.
                    if (index > 0 && index <= args.length) {
                        char conv = template.charAt(dollar + 1);
                        // Only the s and d conversions are filled. For example, "%1$x" is copied
                        // character by character.
                        if (conv == 's' || conv == 'd') {
                            sb.append(args[index - 1]);
                            // Skips past the conversion character, so "%2$s" is consumed as a
                            // whole.
                            i = dollar + 2;
                            continue;
                        }
                    }
                }
            }
            // Anything not consumed is copied one character at a time. For an unmatched '{' or
            // '%', the characters after it are then read again as ordinary text.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static int parseIndex(String s) {
        // The length is capped at three digits, so an index is at most 999 and parseInt cannot
        // overflow.
        if (s.length() == 0 || s.length() > 3) {
            return -1;
        }
        for (int i = 0; i < s.length(); i++) {
            // Signs and spaces are rejected, so "{-1}" and "{ 0}" stay literal instead of throwing
            // NumberFormatException.
            if (!Character.isDigit(s.charAt(i))) {
                return -1;
            }
        }
        // Leading zeros are allowed: "{00}" reads as index 0.
        return Integer.parseInt(s);
    }
}
