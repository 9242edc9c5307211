/*
 * Names the market data fields by Integer ids, with a distinct id from 1 to 213 for each primary
 * constant. Aliases reuse an existing id, so two or three names can resolve to one field. A
 * private NAMES array, indexed by id minus one, turns an id back into its primary name through
 * nameOf. The comparison helpers treat id lists as sets, so order and repeats never count, and
 * they keep null apart from any list. The class holds only static members and cannot be
 * instantiated.
 */
package fields;

import java.util.Collection;
import java.util.HashSet;

/**
 * Ids of the market data fields that a record subscribes to and that a reply carries. An id is the index of the
 * field's bit in a request filter; Integer.MAX_VALUE stands for no field. Where the code names one field in two
 * ways (BID and BID_PRICE), both names hold the same id.
 */
public final class FieldIds {
    /**
     * Ids start at 1, not 0; nameOf relies on that by reading NAMES at id - 1, so ACCOUNT's name
     * sits at NAMES[0].
     */
    public static final Integer ACCOUNT = 1;
    public static final Integer ACCOUNT_DATA = 2;
    public static final Integer ADDRESS = 3;
    public static final Integer ANALYST_RATINGS = 4;
    /**
     * Ids 1 to 206 follow the character order of their names, with the underscore after letters
     * and digits, as ASK2 before ASK_EXCHANGE shows. No code here sorts or searches by that order,
     * so it is layout only.
     */
    public static final Integer ASK2 = 5;
    public static final Integer ASK_EXCHANGE = 6;
    public static final Integer ASK_NBBO_EXCHANGE_CODES = 7;
    /**
     * The alias ASK further down holds this same Integer object, so ASK == ASK_PRICE is true and
     * nameOf(ASK) gives "ASK_PRICE".
     */
    public static final Integer ASK_PRICE = 8;
    public static final Integer ASK_SIZE = 9;
    public static final Integer ASSET_CLASS = 10;
    /**
     * AVG_PRICE aliases this id, while AVG_VOLUME (12) is a separate field with no alias.
     */
    public static final Integer AVERAGE_PRICE = 11;
    public static final Integer AVG_VOLUME = 12;
    public static final Integer BASIC_DATA = 13;
    public static final Integer BID2 = 14;
    public static final Integer BID_EXCHANGE_CODES = 15;
    /**
     * BID aliases this id, while BID2 (14) and BID_SIZE (17) are separate fields; among the bid
     * and ask ids only the _PRICE ones have short aliases.
     */
    public static final Integer BID_PRICE = 16;
    public static final Integer BID_SIZE = 17;
    public static final Integer BOND_AMOUNT = 18;
    public static final Integer BOND_COUNT = 19;
    public static final Integer BOND_DATA = 20;
    public static final Integer BOND_DESCRIPTION = 21;
    public static final Integer BOND_FEATURES = 22;
    public static final Integer BOND_GENERAL = 23;
    public static final Integer BOND_ID = 24;
    public static final Integer BOND_LABEL = 25;
    public static final Integer BOND_LEVEL = 26;
    public static final Integer BOND_NAME = 27;
    public static final Integer BOND_NOTE = 28;
    public static final Integer BOND_OWNER = 29;
    public static final Integer BOND_STATUS = 30;
    public static final Integer CALENDAR_DAYS_TO_LTD = 31;
    public static final Integer CALL_VOLUME = 32;
    public static final Integer CANCEL_ORDER = 33;
    public static final Integer CAPTION = 34;
    public static final Integer CHANGE = 35;
    public static final Integer CHANGE_PERCENT = 36;
    public static final Integer CHANGE_PRICE = 37;
    public static final Integer CLOSE_POSITION_ALLOWED = 38;
    public static final Integer CLOSE_PRICE = 39;
    public static final Integer CODE = 40;
    public static final Integer COMBO_LEGS = 41;
    public static final Integer COMPANY_NAME = 42;
    /**
     * A different id from CONTRACT_ID (46), and the CONID alias points at CONTRACT_ID, not here.
     */
    public static final Integer CONID_EXCHANGE = 43;
    public static final Integer CONTRACT_DESCRIPTION = 44;
    public static final Integer CONTRACT_EXPIRY = 45;
    public static final Integer CONTRACT_ID = 46;
    public static final Integer COUNT = 47;
    public static final Integer CURRENCY = 48;
    public static final Integer CURRENT_YIELD = 49;
    public static final Integer DAILY_PNL = 50;
    public static final Integer DAILY_PNL_CLOSED_ONLY = 51;
    public static final Integer DAILY_PNL_PCT_CLOSED_ONLY = 52;
    public static final Integer DAILY_PNL_PCT_WITH_OPEN = 53;
    public static final Integer DAILY_PNL_WITH_OPEN = 54;
    public static final Integer DEFAULT = 55;
    public static final Integer DELAYED_PRICE = 56;
    public static final Integer DELTA = 57;
    public static final Integer DELTA_NEUTRAL = 58;
    public static final Integer DESCRIPTION = 59;
    public static final Integer DETAIL = 60;
    public static final Integer DISPLAY_NAME = 61;
    public static final Integer DIVIDEND = 62;
    public static final Integer DIVIDENDS = 63;
    public static final Integer DIVIDEND_DATE = 64;
    public static final Integer EARNINGS = 65;
    public static final Integer EDIT_ORDER = 66;
    public static final Integer EMAIL = 67;
    public static final Integer ENABLED = 68;
    public static final Integer ENTRIES = 69;
    public static final Integer ESG_SCORE = 70;
    public static final Integer ESTIMATED_PRICE = 71;
    public static final Integer EXCHANGE = 72;
    public static final Integer EXPIRY = 73;
    public static final Integer EXTENDED_DATA = 74;
    public static final Integer EXTRA = 75;
    public static final Integer EXTRA_HINT = 76;
    public static final Integer EXTRA_INFO = 77;
    public static final Integer EXTRA_KEY = 78;
    public static final Integer EXTRA_LABEL = 79;
    public static final Integer FIFTH_DETAILS_FIELD = 80;
    public static final Integer FILLED = 81;
    public static final Integer FILL_PRICE = 82;
    public static final Integer FIRST_DETAILS_FIELD = 83;
    public static final Integer FOOTER = 84;
    public static final Integer FOOTNOTE = 85;
    public static final Integer FOURTH_DETAILS_FIELD = 86;
    public static final Integer FUTURES_PRICE = 87;
    public static final Integer FUTURE_ROLL = 88;
    public static final Integer GAMMA = 89;
    public static final Integer HALT = 90;
    public static final Integer HEADER = 91;
    public static final Integer HIGH_PRICE = 92;
    public static final Integer HIST_VOL_CLOSE_PCT = 93;
    public static final Integer HIST_VOL_PCT = 94;
    public static final Integer IMPLIED_VOL = 95;
    public static final Integer INDEX_NAME = 96;
    public static final Integer INDEX_VALUE = 97;
    public static final Integer INDUSTRY = 98;
    public static final Integer IV_CHANGE = 99;
    public static final Integer IV_CLOSE = 100;
    public static final Integer IV_LAST = 101;
    public static final Integer IV_LAST_HIST_VOL_PCT = 102;
    public static final Integer LABEL = 103;
    /**
     * LAST aliases this id, but LAST_SIZE, LAST_TICK, LAST_TIME and LAST_PRICE_FLAGS are separate
     * ids with no short name.
     */
    public static final Integer LAST_PRICE = 104;
    public static final Integer LAST_PRICE_FLAGS = 105;
    public static final Integer LAST_SIZE = 106;
    public static final Integer LAST_TICK = 107;
    public static final Integer LAST_TIME = 108;
    public static final Integer LAST_TRADE_INSTRUMENT = 109;
    public static final Integer LISTING_EXCHANGE = 110;
    public static final Integer LOCALE = 111;
    public static final Integer LOW_PRICE = 112;
    public static final Integer MARGIN = 113;
    /**
     * Three names share this id: AVAILABILITY and MKT_DATA_AVAILABILITY below both point at it,
     * and nameOf(114) answers only with this name.
     */
    public static final Integer MARKET_DATA_AVAILABILITY = 114;
    public static final Integer MARKET_DATA_FIELDS = 115;
    public static final Integer MARKET_DATA_STATE = 116;
    public static final Integer MARKET_PRICE = 117;
    public static final Integer MARKET_VALUE = 118;
    /**
     * MARK_PRICE (119) and MARKET_PRICE (117) are different ids despite their close names; no
     * alias joins them.
     */
    public static final Integer MARK_PRICE = 119;
    public static final Integer MID_PRICE = 120;
    public static final Integer MONITOR_PRICE = 121;
    public static final Integer MONITOR_RATE = 122;
    public static final Integer MULTIPLIER = 123;
    public static final Integer NAME = 124;
    public static final Integer NBBO_PARTITION = 125;
    public static final Integer OPEN_INTEREST = 126;
    public static final Integer OPEN_PRICE = 127;
    /**
     * The first id above 127. Integer.valueOf caches only -128 to 127, so from here on a
     * separately boxed equal value, such as Integer.valueOf(128), need not be == to this constant;
     * compare ids with equals or as int.
     */
    public static final Integer OPTION_EXERCISE = 128;
    public static final Integer OPTION_TYPE = 129;
    public static final Integer OPT_VOLUME = 130;
    public static final Integer OPT_VOLUME_CHANGE_PCT = 131;
    public static final Integer ORDER_ID = 132;
    public static final Integer ORDER_TYPE = 133;
    public static final Integer OWNER_NAME = 134;
    public static final Integer PARTITION = 135;
    public static final Integer PHONE = 136;
    public static final Integer PINNED = 137;
    public static final Integer PLACE_ORDER = 138;
    public static final Integer PNL_EXTRA = 139;
    public static final Integer PNL_WITHOUT_OPEN_POSITIONS = 140;
    public static final Integer PNL_WITH_OPEN_POSITIONS = 141;
    public static final Integer POSITION = 142;
    public static final Integer POSITION_EXTRA = 143;
    public static final Integer PREV_CLOSE = 144;
    public static final Integer PRICE = 145;
    public static final Integer PRICE_FIELDS = 146;
    public static final Integer PRICE_RENDERING = 147;
    public static final Integer PUT_CALL_INTEREST = 148;
    public static final Integer PUT_CALL_VOLUME = 149;
    public static final Integer PUT_VOLUME = 150;
    public static final Integer QUANTITY = 151;
    public static final Integer REALIZED_PNL = 152;
    public static final Integer RELATED_POSITIONS = 153;
    public static final Integer RESET = 154;
    public static final Integer RESTRICTED = 155;
    public static final Integer RESTRICTION_TAGS = 156;
    public static final Integer REUTERS2_SECTIONS = 157;
    public static final Integer RHO = 158;
    public static final Integer RIGHT = 159;
    public static final Integer RIGHT_CODE = 160;
    public static final Integer RT_VOLUME = 161;
    public static final Integer SECOND_DETAILS_FIELD = 162;
    public static final Integer SECTION_LIST = 163;
    public static final Integer SECTOR = 164;
    public static final Integer SEC_TYPE = 165;
    public static final Integer SETTLEMENT_CURRENCY_SHORT = 166;
    public static final Integer SETTLE_PRICE = 167;
    public static final Integer SHORTABLE = 168;
    public static final Integer SHORTABLE_SHARES = 169;
    public static final Integer SHORT_FEE = 170;
    public static final Integer SIDE = 171;
    public static final Integer SIXTH_DETAILS_FIELD = 172;
    public static final Integer SIZE = 173;
    public static final Integer SIZE_TEXT = 174;
    public static final Integer SNAPSHOT = 175;
    public static final Integer SORT_KEY = 176;
    public static final Integer SPLIT = 177;
    public static final Integer STATUS = 178;
    public static final Integer STRIKE_PRICE = 179;
    public static final Integer SUBTITLE = 180;
    public static final Integer SUMMARY = 181;
    public static final Integer SYMBOL = 182;
    public static final Integer TAG = 183;
    public static final Integer TAGS = 184;
    public static final Integer THETA = 185;
    public static final Integer THIRD_DETAILS_FIELD = 186;
    public static final Integer TIMESTAMP = 187;
    public static final Integer TIME_IN_FORCE = 188;
    public static final Integer TIME_VALUE_PCT = 189;
    public static final Integer TITLE = 190;
    public static final Integer TOOLTIP = 191;
    public static final Integer TRADABLE = 192;
    public static final Integer TRADING_CLASS = 193;
    public static final Integer TRADING_RESTRICTIONS = 194;
    public static final Integer UNDERLYING = 195;
    public static final Integer UNDER_PRICE = 196;
    public static final Integer UNREALIZED_PNL = 197;
    public static final Integer UNREALIZED_PNL_PERCENT = 198;
    public static final Integer UNREALIZED_PNL_SOURCE = 199;
    public static final Integer VEGA = 200;
    public static final Integer VOLUME = 201;
    public static final Integer VWAP = 202;
    public static final Integer WEEK52_HIGH = 203;
    public static final Integer WEEK52_LOW = 204;
    public static final Integer ZERO_POSITIONS = 205;
    /**
     * Its name is stored in NAMES exactly as "fieldId", lower case included, so nameOf(206)
     * returns that spelling.
     */
    public static final Integer fieldId = 206;
    /**
     * Ids 207 to 213 come after the ordered run and are not in name order. A new id takes the next
     * free number, 214, with its name appended at the end of NAMES, because inserting a name
     * mid-array would shift every later name one id off.
     */
    public static final Integer BUYING_POWER = 207;
    public static final Integer COST_BASIS = 208;
    public static final Integer DIVIDEND_YIELD = 209;
    public static final Integer IN_THE_MONEY = 210;
    public static final Integer LAST_EXCHANGE_CODES = 211;
    /**
     * The highest id, 213, which is also the length of NAMES and the largest id nameOf accepts.
     */
    public static final Integer OPTION_ACTIVITY = 212;
    public static final Integer TOTAL_BENEFITS = 213;

    /**
     * Each alias refers to the Integer object of its primary constant, so it needs no NAMES entry
     * and nameOf reports the primary name: nameOf(LAST) gives "LAST_PRICE". An alias must follow
     * its target in the text, since static fields are initialized in textual order.
     */
    public static final Integer ASK = ASK_PRICE;
    public static final Integer AVAILABILITY = MARKET_DATA_AVAILABILITY;
    public static final Integer AVG_PRICE = AVERAGE_PRICE;
    public static final Integer BID = BID_PRICE;
    public static final Integer CLOSE = CLOSE_PRICE;
    /**
     * CONID names CONTRACT_ID (46), not CONID_EXCHANGE (43); the two are different fields.
     */
    public static final Integer CONID = CONTRACT_ID;
    public static final Integer HIGH = HIGH_PRICE;
    public static final Integer LAST = LAST_PRICE;
    public static final Integer LOW = LOW_PRICE;
    public static final Integer MKT_DATA_AVAILABILITY = MARKET_DATA_AVAILABILITY;
    public static final Integer OPEN = OPEN_PRICE;
    /**
     * STRIKE is STRIKE_PRICE (179); RIGHT and RIGHT_CODE, by contrast, are two separate ids.
     */
    public static final Integer STRIKE = STRIKE_PRICE;

    /** The names of the ids, the name of id i at index i - 1. */
    private static final String[] NAMES = {
        "ACCOUNT", "ACCOUNT_DATA", "ADDRESS", "ANALYST_RATINGS", "ASK2", "ASK_EXCHANGE",
        "ASK_NBBO_EXCHANGE_CODES", "ASK_PRICE", "ASK_SIZE", "ASSET_CLASS", "AVERAGE_PRICE", "AVG_VOLUME",
        "BASIC_DATA", "BID2", "BID_EXCHANGE_CODES", "BID_PRICE", "BID_SIZE", "BOND_AMOUNT",
        "BOND_COUNT", "BOND_DATA", "BOND_DESCRIPTION", "BOND_FEATURES", "BOND_GENERAL", "BOND_ID",
        "BOND_LABEL", "BOND_LEVEL", "BOND_NAME", "BOND_NOTE", "BOND_OWNER", "BOND_STATUS",
        "CALENDAR_DAYS_TO_LTD", "CALL_VOLUME", "CANCEL_ORDER", "CAPTION", "CHANGE", "CHANGE_PERCENT",
        "CHANGE_PRICE", "CLOSE_POSITION_ALLOWED", "CLOSE_PRICE", "CODE", "COMBO_LEGS", "COMPANY_NAME",
        "CONID_EXCHANGE", "CONTRACT_DESCRIPTION", "CONTRACT_EXPIRY", "CONTRACT_ID", "COUNT", "CURRENCY",
        "CURRENT_YIELD", "DAILY_PNL", "DAILY_PNL_CLOSED_ONLY", "DAILY_PNL_PCT_CLOSED_ONLY", "DAILY_PNL_PCT_WITH_OPEN", "DAILY_PNL_WITH_OPEN",
        "DEFAULT", "DELAYED_PRICE", "DELTA", "DELTA_NEUTRAL", "DESCRIPTION", "DETAIL",
        "DISPLAY_NAME", "DIVIDEND", "DIVIDENDS", "DIVIDEND_DATE", "EARNINGS", "EDIT_ORDER",
        "EMAIL", "ENABLED", "ENTRIES", "ESG_SCORE", "ESTIMATED_PRICE", "EXCHANGE",
        "EXPIRY", "EXTENDED_DATA", "EXTRA", "EXTRA_HINT", "EXTRA_INFO", "EXTRA_KEY",
        "EXTRA_LABEL", "FIFTH_DETAILS_FIELD", "FILLED", "FILL_PRICE", "FIRST_DETAILS_FIELD", "FOOTER",
        "FOOTNOTE", "FOURTH_DETAILS_FIELD", "FUTURES_PRICE", "FUTURE_ROLL", "GAMMA", "HALT",
        "HEADER", "HIGH_PRICE", "HIST_VOL_CLOSE_PCT", "HIST_VOL_PCT", "IMPLIED_VOL", "INDEX_NAME",
        "INDEX_VALUE", "INDUSTRY", "IV_CHANGE", "IV_CLOSE", "IV_LAST", "IV_LAST_HIST_VOL_PCT",
        "LABEL", "LAST_PRICE", "LAST_PRICE_FLAGS", "LAST_SIZE", "LAST_TICK", "LAST_TIME",
        "LAST_TRADE_INSTRUMENT", "LISTING_EXCHANGE", "LOCALE", "LOW_PRICE", "MARGIN", "MARKET_DATA_AVAILABILITY",
        "MARKET_DATA_FIELDS", "MARKET_DATA_STATE", "MARKET_PRICE", "MARKET_VALUE", "MARK_PRICE", "MID_PRICE",
        "MONITOR_PRICE", "MONITOR_RATE", "MULTIPLIER", "NAME", "NBBO_PARTITION", "OPEN_INTEREST",
        "OPEN_PRICE", "OPTION_EXERCISE", "OPTION_TYPE", "OPT_VOLUME", "OPT_VOLUME_CHANGE_PCT", "ORDER_ID",
        "ORDER_TYPE", "OWNER_NAME", "PARTITION", "PHONE", "PINNED", "PLACE_ORDER",
        "PNL_EXTRA", "PNL_WITHOUT_OPEN_POSITIONS", "PNL_WITH_OPEN_POSITIONS", "POSITION", "POSITION_EXTRA", "PREV_CLOSE",
        "PRICE", "PRICE_FIELDS", "PRICE_RENDERING", "PUT_CALL_INTEREST", "PUT_CALL_VOLUME", "PUT_VOLUME",
        "QUANTITY", "REALIZED_PNL", "RELATED_POSITIONS", "RESET", "RESTRICTED", "RESTRICTION_TAGS",
        "REUTERS2_SECTIONS", "RHO", "RIGHT", "RIGHT_CODE", "RT_VOLUME", "SECOND_DETAILS_FIELD",
        "SECTION_LIST", "SECTOR", "SEC_TYPE", "SETTLEMENT_CURRENCY_SHORT", "SETTLE_PRICE", "SHORTABLE",
        "SHORTABLE_SHARES", "SHORT_FEE", "SIDE", "SIXTH_DETAILS_FIELD", "SIZE", "SIZE_TEXT",
        "SNAPSHOT", "SORT_KEY", "SPLIT", "STATUS", "STRIKE_PRICE", "SUBTITLE",
        "SUMMARY", "SYMBOL", "TAG", "TAGS", "THETA", "THIRD_DETAILS_FIELD",
        "TIMESTAMP", "TIME_IN_FORCE", "TIME_VALUE_PCT", "TITLE", "TOOLTIP", "TRADABLE",
        "TRADING_CLASS", "TRADING_RESTRICTIONS", "UNDERLYING", "UNDER_PRICE", "UNREALIZED_PNL", "UNREALIZED_PNL_PERCENT",
        "UNREALIZED_PNL_SOURCE", "VEGA", "VOLUME", "VWAP", "WEEK52_HIGH", "WEEK52_LOW",
        "ZERO_POSITIONS", "fieldId", "BUYING_POWER", "COST_BASIS", "DIVIDEND_YIELD", "IN_THE_MONEY",
        "LAST_EXCHANGE_CODES", "OPTION_ACTIVITY", "TOTAL_BENEFITS",
    };

    /**
     * Private, so the class cannot be instantiated; all members are static.
     */
    private FieldIds() {
    }

    /** The name of the field id, null for an unknown id. */
    public static String nameOf(int id) {
        // Ids below 1 or above 213 give null, Integer.MAX_VALUE included: nameOf(1) is "ACCOUNT",
        // nameOf(213) is "TOTAL_BENEFITS" and nameOf(0) is null. An alias returns its primary name
        // because it shares that id. Passing a null Integer throws NullPointerException on
        // unboxing.
        return id >= 1 && id <= NAMES.length ? NAMES[id - 1] : null;
    }

    /** Whether the two lists of field ids hold different ids, whatever their order. */
    public static boolean isChanged(Collection<Integer> ids, Collection<Integer> oldIds) {
        // A null list equals only another null: null against null is unchanged, while null against
        // an empty list is changed.
        if (ids == null || oldIds == null) {
            return ids != oldIds;
        }
        // Copies both lists into HashSets, so order and repeats are ignored: [1, 2, 2] against [2,
        // 1] is unchanged, while [1, 2] against [1, 3] is changed. Each call builds two new sets.
        return !new HashSet<Integer>(ids).equals(new HashSet<Integer>(oldIds));
    }

    /**
     * Takes the old ids first and swaps them into isChanged; the result is symmetric, so the
     * argument order only matters for reading the call.
     */
    public static boolean listsDiffer(Collection<Integer> oldIds, Collection<Integer> ids) {
        return isChanged(ids, oldIds);
    }

    /**
     * Same argument order and result as listsDiffer.
     */
    public static boolean hasChanged(Collection<Integer> oldIds, Collection<Integer> ids) {
        return isChanged(ids, oldIds);
    }

    /** Whether the two field sets are equal (both null counts as equal). */
    public static boolean isSame(Object fields, Object otherFields) {
        // Relies on the first argument's equals, so two collections compare by their own equals
        // contract. A List against a Set of the same ids is unequal here, unlike in isChanged,
        // which compares them as sets.
        return fields == null ? otherFields == null : fields.equals(otherFields);
    }

    public static boolean differ(Object fields, Object otherFields) {
        // Negation of isSame, so null against null does not differ.
        return !isSame(fields, otherFields);
    }
}
