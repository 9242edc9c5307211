/*
 * Parses the order rules JSON payload into a time-in-force rule, size values, flags, an error text
 * and an OrderPreset, and builds request JSON of the same shape. The payload has a "DV" object
 * whose first key names an order type, and a "D" object with time in force, sizes and PMALGO. It
 * also carries "ERR", "PN" and a "FG" flag array. Tags of values marked "invalid" gather in
 * invalidFields, both from this class and from the preset. The static helpers merge one PriceRules
 * into another: applyAttach adds a bracket, copyPresets copies preset values and applyPrice sets a
 * limit price.
 */
package app.order;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.order.OrderPreset.PresetField;
import app.control.Control;
import app.control.PriceRule;
import app.core.AppLog;

public class PriceRules {

    /**
     * Key "TIF" with tags 8, 14 and 15. parseBaseRule records all three when the value is invalid.
     */
    protected static final PresetField timeInForceField = new PresetField("TIF", 8, 14, 15);

    /**
     * SIZE and CASH_SIZE share tag 2, so an invalid value in either one records the same tag.
     */
    private static final PresetField sizeField = new PresetField("SIZE", 2);

    private static final PresetField cashSizeField = new PresetField("CASH_SIZE", 2);

    public static final PresetField dszField = new PresetField("DSZ", 3);

    private TimeInForce baseRule;
    private Double sizeValue;
    private Double cashSizeValue;
    private Double dszValue;
    private boolean pmAlgo;

    private OrderPreset preset;
    /**
     * Tags whose values were the invalid marker, in insertion order. It also collects tags copied
     * from presets by the constructor and by the static helpers.
     */
    private Set<Integer> invalidFields = new LinkedHashSet<>();
    private String errorText;
    private String productName;
    /**
     * Null when the payload has no "FG" array. Once the array is present it is false, or true if
     * the array holds "BLK".
     */
    private Boolean blockFlag;
    private boolean closeFlag;
    private boolean scanFlag;
    private boolean pnsFlag;


    public TimeInForce getBaseRule() {
        return baseRule;
    }

    public Double getSizeValue() {
        return sizeValue;
    }

    public Double getCashSizeValue() {
        return cashSizeValue;
    }

    public Double getDszValue() {
        return dszValue;
    }

    public boolean isPmAlgo() {
        return pmAlgo;
    }

    public OrderPreset getPreset() {
        return preset;
    }

    public String getErrorText() {
        return errorText;
    }

    public Set<Integer> getInvalidFields() {
        return invalidFields;
    }

    public Boolean getBlockFlag() {
        return blockFlag;
    }

    public boolean isCloseFlag() {
        return closeFlag;
    }

    public boolean isScanFlag() {
        return scanFlag;
    }

    public boolean isPnsFlag() {
        return pnsFlag;
    }

    /**
     * Goes through AppLog.notNull because the field stays null when the payload was empty or
     * parsing stopped before "PN".
     */
    public String getProductName() {
        return AppLog.notNull(productName);
    }

    public void setBaseRule(TimeInForce baseRule) {
        this.baseRule = baseRule;
    }

    public void setPreset(OrderPreset preset) {
        this.preset = preset;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    /**
     * An empty payload is logged and leaves every field at its default, with preset null. A
     * JSONException is logged and keeps whatever was parsed before it, so later fields keep their
     * defaults.
     */
    public PriceRules(String payload, PriceRule priceTable) {
        if (!AppLog.isNotEmpty(payload)) {
            AppLog.logAlert("JSON payload (8082) in OrderRulesResponse message is null. Cannot create Order Presets.");
            return;
        }

        try {
            JSONObject json = new JSONObject(payload);
            if (Control.isDebug()) {
                AppLog.log("OrderPresets<> json=" + json);
            }
            JSONObject rules = json.optJSONObject("DV");
            // optJSONObject returns null when "DV" is missing; an empty object then yields no keys.
            if (rules == null) {
                rules = new JSONObject();
            }
            Iterator<String> keys = rules.keys();
            // Only the first key of "DV" is used; any further keys are ignored.
            if (keys.hasNext()) {
                String name = keys.next();
                OrderType2 orderType = OrderType2.fromDisplayName(name);
                // For a NONE type, a bare NONE preset with tag 16 is set only when the key is the
                // invalid marker. Otherwise no preset is set at all.
                if (OrderType2.NONE.equals(orderType)) {
                    if (OrderPreset.isInvalid(name)) {
                        OrderPreset none = new OrderPreset();
                        none.setOrderType(OrderType2.NONE);
                        setPreset(none);
                        invalidFields.add(16);
                    }
                } else {
                    // The preset's tags, including those merged from its brackets, are copied into
                    // this set at this point. Later changes to the preset's own set are not
                    // reflected here.
                    OrderPreset orderPresets = OrderPreset.create(orderType, rules.getJSONObject(name), priceTable);
                    if (orderPresets != null) {
                        setPreset(orderPresets);
                        invalidFields.addAll(orderPresets.getInvalidFields());
                    }
                }
                if (Control.isDebug()) {
                    AppLog.log(" invalidFields=" + invalidFields);
                }
            }
            JSONObject special = json.optJSONObject("D");
            if (special == null) {
                special = new JSONObject();
            }
            baseRule = parseBaseRule(special);
            sizeValue = parseSize(special, sizeField);
            cashSizeValue = parseSize(special, cashSizeField);
            dszValue = parseSize(special, dszField);
            // A payload without "D" is read as an empty object, so these fields take their defaults.
            pmAlgo = special.optBoolean("PMALGO", false);
            errorText = json.optString("ERR");
            productName = json.optString("PN");
            JSONArray flags = json.optJSONArray("FG");
            if (Control.isDebug()) {
                AppLog.log(" FLAGS=" + flags);
            }
            // The loop runs backwards, but each match only turns a flag on, so neither order nor
            // duplicates change the result. Unknown flags are ignored.
            if (flags != null) {
                blockFlag = false;
                String flag;
                for (int i = flags.length() - 1; i >= 0; i--) {
                    flag = flags.getString(i);
                    if (AppLog.areEqual(flag, "BLK")) {
                        blockFlag = true;
                    } else if (AppLog.areEqual(flag, "CLS")) {
                        closeFlag = true;
                    } else if (AppLog.areEqual(flag, "SCN")) {
                        scanFlag = true;
                    } else if (AppLog.areEqual(flag, "PNS")) {
                        pnsFlag = true;
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.logAlert("Could not parse json payload (8082) from OrderRulesResponse message.");
        }

    }

    /**
     * Example: "invalid" adds tags 8, 14 and 15 and returns BLANK, while "empty" returns BLANK
     * with no tag. Any other text goes to TimeInForce.parse.
     */
    protected TimeInForce parseBaseRule(JSONObject json) {
        String text = json.optString(timeInForceField.getName());
        if (OrderPreset.isInvalid(text)) {
            invalidFields.add(8);
            invalidFields.add(14);
            invalidFields.add(15);
            return TimeInForce.BLANK;
        }
        if (OrderPreset.isEmpty(text)) {
            return TimeInForce.BLANK;
        }
        return TimeInForce.parse(text, false);
    }

    /**
     * Invalid text adds the field's tag (2 for SIZE and CASH_SIZE, 3 for DSZ) and returns
     * Double.MAX_VALUE. "empty" returns Double.MAX_VALUE with no tag. Text that fails
     * Double.parseDouble returns null. These sentinels differ from the PriceRule.MAX_PRICE that
     * OrderPreset uses.
     */
    private Double parseSize(JSONObject json, PresetField field) {
        String text = json.optString(field.getName());
        if (text == null) {
            return null;
        }
        if (OrderPreset.isInvalid(text)) {
            invalidFields.add(field.getTag());
            return Double.MAX_VALUE;
        }
        if (OrderPreset.isEmpty(text)) {
            return Double.MAX_VALUE;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns null only for an empty payload. Otherwise an object always comes back, even when
     * parsing fails inside the constructor.
     */
    public static PriceRules parse(String payload, PriceRule priceTable) {
        if (AppLog.isEmpty(payload)) {
            return null;
        }
        return new PriceRules(payload, priceTable);
    }


    /**
     * Builds a request in the shape the constructor reads. Example: ATTACH_STOP_LOSS, cancel
     * false, limitPx 10, counterTIF "DAY" and counterLmtPx 9 give
     * {"D":{...},"DV":{comboKey:{"LP":10,"SLOD":{"DAY":{"LP":9}}}}}. If any put throws
     * JSONException, it logs and returns null.
     */
    public static JSONObject buildRequest(OrderChangeType attachType,
                                         boolean cancel,
                                         Object sizeValue,
                                         Object cashSizeValue,
                                         Object dszValue,
                                         String comboKey,
                                         Object limitPx,
                                         Object stopPx,
                                         Object trailType,
                                         Object trailUnitOfMeasure,
                                         Object trailingAmount,
                                         Object timeInForce,
                                         Object oca,
                                         Object trailingOrderType,
                                         String counterTIF,
                                         Object counterStopPx,
                                         Object counterLmtPx) {
        try {
            JSONObject json = new JSONObject();

            JSONObject d = new JSONObject();
            // Null arguments are left out, so their keys are absent rather than null.
            putIfPresent(d, sizeField.getName(), sizeValue);
            putIfPresent(d, cashSizeField.getName(), cashSizeValue);
            putIfPresent(d, dszField.getName(), dszValue);
            putIfPresent(d, timeInForceField.getName(), timeInForce);
            json.put("D", d);

            JSONObject dv = new JSONObject();
            JSONObject key = new JSONObject();

            String name = null;
            // Key of the attached order data; replaced by the counter TIF when one is given
            String orderKey = "invalid";
            JSONObject orderData = new JSONObject();
            JSONObject ptod = null;


            // With cancel set, no price or trail key is written, but ORTH and a bracket can still
            // be.
            if (!cancel) {
                putIfPresent(key, OrderPreset.limitPriceField.getName(), limitPx);
                putIfPresent(key, OrderPreset.stopPriceField.getName(), stopPx);
                // Each value goes under the key of the field named on its line, so ROA receives
                // trailUnitOfMeasure and TU receives trailingOrderType.
                putIfPresent(key, OrderPreset.rateOfAdjustField.getName(), trailUnitOfMeasure);
                putIfPresent(key, OrderPreset.trailAmountField.getName(), trailingAmount);
                putIfPresent(key, OrderPreset.trailUnitField.getName(), trailingOrderType);
                putIfPresent(key, OrderPreset.trailTypeField.getName(), trailType);
            }


            putIfPresent(key, "ORTH", oca);


            // Only the two attach types add a bracket. For a profit taker, or a stop loss without
            // counterTIF, the bracket is {"invalid": {}}.
            if (OrderChangeType.ATTACH_PROFIT_TAKER == attachType) {
                name = "PTOD";
            } else if (OrderChangeType.ATTACH_STOP_LOSS == attachType) {
                name = "SLOD";
                if (counterTIF != null) {
                    putIfPresent(orderData, OrderPreset.limitPriceField.getName(), counterLmtPx);
                    putIfPresent(orderData, OrderPreset.stopPriceField.getName(), counterStopPx);
                    orderKey = counterTIF;
                }
            }
            if (name != null) {
                ptod = new JSONObject();
                ptod.put(orderKey, orderData);
                key.put(name, ptod);
            }

            // comboKey becomes the only key of "DV", matching the first-key layout the constructor
            // reads.
            dv.put(comboKey, key);
            json.put("DV", dv);

            return json;
        } catch (JSONException e) {
            AppLog.logAlert("Could not create secondary order rules request");
        }
        return null;
    }

    private static void putIfPresent(JSONObject json, String name, Object value) throws JSONException {
        if (value != null) {
            json.put(name, value);
        }
    }


    /**
     * Gives source's preset the bracket of the attach type, taken from destination's preset or
     * from a default when destination has none. Other attach types change no bracket but still
     * merge tags. Once both arguments are non-null, the error text is copied from destination,
     * even when source has no preset.
     */
    public static void applyAttach(OrderChangeType attachType, PriceRules source, PriceRules destination) {
        if (source == null || destination == null) {
            return;
        }

        OrderPreset preset = source.getPreset();
        if (preset != null) {
            OrderPreset attachPreset = destination.getPreset();
            if (OrderChangeType.ATTACH_PROFIT_TAKER == attachType) {
                attachPreset = attachPreset != null ? attachPreset.getProfitTaker() : null;
                // setProfitTaker merges the bracket's invalid tags into preset, and those tags are
                // then copied into source's set.
                preset.setProfitTaker(attachPreset != null ? attachPreset : defaultProfitTaker());
            } else if (OrderChangeType.ATTACH_STOP_LOSS == attachType) {
                attachPreset = attachPreset != null ? attachPreset.getStopLoss() : null;
                preset.setStopLoss(attachPreset != null ? attachPreset : defaultStopLoss());
            }
            source.getInvalidFields().addAll(preset.getInvalidFields());
        }
        source.setErrorText(destination.getErrorText());
    }

    /**
     * A LIMIT preset with no prices and no invalid tags.
     */
    private static OrderPreset defaultProfitTaker() {
        OrderPreset none = new OrderPreset();
        none.setOrderType(OrderType2.LIMIT);
        return none;
    }

    /**
     * A NONE preset carrying tag 11, the same tag parseBracket records for an invalid stop-loss
     * type.
     */
    private static OrderPreset defaultStopLoss() {
        OrderPreset none = new OrderPreset();
        none.setOrderType(OrderType2.NONE);
        none.getInvalidFields().add(11);
        return none;
    }

    /**
     * Overlays destination's preset values onto source's and skips nulls; orthogonal and the
     * brackets are not copied. If destination has no preset, source's type becomes NONE. If source
     * has none, it takes destination's preset object itself, so both then share it. Destination's
     * preset tags and its error text are then merged into source.
     */
    public static void copyPresets(PriceRules source, PriceRules destination) {
        if (source == null || destination == null) {
            return;
        }
        OrderPreset sourcePreset = source.getPreset();
        OrderPreset destinationPreset = destination.getPreset();
        if (sourcePreset != null) {
            if (destinationPreset != null) {
                OrderType2 type = destinationPreset.getOrderType();
                if (type != null) {
                    sourcePreset.setOrderType(type);
                }
                Double value = destinationPreset.getLimitPrice();
                if (value != null) {
                    sourcePreset.setLimitPrice(value);
                }
                value = destinationPreset.getPctChange();
                if (value != null) {
                    sourcePreset.setPctChange(value);
                }
                value = destinationPreset.getStopPrice();
                if (value != null) {
                    sourcePreset.setStopPrice(value);
                }
                value = destinationPreset.getTrailAmount();
                if (value != null) {
                    sourcePreset.setTrailAmount(value);
                }
                String text = destinationPreset.getTrailUnit();
                if (text != null) {
                    sourcePreset.setTrailUnit(text);
                }
                value = destinationPreset.getRateOfAdjust();
                if (value != null) {
                    sourcePreset.setRateOfAdjust(value);
                }
                value = destinationPreset.getTrailType();
                if (value != null) {
                    sourcePreset.setTrailType(value);
                }
            } else {
                sourcePreset.setOrderType(OrderType2.NONE);
            }
        } else {
            source.setPreset(destinationPreset);
        }
        if (destinationPreset != null) {
            source.getInvalidFields().addAll(destinationPreset.getInvalidFields());
        }
        source.setErrorText(destination.getErrorText());
    }

    /**
     * Makes the preset a LIMIT order at price and stores a null price as is. It also clears the
     * error text and turns a BLANK base rule into DAY, keeping any other rule.
     */
    public static void applyPrice(PriceRules source, Double price) {
        if (source == null) {
            return;
        }
        OrderPreset preset = source.getPreset();
        if (preset != null) {
            preset.setOrderType(OrderType2.LIMIT);
            preset.setLimitPrice(price);
        }
        source.setErrorText("");
        if (TimeInForce.BLANK.equals(source.getBaseRule())) {
            source.setBaseRule(TimeInForce.DAY);
        }
    }

}
