/*
 * Holds the default values of an order ticket: order type, prices, trailing settings and optional
 * profit-taker and stop-loss brackets. They are read from the order rules JSON or built from a
 * position by fromPosition. create parses a top-level object whose keys are PresetField names, and
 * the constructor then reads the "PTOD" and "SLOD" objects through parseBracket, whose first key
 * names the bracket's order type. A value equal to the "invalid" marker records a tag in
 * invalidFields, chosen by the field and by the bracket being parsed. Each bracket's tags are
 * merged into its parent, so the top-level preset reports them all.
 */
package app.order;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.FormattedPrice;
import app.control.PriceRule;
import app.core.AppLog;

// Order ticket presets parsed from the order rules JSON payload.
public class OrderPreset {

    private OrderType2 orderType;
    private boolean orthogonal;
    private Double limitPrice;
    private Double pctChange;
    private Double stopPrice;
    private Double trailAmount;
    private String trailUnit;
    private Double rateOfAdjust;
    private Double trailType;
    private OrderPreset profitTaker;
    private OrderPreset stopLoss;
    /**
     * Tags of fields whose JSON value was the "invalid" marker, kept in insertion order, including
     * tags merged in from brackets.
     */
    private Set<Integer> invalidFields = new LinkedHashSet<>();
    /**
     * Optional. When it is set, numeric text is parsed through it instead of Double.parseDouble.
     */
    private PriceRule priceTable;

    /**
     * JSON key "LP". It reports tag 1 at top level, 9 inside a profit taker and 12 inside a stop
     * loss.
     */
    protected static final PresetField limitPriceField = new PresetField("LP", 1, 9, 12);

    /**
     * Fields built with two arguments have null bracket tags, so only their default tag is
     * meaningful.
     */
    protected static final PresetField pctChangeField = new PresetField("PC", 19);

    /**
     * Has no profit-taker tag, so tagFor(PROFIT_TAKER) returns null for it.
     */
    protected static final PresetField stopPriceField = new PresetField("SP", 5, null, 10);

    protected static final PresetField trailAmountField = new PresetField("TA", 4);

    protected static final PresetField trailUnitField = new PresetField("TU", 17);

    protected static final PresetField rateOfAdjustField = new PresetField("ROA", 6);

    protected static final PresetField trailTypeField = new PresetField("TT", 18);

    /**
     * Null for a top-level preset and set only for presets parsed as brackets. It selects the tag
     * that markInvalid records.
     */
    private BracketType bracketType;

    public enum BracketType {PROFIT_TAKER, STOP_LOSS}

    public OrderPreset() {
    }

    /**
     * priceTable and bracketType are assigned before any parse call, because parseDoubleField
     * reads the first and markInvalid reads the second.
     */
    private OrderPreset(OrderType2 orderType, JSONObject json, BracketType bracketType, PriceRule priceTable) throws JSONException {
        this.priceTable = priceTable;
        this.orderType = orderType;
        this.bracketType = bracketType;
        orthogonal = json.optBoolean("ORTH", false);
        limitPrice = parseDoubleField(json, limitPriceField);
        pctChange = parseDoubleField(json, pctChangeField);
        stopPrice = parseDoubleField(json, stopPriceField);
        trailAmount = parseDoubleField(json, trailAmountField);
        trailUnit = parseStringField(json, trailUnitField);
        rateOfAdjust = parseDoubleField(json, rateOfAdjustField);
        trailType = parseDoubleField(json, trailTypeField);
        // Only a top-level preset reads brackets, so nesting stops after one level.
        if (bracketType == null) {
            JSONObject profitTaker = json.optJSONObject("PTOD");
            if (profitTaker != null)
                setProfitTaker(parseBracket(profitTaker, BracketType.PROFIT_TAKER, priceTable));
            JSONObject stopLoss = json.optJSONObject("SLOD");
            if (stopLoss != null)
                setStopLoss(parseBracket(stopLoss, BracketType.STOP_LOSS, priceTable));
        }
    }

    public OrderType2 getOrderType() {
        return orderType;
    }

    public boolean isOrthogonal() {
        return orthogonal;
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    public Double getPctChange() {
        return pctChange;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public Double getTrailAmount() {
        return trailAmount;
    }

    public String getTrailUnit() {
        return trailUnit;
    }

    public Double getRateOfAdjust() {
        return rateOfAdjust;
    }

    public Double getTrailType() {
        return trailType;
    }

    public OrderPreset getProfitTaker() {
        return profitTaker;
    }

    public OrderPreset getStopLoss() {
        return stopLoss;
    }

    public Set<Integer> getInvalidFields() {
        return invalidFields;
    }

    public void setOrderType(OrderType2 orderType) {
        this.orderType = orderType;
    }

    public void setOrthogonal(boolean orthogonal) {
        this.orthogonal = orthogonal;
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public void setPctChange(Double pctChange) {
        this.pctChange = pctChange;
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public void setTrailAmount(Double trailAmount) {
        this.trailAmount = trailAmount;
    }

    public void setTrailUnit(String trailUnit) {
        this.trailUnit = trailUnit;
    }

    public void setRateOfAdjust(Double rateOfAdjust) {
        this.rateOfAdjust = rateOfAdjust;
    }

    public void setTrailType(Double trailType) {
        this.trailType = trailType;
    }

    /**
     * Merges the bracket's invalid tags into this preset before storing it. A null bracket is
     * stored as is and adds no tags.
     */
    public void setProfitTaker(OrderPreset profitTaker) {
        this.profitTaker = copyInvalid(profitTaker);
    }

    public void setStopLoss(OrderPreset stopLoss) {
        this.stopLoss = copyInvalid(stopLoss);
    }

    /**
     * Returns the text even when it is the invalid marker; only the tag records that it was
     * invalid.
     */
    private String parseStringField(JSONObject json, PresetField field) {
        String value = json.optString(field.getName());
        if (isInvalid(value)) {
            markInvalid(field);
        }
        return value;
    }


    /**
     * Example: "invalid" records the field's tag and returns PriceRule.MAX_PRICE, and "empty"
     * returns MAX_PRICE without a tag. "1.5" with no price table returns 1.5. Text that fails to
     * parse returns null, and so does a null result from priceTable.parsePrice.
     */
    private Double parseDoubleField(JSONObject json, PresetField field) {
        String text = json.optString(field.getName());
        if (isInvalid(text)) {
            markInvalid(field);
            return PriceRule.MAX_PRICE;
        } else if (isEmpty(text)) {
            return PriceRule.MAX_PRICE;
        }
        try {
            if (priceTable != null) {
                FormattedPrice price = priceTable.parsePrice(text);
                if (price != null) {
                    return price.getBoxedValue();
                }
            } else {
                return Double.parseDouble(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private void markInvalid(PresetField field) {
        // The tag depends on bracketType: the default tag at top level, or the PT or SL tag inside
        // a bracket.
        invalidFields.add(field.tagFor(bracketType));
    }

    public static OrderPreset create(OrderType2 orderType2, JSONObject json, PriceRule priceTable) throws JSONException {
        return createInternal(orderType2, json, null, priceTable);
    }

    /**
     * A null orderType or json is logged and yields null instead of throwing.
     */
    private static OrderPreset createInternal(OrderType2 orderType2, JSONObject json, BracketType bracketType, PriceRule priceTable) throws JSONException {
        if (orderType2 == null || json == null) {
            AppLog.logAlert("Could not create OrderPreset. orderType or json are null.");
            return null;
        }
        return new OrderPreset(orderType2, json, bracketType, priceTable);
    }


    /**
     * An instance method because it records invalid tags on this preset, the parent. Only the
     * first key of the bracket object is read. An object with no keys yields null, which the
     * setters store as no bracket.
     */
    private OrderPreset parseBracket(JSONObject json, BracketType bracketType, PriceRule priceTable) throws JSONException {
        Iterator<String> keys = json.keys();
        if (keys.hasNext()) {
            String name = keys.next();
            OrderType2 orderType = OrderType2.fromDisplayName(name);
            if (OrderType2.NONE.equals(orderType)) {
                OrderPreset none = new OrderPreset();
                none.setOrderType(OrderType2.NONE);
                // When the key itself is the invalid marker, the parent records tag 11 for a stop
                // loss and Integer.MAX_VALUE for any other bracket.
                if (isInvalid(name)) {
                    if (AppLog.areEqual(BracketType.STOP_LOSS, bracketType))
                        invalidFields.add(11);
                    else
                        invalidFields.add(Integer.MAX_VALUE);
                }
                return none;
            } else {
                // getJSONObject throws JSONException when the value under the key is not an
                // object.
                return OrderPreset.createInternal(orderType, json.getJSONObject(name), bracketType, priceTable);
            }
        }
        return null;
    }

    private OrderPreset copyInvalid(OrderPreset preset) {
        if (preset != null)
            invalidFields.addAll(preset.getInvalidFields());
        return preset;
    }

    /**
     * Builds a LIMIT preset from order rules without any JSON. Example: rules with no limit and no
     * stop give limit 0.0 and stop FormattedPrice.stepUp(hint, 0.0). Rate of adjust is 0.01 only
     * when the rules list a RELATIVE order type, otherwise 0.0. Trail amount is 1.0 with unit
     * "amt", and trail type is FormattedPrice.stepDown of the limit.
     */
    public static OrderPreset fromPosition(OrderRulesResponse orderRules, char priceRenderingHint) {
        OrderPreset presets = new OrderPreset();

        Double limit = orderRules.getLimitPrice();
        limit = limit != null ? limit : 0.0;

        Double stop = orderRules.getStopPrice();

        presets.setLimitPrice(limit);
        presets.setPctChange(PriceRule.MAX_PRICE);
        presets.setOrderType(OrderType2.LIMIT);
        presets.setOrthogonal(Boolean.FALSE);

        double rateOfAdjustment = 0.0;
        OrderTypeConfigList rules = orderRules.getOrderTypeObjects(true);
        OrderType relativeObject = rules.getByOrderType(OrderType2.RELATIVE);
        if (relativeObject != null)
            rateOfAdjustment = 0.01;

        presets.setRateOfAdjust(rateOfAdjustment);
        if (stop == null) {
            stop = FormattedPrice.stepUp(priceRenderingHint, limit);
        }
        presets.setStopPrice(stop);
        presets.setTrailAmount(1.0);
        presets.setTrailUnit("amt");
        double increment = FormattedPrice.stepDown(priceRenderingHint, limit);
        presets.setTrailType(Double.valueOf(increment));


        return presets;
    }

    /**
     * True when the text matches the "invalid" marker as AppLog.equalsIgnoreEmpty compares them.
     * PriceRules uses it too.
     */
    protected static boolean isInvalid(String str) {
        return AppLog.equalsIgnoreEmpty("invalid", str);
    }

    protected static boolean isEmpty(String str) {
        return AppLog.equalsIgnoreEmpty("empty", str);
    }

    /**
     * Couples a JSON key with the tags reported for it: the inherited tag for a top-level preset,
     * and PT or SL inside a bracket. The name passed to SrpUtils is null; the key is kept in name.
     */
    static final class PresetField extends SrpUtils {

        private final String name;
        private final Integer PT;
        private final Integer SL;

        String getName() {
            return name;
        }

        Integer tagFor(BracketType bracketType) {
            if (bracketType == null) {
                return getTag();
            }
            switch (bracketType) {
                case PROFIT_TAKER:
                    return PT;
                case STOP_LOSS:
                    return SL;
                default:
                    return getTag();
            }
        }

        PresetField(String preset, Integer defaultTag) {
            this(preset, defaultTag, null, null);
        }

        /**
         * The parameter named tag is the JSON key, and defaultTag becomes the inherited tag.
         */
        PresetField(String tag, Integer defaultTag, Integer profitTaker, Integer stopLoss) {
            super(defaultTag, null);
            this.name = tag;
            this.PT = profitTaker;
            this.SL = stopLoss;
        }
    }
}
