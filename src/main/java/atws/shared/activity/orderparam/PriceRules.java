/*
 * Static helpers for order rules: a rules dialog shown at most once per conid, and the choice of a
 * reference price. Double.MAX_VALUE marks that no usable price was found. computePrice dispatches
 * on order type. computeLimit weighs the ask against a closing value by category, and
 * computeFallbackPrice takes the first non-empty quote text; every price found goes through
 * adjustForSize.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashSet;

import app.prompt.ContractSpec;
import app.prompt.SecType;
import app.control.ContractRecord;
import app.core.AppLog;
import app.core.NumberFormats;
import app.core.StringUtils;
import app.order.ContractDetails;
import app.order.OrderRulesResponse;
import app.order.OrderType2;

/**
 * Order rules support
 */
public class PriceRules {
    /**
     * Conids whose rule dialog was shown; static, so it is shared by every screen until
     * clearShownRules empties it.
     */
    private static HashSet<Integer> dialogShown = new HashSet<Integer>();

    /**
     * Any undefined spec, null rules or null activity returns at once. Otherwise dialog 165 opens
     * only when the rules have a size multiple, and the conid is recorded first so later calls
     * skip it.
     */
    static void showRuleDialog(ContractSpec spec, OrderRulesResponse rules, Activity a) {
        if (ContractSpec.isUndefined(spec) || rules == null || a == null) {
            return;
        }
        if (rules != null && rules.hasSizeMultiple() && !dialogShown.contains(spec.getConid())) {
            dialogShown.add(spec.getConid());
            Bundle bundle = new Bundle();
            bundle.putString("atws.order.rule.trading.currency", rules.getPricePrecisionText());
            bundle.putString("atws.order.rule.price.magnifier", String.valueOf(rules.getSizePrecision()));
            a.showDialog(165, bundle);
        }
    }

    public static void clearShownRules() {
        dialogShown.clear();
    }

    /**
     * Price used for the order rule checks, chosen by order type;
     * falls back to {@link #computeFallbackPrice} when none is set.
     *
     * @param record full contract info
     * @param details order data
     * @param rules trading rules
     * @return price adjusted by the rules, or Double.MAX_VALUE
     */
    static Double computePrice(ContractRecord record, ContractDetails details, OrderRulesResponse rules) {
        // SBL contracts and missing inputs give Double.MAX_VALUE and skip the fallback.
        if (record == null || details == null) {
            return Double.MAX_VALUE;
        }
        if (SecType.forCode(record.secType()) == SecType.SBL) {
            return Double.MAX_VALUE;
        }
        // The order type is parsed from the details' local symbol.
        OrderType2 type = OrderType2.fromApiName(details.getLocalSymbol());
        Double basePrice;
        if (type == OrderType2.LIMIT || type == OrderType2.LIT || type == OrderType2.LIMIT_ON_CLOSE) {
            basePrice = computeLimit(record, details, rules);
        } else if (type == OrderType2.STOP_LIMIT) {
            basePrice = OrderRulesResponse.adjustForSize(details.getAsk(), rules);
        } else if (OrderType2.isStopOrder(type)) {
            basePrice = OrderRulesResponse.adjustForSize(details.getLast(), rules);
        } else if (OrderType2.isTrailing(type)) {
            basePrice = Double.MAX_VALUE;
        } else if (OrderType2.isRelativeToStock(type)) {
            basePrice = Double.MAX_VALUE;
        } else if (type == OrderType2.MARKET ||
                type == OrderType2.MARKET_WITH_PROTECTION ||
                type == OrderType2.MARKET_TO_LIMIT ||
                type == OrderType2.PEG_MARKET ||
                type == OrderType2.PEG_MIDPOINT ||
                type == OrderType2.MARKET_ON_CLOSE ||
                type == OrderType2.BOX_TOP ||
                type == OrderType2.RELATIVE ||
                type == OrderType2.VOLATILITY) {
            basePrice = computeFallbackPrice(record, rules);
        } else {
            basePrice = Double.MAX_VALUE;
        }
        // A null or unset result from any branch is replaced by the fallback price.
        return AppLog.isNullOrUnset(basePrice) ? computeFallbackPrice(record, rules) : basePrice;
    }

    /**
     * Limit order pricing logic
     */
    public static Double computeLimit(ContractRecord record, ContractDetails details, OrderRulesResponse rules) {

        // Without an exchange, Double.MAX_VALUE is returned without a size adjustment.
        String exchange = details != null ? details.getExchange() : null;
        if (AppLog.isNullOrEmpty(exchange)) {
            return Double.MAX_VALUE;
        }
        Double basePrice = AppLog.orDefaultDouble(details.getAsk(), Double.MAX_VALUE);
        // Category 'B' keeps the lower of ask and caption close, for example ask 10.5 and close
        // 10.2 give 10.2. Other categories keep the higher of ask and footer close, for example
        // ask 10.5 and close 10.8 give 10.8. A missing ask defaults to Double.MAX_VALUE, so under
        // 'B' any parsed close replaces it.
        if ('B' == details.getCategory()) {
            Double closing = NumberFormats.tryParseDouble(record.getCaption());
            if (!AppLog.isNullOrUnset(closing)) {
                if (AppLog.isNullOrUnset(basePrice) || basePrice > closing) {
                    basePrice = closing;
                }
            }
        } else {
            Double closing = NumberFormats.tryParseDouble(record.getFooter());
            if (!AppLog.isNullOrUnset(closing)) {
                if (AppLog.isNullOrUnset(basePrice) || basePrice < closing) {
                    basePrice = closing;
                }
            }
        }
        return OrderRulesResponse.adjustForSize(basePrice, rules);
    }

    /**
     * Price from the first filled quote field of the record, adjusted by the rules
     */
    public static Double computeFallbackPrice(ContractRecord record, OrderRulesResponse rules) {
        // Tries the fields in a fixed order: RT volume parsed as is, then display price and index
        // name with non-numeric characters stripped, then previous close. When all are empty,
        // Double.MAX_VALUE is adjusted instead.
        if (record == null) {
            return Double.MAX_VALUE;
        }
        Double lp;
        String s = record.getRtVolume();
        if (AppLog.isNotEmpty(s)) {
            lp = NumberFormats.tryParseDouble(s);
        } else if (AppLog.isNotEmpty(record.getDisplayPrice())) {
            lp = NumberFormats.tryParseDouble(StringUtils.stripNonNumeric(record.getDisplayPrice()));
        } else if (AppLog.isNotEmpty(record.getIndexName())) {
            lp = NumberFormats.tryParseDouble(StringUtils.stripNonNumeric(record.getIndexName()));
        } else if (AppLog.isNotEmpty(record.getPrevClose())) {
            lp = NumberFormats.tryParseDouble(record.getPrevClose());
        } else {
            lp = Double.MAX_VALUE;
        }
        return OrderRulesResponse.adjustForSize(lp, rules);
    }

    /**
     * Null, futures, options and futures options give false; every other type gives true.
     */
    static boolean isSupportedSecType(SecType type) {
        return type != null && type != SecType.FUTURE && type != SecType.OPTION && type != SecType.FUTURES_OPTION;
    }

}
