/*
 * A fixed set of order types, each with a label, a display name, an api name and a simple flag.
 * Lookups by api name or by display name scan ALL_VALUES and return NONE when nothing matches. The
 * constructors are private, so the static constants are the only instances and the isX helpers can
 * compare by identity, while equals compares api names.
 */
package app.order;

import app.core.AppLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import text.TextTemplates;

public class OrderType2 {
    /**
     * Not in ALL_VALUES, so lookups return it only as the no-match result.
     */
    public static final OrderType2 NONE = new OrderType2("", "", true);
    /**
     * Three strings are label, display name and api name: LIMIT shows "LMT", but its api name is
     * "LIMIT".
     */
    public static final OrderType2 LIMIT = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_LIMIT), "LMT", "LIMIT");
    public static final OrderType2 MARKET = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_MARKET), "MKT", "MARKET");
    public static final OrderType2 RELATIVE = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_RELATIVE), "REL", "RELATIVE");
    public static final OrderType2 STOP = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_STOP), "STP", "STOP");
    public static final OrderType2 STOP_LIMIT = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_STOP_LIMIT), "STP LMT", "STOP_LIMIT");
    public static final OrderType2 TRAILING_STOP = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_TRAIL), "TRAIL", "TRAILING_STOP");
    public static final OrderType2 MIDPRICE = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_MIDPRICE), "MIDPRICE", "MIDPRICE");
    /**
     * The flag form takes no display name, so the display name falls back to the api name,
     * "PEGMKT" here, and simple is false.
     */
    public static final OrderType2 PEG_MARKET = new OrderType2("PegMkt", "PEGMKT", false);
    public static final OrderType2 PEG_MIDPOINT = new OrderType2("PegMidpoint", "PEGMID", false);
    public static final OrderType2 VWAP = new OrderType2("Vwap", "VWAP", false);
    public static final OrderType2 QUOTE = new OrderType2("Quote", "QUOTE", false);
    public static final OrderType2 MARKET_ON_CLOSE = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_MARKET_ON_CLOSE), "MOC", "MARKETONCLOSE");
    public static final OrderType2 LIMIT_ON_CLOSE = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_LIMIT_ON_CLOSE), "LOC", "LIMITONCLOSE");
    public static final OrderType2 TRAILING_STOP_LIMIT = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_TRAILING_STOP_LIMIT), "TRAIL LMT","TRAILING_STOP_LIMIT");
    public static final OrderType2 FIX_PEG = new OrderType2("FIXPeg", "FIX_PEG", false);
    public static final OrderType2 RELATIVE_TO_STOCK = new OrderType2("RelativeToStock", "RELATIVE_TO_STOCK", false);
    public static final OrderType2 MARKET_TO_LIMIT = new OrderType2("Market To Limit", "MARKET_TO_LIMIT", false);
    public static final OrderType2 BOX_TOP = new OrderType2("BoxTop", "BOX_TOP", false);
    public static final OrderType2 MARKET_WITH_PROTECTION = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_MARKET_WITH_PROTECTION), "MKT PRT", "MKT_PROTECT");
    public static final OrderType2 STOP_WITH_PROTECTION = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_STOP_WITH_PROTECTION), "STP PRT","STPPRT");
    public static final OrderType2 ALERT = new OrderType2("Alert", "ALERT", false);
    /**
     * Two strings are label and api name, so the display name becomes "MIT" and the type counts as
     * simple.
     */
    public static final OrderType2 MIT = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_MIT), "MIT");
    public static final OrderType2 LIT = new OrderType2(TextTemplates.getString(TextTemplates.ORDER_TYPE_LIT), "LIT");
    public static final OrderType2 VOLATILITY = new OrderType2("Volatility", "VOLATILITY", false);
    public static final OrderType2 AUTO = new OrderType2("Auto", "AUTO", false);
    public static final OrderType2 TRAILING_MIT = new OrderType2("Trailing MIT", "TRAILING_MIT", false);
    public static final OrderType2 TRAILING_LIT = new OrderType2("Trailing LIT", "TRAILING_LIT", false);
    public static final OrderType2 IBOT = new OrderType2("IBot", "IBOT");
    public static final OrderType2 EDIT_PRESET = new OrderType2("Edit Preset", "EDIT_PRESET");
    /**
     * Lookup order; the first matching entry wins.
     */
    private static final OrderType2[] ALL_VALUES = {LIMIT, MARKET, RELATIVE, STOP, STOP_LIMIT,
            TRAILING_STOP, MIDPRICE, PEG_MARKET, PEG_MIDPOINT,
            VWAP, QUOTE, MARKET_ON_CLOSE, LIMIT_ON_CLOSE, TRAILING_STOP_LIMIT, FIX_PEG, RELATIVE_TO_STOCK, MARKET_TO_LIMIT,
            BOX_TOP, MARKET_WITH_PROTECTION, ALERT, MIT, LIT, VOLATILITY, AUTO, TRAILING_MIT, TRAILING_LIT,
            STOP_WITH_PROTECTION, IBOT, EDIT_PRESET};
    /**
     * Declared after the constants because static fields initialize in text order; placed above
     * them, this list and ALL_VALUES would hold nulls. isStandard checks it with contains, which
     * uses equals and so compares api names.
     */
    private static final List<OrderType2> STANDARD_TYPES = new ArrayList<>(Arrays.asList(
            LIMIT, MARKET, STOP_LIMIT, RELATIVE, LIT, TRAILING_STOP_LIMIT, TRAILING_MIT
    ));
    /**
     * The label, often taken from TextTemplates; StopType shows it as the combo label.
     */
    private final String name;
    /**
     * The short name shown to users; fromDisplayName matches on it.
     */
    private final String displayName;
    /**
     * The key for fromApiName, equals and the text form used by AttachOrderDisplay.
     */
    private final String apiName;
    /**
     * True for every type built without an explicit flag.
     */
    private final boolean simple;

    public String getName() {
        return name;
    }

    public String getApiName() {
        return apiName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSimple() {
        return simple;
    }

    /**
     * Used by MIT, LIT, IBOT and EDIT_PRESET: with no display name given it falls back to the api
     * name, and simple is true.
     */
    private OrderType2(String name, String apiName) {
        this(name, null, apiName, true);
    }

    private OrderType2(String name, String shortName, String apiName) {
        this(name, shortName, apiName, true);
    }

    /**
     * Used for the types built with a flag, such as PEG_MARKET; the display name falls back to the
     * api name.
     */
    private OrderType2(String name, String apiName, boolean simple) {
        this(name, null, apiName, simple);
    }

    /**
     * All the other constructors delegate here, filling in a null display name or a true simple
     * flag.
     */
    private OrderType2(String name, String shortName, String apiName, boolean simple) {
        this.name = name;
        // falls back to the api name when no short name is given
        this.displayName = !AppLog.isNotEmpty(shortName) ? apiName : shortName;
        this.apiName = apiName;
        this.simple = simple;
    }

    /**
     * Matches api names exactly and case-sensitively: "LIMIT" gives LIMIT, while "LMT", its
     * display name, gives NONE, as does null.
     */
    public static OrderType2 fromApiName(String apiName) {
        OrderType2 result = NONE;
        if (null != apiName) {
            for (OrderType2 type : ALL_VALUES) {
                if (type.getApiName().equals(apiName)) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Null or empty input returns NONE without scanning; "LMT" gives LIMIT.
     */
    public static OrderType2 fromDisplayName(String displayName) {
        OrderType2 result = NONE;
        if (AppLog.isNotEmpty(displayName)) {
            for (OrderType2 type : ALL_VALUES) {
                if (type.getDisplayName().equals(displayName)) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Only the api name appears, for example "OrderTypeToken[LIMIT]".
        return "OrderTypeToken[" + apiName + "]";
    }

    /**
     * Utility to deal with null order types.
     *
     * @param token to be tested.
     * @return true if token == null || 'NONE'
     */
    public static boolean isNone(OrderType2 token) {
        // Null counts as none, as does any type whose api name equals NONE's.
        return token == null || AppLog.areObjectsEqual(token.getApiName(), NONE.getApiName());
    }

    /**
     * Utility; recognizes simple stop orders only.
     *
     * @param token to be checked.
     * @return true if STOP, MIT or STOP_WITH_PROTECTION
     */
    public static boolean isStopOrder(OrderType2 token) {
        boolean result = false;
        // STOP_LIMIT and the trailing types do not count as stop orders here.
        if (token == STOP) {
            result = true;
        } else if (token == MIT) {
            result = true;
        } else if (token == STOP_WITH_PROTECTION) {
            result = true;
        }
        return result;
    }

    /**
     * Utility; recognizes trailing order type tokens.
     *
     * @param token to be checked.
     * @return true if one of the trailing types
     */
    public static boolean isTrailing(OrderType2 token) {
        boolean result = false;
        // Four types count: TRAILING_STOP, TRAILING_STOP_LIMIT, TRAILING_MIT and TRAILING_LIT.
        if (token == TRAILING_STOP) {
            result = true;
        } else if (token == TRAILING_STOP_LIMIT) {
            result = true;
        } else if (token == TRAILING_MIT) {
            result = true;
        } else if (token == TRAILING_LIT) {
            result = true;
        }
        return result;
    }

    /**
     * Utility; recognizes special definition for limit order type.
     *
     * @param token to be checked.
     * @return true if RELATIVE_TO_STOCK
     */
    public static boolean isRelativeToStock(OrderType2 token) {
        return token == RELATIVE_TO_STOCK;
    }

    /**
     * Utility; recognizes one of our “standard” order types.
     *
     * @param token to be checked.
     * @return true if not None and in the limited list.
     */
    public static boolean isStandard(OrderType2 token) {
        // The NONE check runs first, so a null token never reaches contains; for example, LIMIT
        // passes and STOP does not.
        boolean result = !isNone(token);
        if (result) {
            result = STANDARD_TYPES.contains(token);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) return false;

        OrderType2 that = (OrderType2) o;

        return AppLog.areObjectsEqual(this.apiName, that.getApiName());
    }
}
