/*
 * Translates template keys from TextTemplates into localized text by mapping each key to an
 * integer resource id and reading that resource through AppResources. A static block fills
 * resourceIds once, when the class initializes. translate and translateFormat look keys up there,
 * and the two fallback methods use fallbackResourceIds through the same helpers. Plain lookups
 * return null silently for an unknown key, whereas formatted lookups also raise a log alert. Many
 * keys share one resource id, so editing one resource changes the text behind every key that
 * points at it.
 */
package atws.shared.localization;

import atws.shared.localization.AppResources.StringIds;
import app.core.AppLog;
import text.TextTemplates;
import lang.Translator;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances keep no fields of their own; every instance reads the same static maps, so several
 * instances behave exactly like one.
 */
public final class PlatformLang implements Translator {

    /**
     * Maps a template key string to the id of the text shown for it. Values repeat:
     * ORDER_TYPE_LIMIT and LIMIT both hold StringIds.LIMIT, so both keys translate to the same
     * text.
     */
    private static final Map<String, Integer> resourceIds = new HashMap<>();
    /**
     * Read only by translateFallback and translateFallbackFormat; a key missing here yields null
     * exactly as it does in resourceIds.
     */
    private static final Map<String, Integer> fallbackResourceIds = new HashMap<>();

    static {
        // Runs once during class initialization, before any method of the class can execute, and
        // no method writes either map afterwards, so later calls only read them. HashMap.put
        // replaces an existing entry, so if two TextTemplates constants held the same string, the
        // later put in this block would decide the text.
        resourceIds.put(TextTemplates.BALANCES, StringIds.BALANCES);
        resourceIds.put(TextTemplates.CLICK_TO_CREATE_SCANNER, StringIds.CLICK_TO_CREATE_SCANNER);
        resourceIds.put(TextTemplates.FUNDS, StringIds.FUNDS);
        resourceIds.put(TextTemplates.LOADING_, StringIds.LOADING_);
        resourceIds.put(TextTemplates.LOADING, StringIds.LOADING);
        resourceIds.put(TextTemplates.MARGINS, StringIds.MARGINS);
        resourceIds.put(TextTemplates.MKT_VALUE, StringIds.MKT_VALUE);
        resourceIds.put(TextTemplates.SCANNER_NAME, StringIds.SCANNER_NAME);
        resourceIds.put(TextTemplates.UNKNOWN, StringIds.UNKNOWN);
        // NO_DATA here and NO_DATA_TEXT below both point at StringIds.NO_DATA; they are separate
        // keys that show identical text.
        resourceIds.put(TextTemplates.NO_DATA, StringIds.NO_DATA);
        // the labels of the market data states (see UiUtils.getMarketDataLabel)
        resourceIds.put(TextTemplates.DELAYED_TEXT, StringIds.DELAYED);
        resourceIds.put(TextTemplates.FROZEN_TEXT, StringIds.FROZEN);
        resourceIds.put(TextTemplates.NO_DATA_TEXT, StringIds.NO_DATA);
        resourceIds.put(TextTemplates.SNAPSHOT_TEXT, StringIds.SNAPSHOT);
        // the app's name, filled in for the ${mobileTws} of the texts
        resourceIds.put("mobileTws", atws.app.R.string.app_name);
        // Keys given as literals rather than constants must equal the caller's key exactly, since
        // HashMap lookup compares with String.equals and is case-sensitive; companyName and
        // companyNameLong show the same app_name text as mobileTws.
        resourceIds.put("companyName", atws.app.R.string.app_name);
        resourceIds.put("companyNameLong", atws.app.R.string.app_name);
        // keyApp is the only one of these four literal keys with a resource of its own instead of
        // app_name.
        resourceIds.put("keyApp", atws.app.R.string.KEY_APP_NAME);
        // the chart types' labels (ChartType)
        resourceIds.put(TextTemplates.LINE_TEXT_ID, StringIds.LINE);
        // The chart labels are reachable twice: BAR_TEXT_ID here and BAR further down both resolve
        // to StringIds.BAR, and likewise LINE_TEXT_ID with LINE and CANDLE_TEXT_ID with CANDLE.
        resourceIds.put(TextTemplates.BAR_TEXT_ID, StringIds.BAR);
        resourceIds.put(TextTemplates.CANDLE_TEXT_ID, StringIds.CANDLE);
        // the account screen's page titles and its empty rows (AccountDataType, AccountDataLogic)
        resourceIds.put(TextTemplates.BALANCES_TITLE, StringIds.BALANCES_TITLE);
        // From BALANCES_TITLE through PERFORMANCE_DETAILS, each key maps to the StringIds constant
        // of the same name; a new template needs its own put here, or translate returns null for
        // it.
        resourceIds.put(TextTemplates.MARGIN_TITLE, StringIds.MARGIN_TITLE);
        resourceIds.put(TextTemplates.FUTURES_TITLE, StringIds.FUTURES_TITLE);
        resourceIds.put(TextTemplates.KEYS_TITLE, StringIds.KEYS_TITLE);
        resourceIds.put(TextTemplates.NO_DATA_LABEL, StringIds.NO_DATA_LABEL);
        resourceIds.put(TextTemplates.LOADING_PREFIX, StringIds.LOADING_PREFIX);
        resourceIds.put(TextTemplates.SORT_BY, StringIds.SORT_BY);
        resourceIds.put(TextTemplates.ANY_WATERMARK, StringIds.ANY_WATERMARK);
        resourceIds.put(TextTemplates.PRICE, StringIds.PRICE);
        resourceIds.put(TextTemplates.PRICE_ALERT, StringIds.PRICE_ALERT);
        resourceIds.put(TextTemplates.TRADE_NOUN, StringIds.TRADE_NOUN);
        resourceIds.put(TextTemplates.TRADE_ALERT, StringIds.TRADE_ALERT);
        resourceIds.put(TextTemplates.MARGIN_CUSHION, StringIds.MARGIN_CUSHION);
        resourceIds.put(TextTemplates.MARGIN, StringIds.MARGIN);
        resourceIds.put(TextTemplates.UNKNOWN_CONDITION, StringIds.UNKNOWN_CONDITION);
        resourceIds.put(TextTemplates.TIME_CONDITION, StringIds.TIME_CONDITION);
        resourceIds.put(TextTemplates.VOLUME_CONDITION, StringIds.VOLUME_CONDITION);
        resourceIds.put(TextTemplates.PERCENT_CHANGE, StringIds.PERCENT_CHANGE);
        resourceIds.put(TextTemplates.TRADING_ACCOUNT, StringIds.TRADING_ACCOUNT);
        resourceIds.put(TextTemplates.TWS_ACCOUNT, StringIds.TWS_ACCOUNT);
        resourceIds.put(TextTemplates.INSTRUMENT, StringIds.INSTRUMENT);
        resourceIds.put(TextTemplates.PnL, StringIds.PnL);
        resourceIds.put(TextTemplates.ASSET_CLASS, StringIds.ASSET_CLASS);
        resourceIds.put(TextTemplates.DATA_PROCESSING_FAILURE, StringIds.DATA_PROCESSING_FAILURE);
        resourceIds.put(TextTemplates.SEARCH_QUOTE, StringIds.SEARCH_QUOTE);
        resourceIds.put(TextTemplates.HALTED, StringIds.HALTED);
        resourceIds.put(TextTemplates.COST, StringIds.COST);
        resourceIds.put(TextTemplates.MV, StringIds.MV);
        resourceIds.put(TextTemplates.UNRL_PNL, StringIds.UNRL_PNL);
        resourceIds.put(TextTemplates.CONNECTING_, StringIds.CONNECTING_);
        resourceIds.put(TextTemplates.SERVER_, StringIds.SERVER_);
        resourceIds.put(TextTemplates.ATTEMPT, StringIds.ATTEMPT);
        // Texts that expect arguments are filled in only when callers use translateFormat;
        // translate returns the raw resource string unchanged.
        resourceIds.put(TextTemplates.CONNECTING_SECONDS, StringIds.CONNECTING_SECONDS);
        resourceIds.put(TextTemplates.NEXT_RECONNECT_IN_, StringIds.NEXT_RECONNECT_IN_);
        resourceIds.put(TextTemplates.HOST_PREFIX, StringIds.HOST_PREFIX);
        resourceIds.put(TextTemplates.HOST_SUFFIX, StringIds.HOST_SUFFIX);
        resourceIds.put(TextTemplates.DEFAULT_HOST, StringIds.DEFAULT_HOST);
        resourceIds.put(TextTemplates.TAG_KEY, StringIds.TAG_KEY);
        resourceIds.put(TextTemplates.SPACER, StringIds.SPACER);
        resourceIds.put(TextTemplates.COMBO, StringIds.COMBO);
        resourceIds.put(TextTemplates.OPTION_CHAIN_COMBO_BUILDER, StringIds.OPTION_CHAIN_COMBO_BUILDER);
        resourceIds.put(TextTemplates.STRUCTURED_PRODUCT, StringIds.STRUCTURED_PRODUCT);
        resourceIds.put(TextTemplates.COMBO_LEGS, StringIds.COMBO_LEGS);
        resourceIds.put(TextTemplates.STK, StringIds.STK);
        resourceIds.put(TextTemplates.BUY, StringIds.BUY);
        resourceIds.put(TextTemplates.SELL, StringIds.SELL);
        resourceIds.put(TextTemplates.BOT, StringIds.BOT);
        resourceIds.put(TextTemplates.BOUGHT, StringIds.BOUGHT);
        resourceIds.put(TextTemplates.SOLD, StringIds.SOLD);
        resourceIds.put(TextTemplates.SLD, StringIds.SLD);
        resourceIds.put(TextTemplates.EXERCISE, StringIds.EXERCISE);
        resourceIds.put(TextTemplates.EXERCISED, StringIds.EXERCISED);
        resourceIds.put(TextTemplates.INVEST, StringIds.INVEST);
        resourceIds.put(TextTemplates.DIVEST, StringIds.DIVEST);
        resourceIds.put(TextTemplates.REBALANCE_SHORT, StringIds.REBALANCE_SHORT);
        resourceIds.put(TextTemplates.SELECT_ACCOUNT, StringIds.SELECT_ACCOUNT);
        resourceIds.put(TextTemplates.TOO_MANY_CONTRACTS, StringIds.TOO_MANY_CONTRACTS);
        resourceIds.put(TextTemplates.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, StringIds.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED);
        resourceIds.put(TextTemplates.BAR, StringIds.BAR);
        resourceIds.put(TextTemplates.LINE, StringIds.LINE);
        resourceIds.put(TextTemplates.CANDLE, StringIds.CANDLE);
        resourceIds.put(TextTemplates.EXPRESS_LOGIN_TITLE_ACTIVE, StringIds.EXPRESS_LOGIN_TITLE_ACTIVE);
        resourceIds.put(TextTemplates.EXPRESS_LOGIN_TITLE_NOT_ACTIVE, StringIds.EXPRESS_LOGIN_TITLE_NOT_ACTIVE);
        resourceIds.put(TextTemplates.EXPRESS_LOGIN_BODY_ACTIVE, StringIds.EXPRESS_LOGIN_BODY_ACTIVE);
        resourceIds.put(TextTemplates.EXPRESS_LOGIN_BODY_NOT_ACTIVE, StringIds.EXPRESS_LOGIN_BODY_NOT_ACTIVE);
        resourceIds.put(TextTemplates.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD, StringIds.EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD);
        resourceIds.put(TextTemplates.NO_THANKS, StringIds.NO_THANKS);
        resourceIds.put(TextTemplates.LAUNCH_ACCOUNT_MANAGEMENT, StringIds.LAUNCH_ACCOUNT_MANAGEMENT);
        resourceIds.put(TextTemplates.ACTIVATE, StringIds.ACTIVATE);
        resourceIds.put(TextTemplates.TRADING_LOGIN, StringIds.TRADING_LOGIN);
        resourceIds.put(TextTemplates.EXPRESS_LOGIN_ACTIVE, StringIds.EXPRESS_LOGIN_ACTIVE);
        resourceIds.put(TextTemplates.ACTIVATING_EXPRESS_LOGIN, StringIds.ACTIVATING_EXPRESS_LOGIN);
        resourceIds.put(TextTemplates.EXPRESS_LOGIN_FAILED, StringIds.EXPRESS_LOGIN_FAILED);
        resourceIds.put(TextTemplates.TST_LOGIN_FAILED, StringIds.TST_LOGIN_FAILED);
        resourceIds.put(TextTemplates.CONNECTION_LOST, StringIds.CONNECTION_LOST);
        resourceIds.put(TextTemplates.UNABLE_TO_ESTABLISH_SECURE_CONNECT, StringIds.UNABLE_TO_ESTABLISH_SECURE_CONNECT);
        resourceIds.put(TextTemplates.CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF, StringIds.CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF);
        resourceIds.put(TextTemplates.CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF, StringIds.CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF);
        resourceIds.put(TextTemplates.INVALID_QUANTITY, StringIds.INVALID_QUANTITY);
        resourceIds.put(TextTemplates.OR, StringIds.OR);
        resourceIds.put(TextTemplates.AND, StringIds.AND);
        resourceIds.put(TextTemplates.ANY, StringIds.ANY);
        resourceIds.put(TextTemplates.DEFAULT, StringIds.DEFAULT);
        resourceIds.put(TextTemplates.DOUBLE_BID_ASK, StringIds.DOUBLE_BID_ASK);
        resourceIds.put(TextTemplates.LAST, StringIds.LAST);
        resourceIds.put(TextTemplates.DOUBLE_LAST, StringIds.DOUBLE_LAST);
        resourceIds.put(TextTemplates.BID_ASK, StringIds.BID_ASK);
        resourceIds.put(TextTemplates.LAST_OR_BID_ASK, StringIds.LAST_OR_BID_ASK);
        resourceIds.put(TextTemplates.MID_POINT, StringIds.MID_POINT);
        resourceIds.put(TextTemplates.INCORRECT_SECURITY_CODE, StringIds.INCORRECT_SECURITY_CODE);
        resourceIds.put(TextTemplates.SECURE_CODE_CARD_HAS_EXPIRED, StringIds.SECURE_CODE_CARD_HAS_EXPIRED);
        resourceIds.put(TextTemplates.CONNECTION_ERROR_MSG, StringIds.CONNECTION_ERROR_MSG);
        resourceIds.put(TextTemplates.NO_COVERAGE_MSG, StringIds.NO_COVERAGE_MSG);
        resourceIds.put(TextTemplates.CALL, StringIds.CALL);
        resourceIds.put(TextTemplates.PUT, StringIds.PUT);
        resourceIds.put(TextTemplates.REALTIME, StringIds.REALTIME);
        // DELAYED and DELAYED_TEXT above share StringIds.DELAYED, as FROZEN and FROZEN_TEXT share
        // StringIds.FROZEN, so the market data labels and these plain words cannot differ unless
        // the ids are split.
        resourceIds.put(TextTemplates.DELAYED, StringIds.DELAYED);
        resourceIds.put(TextTemplates.FAUX_DATA, StringIds.FAUX_DATA);
        resourceIds.put(TextTemplates.FROZEN, StringIds.FROZEN);
        resourceIds.put(TextTemplates.FAILED_BY_TIMEOUT, StringIds.FAILED_BY_TIMEOUT);
        resourceIds.put(TextTemplates.BUY_, StringIds.BUY_);
        resourceIds.put(TextTemplates.SELL_, StringIds.SELL_);
        resourceIds.put(TextTemplates.CANCEL_ORDER_AT_PRICE, StringIds.CANCEL_ORDER_AT_PRICE);
        resourceIds.put(TextTemplates.INVALID_USER_OR_PWD, StringIds.INVALID_USER_OR_PWD);
        resourceIds.put(TextTemplates.AUTH_ERROR, StringIds.AUTH_ERROR);
        resourceIds.put(TextTemplates.DISCONNECTED_BY_CONCURRENT, StringIds.DISCONNECTED_BY_CONCURRENT);
        resourceIds.put(TextTemplates.UNKNOWN_ERROR, StringIds.UNKNOWN_ERROR);
        resourceIds.put(TextTemplates.NSE_USER_REQUIRES_SSL, StringIds.NSE_USER_REQUIRES_SSL);
        resourceIds.put(TextTemplates.UNRLEALIZED_P_L, StringIds.UNRLEALIZED_P_L);
        resourceIds.put(TextTemplates.SNAPSHOT, StringIds.SNAPSHOT);
        resourceIds.put(TextTemplates.DETAILS, StringIds.DETAILS);
        resourceIds.put(TextTemplates.REALTIME_NON_CONSOLIDATED, StringIds.REALTIME_NON_CONSOLIDATED);
        resourceIds.put(TextTemplates.WHEEL, StringIds.WHEEL);
        resourceIds.put(TextTemplates.BOOK_TRADER, StringIds.BOOK_TRADER);
        resourceIds.put(TextTemplates.LAPSE, StringIds.LAPSE);
        resourceIds.put(TextTemplates.ASSIGNED, StringIds.ASSIGNED);
        resourceIds.put(TextTemplates.EXPIRED, StringIds.EXPIRED);
        resourceIds.put(TextTemplates.AUTOEXERCISE, StringIds.AUTOEXERCISE);
        resourceIds.put(TextTemplates.PROD_PAPER_INVALID_CHOICE, StringIds.PROD_PAPER_INVALID_CHOICE);
        resourceIds.put(TextTemplates.NO_PAPER_MAPPING, StringIds.NO_PAPER_MAPPING);
        resourceIds.put(TextTemplates.MULTIPLE_PAPER_ERROR, StringIds.MULTIPLE_PAPER_ERROR);
        resourceIds.put(TextTemplates.PAPER_TRADING_NOT_ALLOWED, StringIds.PAPER_TRADING_NOT_ALLOWED);
        resourceIds.put(TextTemplates.UNCONFIRMED_EMAIL, StringIds.UNCONFIRMED_EMAIL);
        resourceIds.put(TextTemplates.PROD_INVALID_FOR_PREVIEW, StringIds.PROD_INVALID_FOR_PREVIEW);
        resourceIds.put(TextTemplates.FUTURES_SPREAD, StringIds.FUTURES_SPREAD);
        resourceIds.put(TextTemplates.FUTURES_OPTION_CHAIN, StringIds.FUTURES_OPTION_CHAIN);
        resourceIds.put(TextTemplates.INVALID_USER_OR_PWD_RESET_PWD, StringIds.INVALID_USER_OR_PWD_RESET_PWD);
        resourceIds.put(TextTemplates.STOCK, StringIds.STOCK);
        resourceIds.put(TextTemplates.FUTURES, StringIds.FUTURES);
        resourceIds.put(TextTemplates.OPTIONS, StringIds.OPTIONS);
        resourceIds.put(TextTemplates.INDEX, StringIds.INDEX);
        resourceIds.put(TextTemplates.FUTURES_OPTIONS, StringIds.FUTURES_OPTIONS);
        resourceIds.put(TextTemplates.WARRANT, StringIds.WARRANT);
        resourceIds.put(TextTemplates.FOREX, StringIds.FOREX);
        resourceIds.put(TextTemplates.INVALID, StringIds.INVALID);
        // NONE is reused below by PRICE_EMPTY_TEXT, so an empty price shows this same text.
        resourceIds.put(TextTemplates.NONE, StringIds.NONE);
        resourceIds.put(TextTemplates.DAY, StringIds.DAY);
        resourceIds.put(TextTemplates.GOOD_TILL_CANCEL, StringIds.GOOD_TILL_CANCEL);
        resourceIds.put(TextTemplates.GOOD_TILL_DATE, StringIds.GOOD_TILL_DATE);
        resourceIds.put(TextTemplates.AT_THE_OPENING, StringIds.AT_THE_OPENING);
        resourceIds.put(TextTemplates.IMMEDIATE_OR_CANCEL, StringIds.IMMEDIATE_OR_CANCEL);
        resourceIds.put(TextTemplates.DAY_TILL_CANCEL, StringIds.DAY_TILL_CANCEL);
        resourceIds.put(TextTemplates.GOOD_TILL_CROSSING, StringIds.GOOD_TILL_CROSSING);
        resourceIds.put(TextTemplates.FILL_OR_KILL, StringIds.FILL_OR_KILL);
        resourceIds.put(TextTemplates.AUCTION, StringIds.AUCTION);
        resourceIds.put(TextTemplates.TRAILING, StringIds.TRAILING);
        resourceIds.put(TextTemplates.STOP_LIMIT, StringIds.STOP_LIMIT);
        resourceIds.put(TextTemplates.STOP, StringIds.STOP);
        resourceIds.put(TextTemplates.RELATIVE, StringIds.RELATIVE);
        resourceIds.put(TextTemplates.MARKET, StringIds.MARKET);
        resourceIds.put(TextTemplates.LIMIT, StringIds.LIMIT);
        resourceIds.put(TextTemplates.MARKET_ON_CLOSE, StringIds.MARKET_ON_CLOSE);
        resourceIds.put(TextTemplates.LIMITONCLOSE, StringIds.LIMITONCLOSE);
        resourceIds.put(TextTemplates.MARKET_IF_TOUCHED, StringIds.MARKET_IF_TOUCHED);
        resourceIds.put(TextTemplates.LIMIT_IF_TOUCHED, StringIds.LIMIT_IF_TOUCHED);
        resourceIds.put(TextTemplates.MARKET_PROTECT, StringIds.MARKET_PROTECT);
        resourceIds.put(TextTemplates.STOP_PROTECTION, StringIds.STOP_PROTECTION);
        resourceIds.put(TextTemplates.TRAIL_LIMIT, StringIds.TRAIL_LIMIT);
        resourceIds.put(TextTemplates.TRAIL, StringIds.TRAIL);
        resourceIds.put(TextTemplates.DELTA, StringIds.DELTA);
        resourceIds.put(TextTemplates.GAMMA, StringIds.GAMMA);
        resourceIds.put(TextTemplates.VEGA, StringIds.VEGA);
        resourceIds.put(TextTemplates.THETA, StringIds.THETA);
        resourceIds.put(TextTemplates.RHO, StringIds.RHO);
        resourceIds.put(TextTemplates.STREAMING, StringIds.STREAMING);
        resourceIds.put(TextTemplates.MIDPRICE, StringIds.MIDPRICE);
        // OK and CANCEL are reused by the dialog keys further down (OK_TEXT, CANCEL_BUTTON), so
        // changing these resources changes those buttons too.
        resourceIds.put(TextTemplates.OK, StringIds.OK);
        resourceIds.put(TextTemplates.YES, StringIds.YES);
        resourceIds.put(TextTemplates.NO, StringIds.NO);
        resourceIds.put(TextTemplates.ACCEPT, StringIds.ACCEPT);
        resourceIds.put(TextTemplates.DECLINE, StringIds.DECLINE);
        resourceIds.put(TextTemplates.CONFIRM, StringIds.CONFIRM);
        resourceIds.put(TextTemplates.CANCEL, StringIds.CANCEL);
        resourceIds.put(TextTemplates.ACCEPT_AND_CONTINUE, StringIds.ACCEPT_AND_CONTINUE);
        resourceIds.put(TextTemplates.EQUAL_QUANTITY, StringIds.EQUAL_QUANTITY);
        resourceIds.put(TextTemplates.AVAILABLE_EQUITY, StringIds.AVAILABLE_EQUITY);
        resourceIds.put(TextTemplates.ALLOCATION_PCT_CHANGE, StringIds.ALLOCATION_PCT_CHANGE);
        resourceIds.put(TextTemplates.NET_LIQ, StringIds.NET_LIQ);
        resourceIds.put(TextTemplates.ALL_ACCOUNTS, StringIds.ALL_ACCOUNTS);
        resourceIds.put(TextTemplates.DEMO_SYSTEM_WATERMARK, StringIds.DEMO_SYSTEM_WATERMARK);
        resourceIds.put(TextTemplates.SIMULATED_TRADING_WATERMARK, StringIds.SIMULATED_TRADING_WATERMARK);
        resourceIds.put(TextTemplates.ORDER_TYPE, StringIds.ORDER_TYPE);
        resourceIds.put(TextTemplates.TIME_IN_FORCE, StringIds.TIME_IN_FORCE);
        resourceIds.put(TextTemplates.OUTSIDE_RTH, StringIds.OUTSIDE_RTH);
        resourceIds.put(TextTemplates.LIMIT_PRICE, StringIds.LIMIT_PRICE);
        resourceIds.put(TextTemplates.STOP_PRICE, StringIds.STOP_PRICE);
        resourceIds.put(TextTemplates.TRAILING_AMOUNT, StringIds.TRAILING_AMOUNT);
        resourceIds.put(TextTemplates.TRAILING_UNIT, StringIds.TRAILING_UNIT);
        resourceIds.put(TextTemplates.REL_OFFSET, StringIds.REL_OFFSET);
        resourceIds.put(TextTemplates.TRIGGER_PRICE, StringIds.TRIGGER_PRICE);
        resourceIds.put(TextTemplates.PROFIT_TAKER, StringIds.PROFIT_TAKER);
        resourceIds.put(TextTemplates.STOP_LOSS, StringIds.STOP_LOSS);
        resourceIds.put(TextTemplates.SIZE, StringIds.SIZE);
        resourceIds.put(TextTemplates.DISPLAY_SIZE, StringIds.DISPLAY_SIZE);
        // The token protocol names are mapped again below under VERSION_* keys; for instance
        // VERSION_5_2A_DEMO resolves to IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL, so both key
        // families show identical names.
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_3, StringIds.IB_TOKEN_PROTOCOL_NAME_3);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_4, StringIds.IB_TOKEN_PROTOCOL_NAME_4);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_4_1, StringIds.IB_TOKEN_PROTOCOL_NAME_4_1);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_4_2, StringIds.IB_TOKEN_PROTOCOL_NAME_4_2);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_5, StringIds.IB_TOKEN_PROTOCOL_NAME_5);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_5_1, StringIds.IB_TOKEN_PROTOCOL_NAME_5_1);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_5_2a, StringIds.IB_TOKEN_PROTOCOL_NAME_5_2a);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_5_2i, StringIds.IB_TOKEN_PROTOCOL_NAME_5_2i);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL, StringIds.IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL, StringIds.IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL);
        resourceIds.put(TextTemplates.IB_TOKEN_PROTOCOL_NAME_6, StringIds.IB_TOKEN_PROTOCOL_NAME_6);
        resourceIds.put(TextTemplates.PERFORMANCE_DETAILS, StringIds.PERFORMANCE_DETAILS);
        // the order types (OrderType2) and times in force (TimeInForce)
        resourceIds.put(TextTemplates.ORDER_TYPE_LIMIT, StringIds.LIMIT);
        // The order-type keys borrow the ids of the plain order words above, so ORDER_TYPE_MARKET
        // and MARKET show the same StringIds.MARKET text; the names do not always match, e.g.
        // ORDER_TYPE_MIT maps to MARKET_IF_TOUCHED and ORDER_TYPE_LIT to LIMIT_IF_TOUCHED.
        resourceIds.put(TextTemplates.ORDER_TYPE_MARKET, StringIds.MARKET);
        resourceIds.put(TextTemplates.ORDER_TYPE_RELATIVE, StringIds.RELATIVE);
        resourceIds.put(TextTemplates.ORDER_TYPE_STOP, StringIds.STOP);
        resourceIds.put(TextTemplates.ORDER_TYPE_STOP_LIMIT, StringIds.STOP_LIMIT);
        resourceIds.put(TextTemplates.ORDER_TYPE_TRAIL, StringIds.TRAIL);
        resourceIds.put(TextTemplates.ORDER_TYPE_TRAILING_STOP_LIMIT, StringIds.TRAIL_LIMIT);
        resourceIds.put(TextTemplates.ORDER_TYPE_MIDPRICE, StringIds.MIDPRICE);
        resourceIds.put(TextTemplates.ORDER_TYPE_MARKET_ON_CLOSE, StringIds.MARKET_ON_CLOSE);
        resourceIds.put(TextTemplates.ORDER_TYPE_LIMIT_ON_CLOSE, StringIds.LIMITONCLOSE);
        resourceIds.put(TextTemplates.ORDER_TYPE_MARKET_WITH_PROTECTION, StringIds.MARKET_PROTECT);
        resourceIds.put(TextTemplates.ORDER_TYPE_STOP_WITH_PROTECTION, StringIds.STOP_PROTECTION);
        resourceIds.put(TextTemplates.ORDER_TYPE_MIT, StringIds.MARKET_IF_TOUCHED);
        resourceIds.put(TextTemplates.ORDER_TYPE_LIT, StringIds.LIMIT_IF_TOUCHED);
        // Times in force follow the same pattern: TIME_IN_FORCE_DAY shows the text of DAY and
        // TIME_IN_FORCE_GOOD_TIL_CANCELLED that of GOOD_TILL_CANCEL.
        resourceIds.put(TextTemplates.TIME_IN_FORCE_DAY, StringIds.DAY);
        resourceIds.put(TextTemplates.TIME_IN_FORCE_GOOD_TIL_CANCELLED, StringIds.GOOD_TILL_CANCEL);
        resourceIds.put(TextTemplates.TIME_IN_FORCE_GOOD_TIL_DATE, StringIds.GOOD_TILL_DATE);
        resourceIds.put(TextTemplates.TIME_IN_FORCE_AT_THE_OPENING, StringIds.AT_THE_OPENING);
        resourceIds.put(TextTemplates.TIME_IN_FORCE_IMMEDIATE_OR_CANCEL, StringIds.IMMEDIATE_OR_CANCEL);
        resourceIds.put(TextTemplates.TIME_IN_FORCE_ON_THE_CLOSE, StringIds.DAY_TILL_CANCEL);
        resourceIds.put(TextTemplates.TIME_IN_FORCE_GOOD_TIL_CROSSING, StringIds.GOOD_TILL_CROSSING);
        resourceIds.put(TextTemplates.TIME_IN_FORCE_FILL_OR_KILL, StringIds.FILL_OR_KILL);
        resourceIds.put(TextTemplates.TIME_IN_FORCE_AUCTION, StringIds.AUCTION);
        // the order actions by code (MessageType)
        resourceIds.put(TextTemplates.ENUM_LABEL, StringIds.EXERCISE);
        // None of these keys has text of its own; each borrows an id already mapped above, e.g.
        // ENUM_SHORT_LABEL shows the same text as EXERCISED and RECORD_LABEL that of
        // REBALANCE_SHORT.
        resourceIds.put(TextTemplates.ENUM_SHORT_LABEL, StringIds.EXERCISED);
        resourceIds.put(TextTemplates.LIST_LABEL, StringIds.LAPSE);
        resourceIds.put(TextTemplates.ARRAY_LABEL, StringIds.ASSIGNED);
        resourceIds.put(TextTemplates.EXTENDED_LABEL, StringIds.EXPIRED);
        resourceIds.put(TextTemplates.UNIT_LABEL, StringIds.AUTOEXERCISE);
        resourceIds.put(TextTemplates.INTEGER_LABEL, StringIds.INVEST);
        resourceIds.put(TextTemplates.DOUBLE_LABEL, StringIds.DIVEST);
        resourceIds.put(TextTemplates.RECORD_LABEL, StringIds.REBALANCE_SHORT);
        // accounts, allocation methods, security types and sides
        resourceIds.put(TextTemplates.ALL, StringIds.ALL);
        // ALL_GROUP_LABEL reuses the ALL_ACCOUNTS id, whereas ALL just above has its own
        // StringIds.ALL.
        resourceIds.put(TextTemplates.ALL_GROUP_LABEL, StringIds.ALL_ACCOUNTS);
        resourceIds.put(TextTemplates.PCT_CHANGE, StringIds.PCT_CHANGE);
        resourceIds.put(TextTemplates.BAG, StringIds.COMBO);
        // Some entries take their id from atws.app.R.string instead of StringIds; lookup handles
        // both alike, since each value is just an Integer handed to AppResources.
        resourceIds.put(TextTemplates.INDEX_OPTION, atws.app.R.string.INDEX_OPTION);
        resourceIds.put(TextTemplates.OPTION_LABEL, StringIds.OPTIONS);
        resourceIds.put(TextTemplates.FUTURE_LABEL, StringIds.FUTURES);
        resourceIds.put(TextTemplates.FUTURES_OPTION_LABEL, StringIds.FUTURES_OPTIONS);
        // LEGS maps to an id whose name differs from the key (LEGS_HEADER), so tracing a text by
        // key name alone can miss it.
        resourceIds.put(TextTemplates.LEGS, StringIds.LEGS_HEADER);
        resourceIds.put(TextTemplates.COMBO_DEFAULT, StringIds.DEFAULT);
        resourceIds.put(TextTemplates.BUY_LABEL, StringIds.BUY);
        resourceIds.put(TextTemplates.SELL_LABEL, StringIds.SELL);
        // PREFIX and the EMPTY key further down both map to the same EMPTY resource.
        resourceIds.put(TextTemplates.PREFIX, atws.app.R.string.EMPTY);
        resourceIds.put(TextTemplates.MISSING_DESCRIPTION, atws.app.R.string.MISSING_DESCRIPTION);
        resourceIds.put(TextTemplates.PRICE_EMPTY_TEXT, StringIds.NONE);
        resourceIds.put(TextTemplates.ENTER_VALID_VALUE, atws.app.R.string.ENTER_VALID_VALUE);
        resourceIds.put(TextTemplates.PREVIEW_NOTICE, atws.app.R.string.PREVIEW_NOTICE);
        // the portfolio's sort orders and errors
        resourceIds.put(TextTemplates.STANDARD_NAME, StringIds.INSTRUMENT);
        // These sort-order names reuse the INSTRUMENT and ASSET_CLASS ids from above;
        // POSITION_NAME is the only one here whose id, StringIds.POSITION, no other key in this
        // block uses.
        resourceIds.put(TextTemplates.ASSET_CLASS_NAME, StringIds.ASSET_CLASS);
        resourceIds.put(TextTemplates.POSITION_NAME, StringIds.POSITION);
        resourceIds.put(TextTemplates.PORTFOLIO_ERROR, atws.app.R.string.PORTFOLIO_ERROR);
        // the alerts' categories, periods and scopes (AlertCategory, Period, AlertScope)
        resourceIds.put(TextTemplates.CATEGORY_MAIN_LABEL, StringIds.PRICE);
        // Alert categories reuse the condition and alert ids from above, e.g.
        // CATEGORY_QUINARY_LABEL shows the TRADE_NOUN text and CATEGORY_QUINARY_DESCRIPTION that
        // of TRADE_ALERT.
        resourceIds.put(TextTemplates.CATEGORY_MAIN_DESCRIPTION, StringIds.PRICE_ALERT);
        resourceIds.put(TextTemplates.CATEGORY_SECONDARY, StringIds.UNKNOWN_CONDITION);
        resourceIds.put(TextTemplates.CATEGORY_TERTIARY, StringIds.TIME_CONDITION);
        resourceIds.put(TextTemplates.CATEGORY_QUATERNARY, StringIds.MARGIN_CUSHION);
        resourceIds.put(TextTemplates.CATEGORY_QUINARY_LABEL, StringIds.TRADE_NOUN);
        resourceIds.put(TextTemplates.CATEGORY_QUINARY_DESCRIPTION, StringIds.TRADE_ALERT);
        resourceIds.put(TextTemplates.CATEGORY_SENARY, StringIds.VOLUME_CONDITION);
        resourceIds.put(TextTemplates.CATEGORY_SEPTENARY, StringIds.PERCENT_CHANGE);
        // Only PERIOD_UNKNOWN borrows an existing id (UNKNOWN); every other period has a resource
        // of its own.
        resourceIds.put(TextTemplates.PERIOD_UNKNOWN, StringIds.UNKNOWN);
        resourceIds.put(TextTemplates.PERIOD_DAILY, atws.app.R.string.PERIOD_DAILY);
        resourceIds.put(TextTemplates.PERIOD_WEEKLY, atws.app.R.string.PERIOD_WEEKLY);
        resourceIds.put(TextTemplates.PERIOD_MONTHLY, atws.app.R.string.PERIOD_MONTHLY);
        resourceIds.put(TextTemplates.PERIOD_QUARTERLY, atws.app.R.string.PERIOD_QUARTERLY);
        resourceIds.put(TextTemplates.PERIOD_YEARLY, atws.app.R.string.PERIOD_YEARLY);
        resourceIds.put(TextTemplates.PERIOD_ALL_TIME, atws.app.R.string.PERIOD_ALL_TIME);
        resourceIds.put(TextTemplates.PERIOD_INTRADAY, atws.app.R.string.PERIOD_INTRADAY);
        // SCOPE_ALL shares StringIds.ALL with the ALL key, and FIELD_HINT shares the ANY_WATERMARK
        // id.
        resourceIds.put(TextTemplates.SCOPE_ALL, StringIds.ALL);
        resourceIds.put(TextTemplates.FIELD_HINT, StringIds.ANY_WATERMARK);
        resourceIds.put(TextTemplates.UNNAMED_LABEL, atws.app.R.string.UNNAMED_LABEL);
        // the market data states (MktDataAvailability)
        resourceIds.put(TextTemplates.REALTIME_TEXT, StringIds.REALTIME);
        // Apart from REALTIME_TEXT above, which reuses StringIds.REALTIME, each market data state
        // here has its own resource.
        resourceIds.put(TextTemplates.STALE_TEXT, atws.app.R.string.STALE_TEXT);
        resourceIds.put(TextTemplates.INDICATIVE_TEXT, atws.app.R.string.INDICATIVE_TEXT);
        resourceIds.put(TextTemplates.VIRTUAL_TEXT, atws.app.R.string.VIRTUAL_TEXT);
        resourceIds.put(TextTemplates.PRIMARY_TEXT, atws.app.R.string.PRIMARY_TEXT);
        resourceIds.put(TextTemplates.SECONDARY_TEXT, atws.app.R.string.SECONDARY_TEXT);
        resourceIds.put(TextTemplates.WAITING_TEXT, atws.app.R.string.WAITING_TEXT);
        resourceIds.put(TextTemplates.BLOCKED_TEXT, atws.app.R.string.BLOCKED_TEXT);
        resourceIds.put(TextTemplates.DISPLAYED_TEXT, atws.app.R.string.DISPLAYED_TEXT);
        // the login's and the connection's texts (ResponseCode, LoginDialogs, SessionConnection, AuthController, ...)
        resourceIds.put(TextTemplates.DEFAULT_TEXT, StringIds.UNKNOWN_ERROR);
        // DEFAULT_TEXT above shows the UNKNOWN_ERROR text, and OK_TEXT that of OK.
        resourceIds.put(TextTemplates.OK_TEXT, StringIds.OK);
        resourceIds.put(TextTemplates.INFO_TEXT, atws.app.R.string.INFO_TEXT);
        resourceIds.put(TextTemplates.LINKED_TEXT, atws.app.R.string.LINKED_TEXT);
        resourceIds.put(TextTemplates.WARNING_TEXT, StringIds.WARNING);
        // ERROR_TEXT and REDIRECT_TEXT map to resources named differently from the keys (ERROR,
        // REDIRECTING), as does RETRY_BUTTON below (TRY_AGAIN).
        resourceIds.put(TextTemplates.ERROR_TEXT, atws.app.R.string.ERROR);
        resourceIds.put(TextTemplates.REDIRECT_TEXT, atws.app.R.string.REDIRECTING);
        resourceIds.put(TextTemplates.CANCELLED_TEXT, atws.app.R.string.CANCELLED_TEXT);
        // LINK_TEMPLATE resolves to the same text as INVALID_USER_OR_PWD_RESET_PWD.
        resourceIds.put(TextTemplates.LINK_TEMPLATE, StringIds.INVALID_USER_OR_PWD_RESET_PWD);
        resourceIds.put(TextTemplates.EMPTY, atws.app.R.string.EMPTY);
        resourceIds.put(TextTemplates.CONNECTION_MESSAGE, atws.app.R.string.CONNECTION_MESSAGE);
        resourceIds.put(TextTemplates.LOGOUT_BUTTON, atws.app.R.string.LOGOUT_BUTTON);
        // RECONNECT_TITLE and CONNECTIVITY_LOST below both show the CONNECTION_LOST text, as does
        // the CONNECTION_LOST key itself.
        resourceIds.put(TextTemplates.RECONNECT_TITLE, StringIds.CONNECTION_LOST);
        resourceIds.put(TextTemplates.RECONNECT_MESSAGE, atws.app.R.string.RECONNECT_MESSAGE);
        resourceIds.put(TextTemplates.RETRY_TITLE, atws.app.R.string.RETRY_TITLE);
        resourceIds.put(TextTemplates.RETRY_MESSAGE, atws.app.R.string.RETRY_MESSAGE);
        resourceIds.put(TextTemplates.RETRY_BUTTON, atws.app.R.string.TRY_AGAIN);
        resourceIds.put(TextTemplates.CANCEL_BUTTON, StringIds.CANCEL);
        resourceIds.put(TextTemplates.PROGRESS_MESSAGE, StringIds.CONNECTING_);
        // PRIMARY_KEY and ALT_KEY map to the ids of CONNECTION_ERROR_MSG and NO_COVERAGE_MSG
        // respectively.
        resourceIds.put(TextTemplates.PRIMARY_KEY, StringIds.CONNECTION_ERROR_MSG);
        resourceIds.put(TextTemplates.ALT_KEY, StringIds.NO_COVERAGE_MSG);
        resourceIds.put(TextTemplates.CONNECTIVITY_LOST, StringIds.CONNECTION_LOST);
        resourceIds.put(TextTemplates.PERMISSION_DENIED, atws.app.R.string.PERMISSION_DENIED);
        // REQUEST_TIMEOUT reuses the FAILED_BY_TIMEOUT id and SCANNER_COLUMN that of SCANNER_NAME.
        resourceIds.put(TextTemplates.REQUEST_TIMEOUT, StringIds.FAILED_BY_TIMEOUT);
        resourceIds.put(TextTemplates.SCANNER_COLUMN, StringIds.SCANNER_NAME);
        resourceIds.put(TextTemplates.VERSION_3, StringIds.IB_TOKEN_PROTOCOL_NAME_3);
        resourceIds.put(TextTemplates.VERSION_4, StringIds.IB_TOKEN_PROTOCOL_NAME_4);
        resourceIds.put(TextTemplates.VERSION_4_1, StringIds.IB_TOKEN_PROTOCOL_NAME_4_1);
        resourceIds.put(TextTemplates.VERSION_4_2, StringIds.IB_TOKEN_PROTOCOL_NAME_4_2);
        resourceIds.put(TextTemplates.VERSION_5, StringIds.IB_TOKEN_PROTOCOL_NAME_5);
        resourceIds.put(TextTemplates.VERSION_5_1, StringIds.IB_TOKEN_PROTOCOL_NAME_5_1);
        resourceIds.put(TextTemplates.VERSION_5_2A, StringIds.IB_TOKEN_PROTOCOL_NAME_5_2a);
        resourceIds.put(TextTemplates.VERSION_5_2A_DEMO, StringIds.IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL);
        resourceIds.put(TextTemplates.VERSION_5_2I, StringIds.IB_TOKEN_PROTOCOL_NAME_5_2i);
        resourceIds.put(TextTemplates.VERSION_5_2I_DEMO, StringIds.IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL);
        // Last entry of the block; any key not put here or above is unknown to translate and
        // translateFormat.
        resourceIds.put(TextTemplates.VERSION_6, StringIds.IB_TOKEN_PROTOCOL_NAME_6);
    }

    /**
     * Has nothing to set up: both maps are already filled by the static block, which completes
     * during class initialization before this constructor can run.
     */
    public PlatformLang() {
    }

    /**
     * Returns the resource text for the key, or null without logging when the key has no entry; a
     * null key also gives null, since no null key is ever put.
     */
    @Override
    public String translate(String key) {
        return lookupString(key, resourceIds);
    }

    /**
     * Unlike translate, a missing key here logs an alert through lookupFormat before returning
     * null; args are passed on unchanged to fill the resource's placeholders.
     */
    @Override
    public String translateFormat(String key, Object... args) {
        return lookupFormat(key, resourceIds, args);
    }

    /**
     * Same as translate but against fallbackResourceIds: null, with no log, for a key absent
     * there.
     */
    @Override
    public String translateFallback(String key) {
        return lookupString(key, fallbackResourceIds);
    }

    /**
     * Same as translateFormat but against fallbackResourceIds, including the log alert on a
     * missing key.
     */
    @Override
    public String translateFallbackFormat(String key, Object... args) {
        return lookupFormat(key, fallbackResourceIds, args);
    }

    /**
     * Shared by translate and translateFallback; bigMap selects which table is searched. Example:
     * TextTemplates.OK finds StringIds.OK in resourceIds and the method returns
     * AppResources.getString of that id; an unknown key leaves result null.
     */
    private String lookupString(String key, Map<String, Integer> bigMap) {
        String result = null;
        Integer resId = bigMap.get(key);
        // Checked before the call so a missing key never reaches AppResources; an unmapped key
        // simply yields the initial null.
        if (resId != null) {
            result = AppResources.getString(resId);
        }
        return result;
    }

    /**
     * Shared by both format methods; args go unchanged to AppResources.getFormattedString.
     * Example: a mapped key with args (3) returns that resource formatted with 3, while an
     * unmapped key logs and returns null.
     */
    private String lookupFormat(String key, Map<String, Integer> bigMap, Object... args) {
        String result;
        Integer resId = bigMap.get(key);
        if (resId != null) {
            result = AppResources.getFormattedString(resId, args);
        } else {
            // The alert names the missing key, so a template without an entry in the static block
            // shows up in the log; callers still receive null and must handle it.
            AppLog.logAlert("APlatformLang: failed to find Android resource ID for key=" + key);
            result = null;
        }
        return result;
    }

}
