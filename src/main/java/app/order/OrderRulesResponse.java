/*
 * Holds the order rules carried by one response message: price and size limits, allowed order
 * types and time-in-force entries, option accounts, and a price increment table. fromMessage reads
 * the flat field map and the parsed groups into a new instance. createDefault builds one with a
 * single increment of "1". priceIncrements holds thresholds and priceIncrementTable holds
 * increment strings at the same positions, and priceIncrementFor expects the thresholds in
 * ascending order. The static DecimalFormat instances are shared, and the formatting methods reset
 * their fraction digits on each call.
 */
package app.order;

import account.Account;
import account.AllocationDataHolder;
import app.control.Control;
import app.control.PriceRule;
import app.core.AppLog;
import app.core.ExpiryData;
import app.core.NumberFormats;
import app.core.ObjectList;
import app.prompt.SecType;
import atws.shared.activity.orderparam.OrderEntryDataHolder;
import atws.shared.ui.component.TickScale;
import com.connection.util.DelimitedTokenizer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import messages.GroupedFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class OrderRulesResponse {
    /**
     * Always shows three decimals. formatPriceValue uses it only for sells of FUND securities.
     */
    public static final DecimalFormat priceFormat = NumberFormats.newPatternFormat("0.000");
    private static final DecimalFormat plainFormat = NumberFormats.newDefaultFormat();

    static {
        // Grouping is switched off once for the shared format, so formatted numbers never carry
        // grouping separators.
        plainFormat.setGroupingUsed(false);
    }

    /**
     * pricingRules builds this lazily from priceDisplayRule and priceDisplayValue and then caches
     * it. The setters do not clear it, so both display setters must run before the first
     * pricingRules call, as they do in fromMessage.
     */
    private PriceRule pricingRules;
    private Double limitPrice;
    private Double stopPrice;
    private Integer priceDisplayRule;
    private String priceDisplayValue;
    private Integer sizeIncrement;
    private Double orderSize;
    private Double minSize;
    private Integer requiredMultiple;
    /**
     * Filled only from COMP_ACCOUNTS in fromMessage. It is separate from the optAccounts string
     * that getOptAccountChars splits.
     */
    private List<String> optAccountList = new ArrayList<String>();
    private String optAccounts;
    private String orderTypes;
    /**
     * Built from the TIF field by setOrderTypeList. Keys whose time in force cannot be found are
     * left out.
     */
    private List<ExchangeDescriptor> orderTypeList;
    /**
     * Threshold values, kept index-aligned with priceIncrementTable. fromMessage and createDefault
     * allocate the array at full length before addPriceIncrement writes into it.
     */
    private double[] priceIncrements;
    private final ExpiryData priceIncrementTable = new ExpiryData();
    private PriceRules priceRules;
    private OrderChangeType changeType;
    private MuniCompliance tifRules;
    private String sizeText;
    private String maxPriceText;
    private Integer priceScale;
    private Integer quantityScale;
    private String pricePrecisionText;
    private Integer sizePrecision;

    public Double getLimitPrice() {
        return limitPrice;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public Integer getSizeIncrement() {
        return sizeIncrement;
    }

    public Double getOrderSize() {
        return orderSize;
    }

    public Double getMinSize() {
        return minSize;
    }

    public Integer getRequiredMultiple() {
        return requiredMultiple;
    }

    public String priceIncrementAt(int pos) {
        return priceIncrementTable.getString(pos);
    }

    public boolean hasPriceIncrements() {
        return priceIncrementTable.size() > 0;
    }

    public List<ExchangeDescriptor> getOrderTypes() {
        return orderTypeList;
    }

    public List<String> getOptAccounts() {
        return optAccountList;
    }

    public PriceRules getPriceRules() {
        return priceRules;
    }

    public OrderChangeType getChangeType() {
        return changeType;
    }

    public boolean hasPriceRules() {
        return priceRules != null && priceRules.isScanFlag();
    }

    public MuniCompliance getTifRules() {
        return tifRules;
    }

    public String getSizeText() {
        return sizeText;
    }

    public String getMaxPriceText() {
        return maxPriceText;
    }

    public Integer getPriceScale() {
        return priceScale;
    }

    public Integer getQuantityScale() {
        return quantityScale;
    }

    public String getPricePrecisionText() {
        return pricePrecisionText;
    }

    public Integer getSizePrecision() {
        return sizePrecision;
    }

    public boolean hasSizeMultiple() {
        // Null and zero are rejected first, so the unboxing comparison never sees null. Only a
        // precision above 1 counts as a size multiple.
        return !AppLog.isNullOrZero(sizePrecision) && sizePrecision > 1;
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public void setPriceDisplayRule(Integer priceDisplayRule) {
        this.priceDisplayRule = priceDisplayRule;
    }

    public void setPriceDisplayValue(String priceDisplayValue) {
        this.priceDisplayValue = priceDisplayValue;
    }

    public void setSizeIncrement(Integer sizeIncrement) {
        this.sizeIncrement = sizeIncrement;
    }

    public void setOrderSize(Double orderSize) {
        this.orderSize = orderSize;
    }

    public void setMinSize(Double minSize) {
        this.minSize = minSize;
    }

    public void setRequiredMultiple(Integer requiredMultiple) {
        this.requiredMultiple = requiredMultiple;
    }

    public void setOptAccounts(String optAccounts) {
        this.optAccounts = optAccounts;
    }

    public void setOrderTypes(String orderTypes) {
        this.orderTypes = orderTypes;
    }

    public void setOrderTypeList(String orderTypes) {
        this.orderTypeList = parseTimeInForceList(orderTypes);
    }

    public void setPriceRules(PriceRules priceRules) {
        this.priceRules = priceRules;
    }

    public void setChangeType(OrderChangeType changeType) {
        this.changeType = changeType;
    }

    public void setTifRules(MuniCompliance tifRules) {
        this.tifRules = tifRules;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public void setMaxPriceText(String maxPriceText) {
        this.maxPriceText = maxPriceText;
    }

    public void setPriceScale(Integer priceScale) {
        this.priceScale = priceScale;
    }

    public void setQuantityScale(Integer quantityScale) {
        this.quantityScale = quantityScale;
    }

    public void setPricePrecisionText(String pricePrecisionText) {
        this.pricePrecisionText = pricePrecisionText;
    }

    public void setSizePrecision(Integer sizePrecision) {
        this.sizePrecision = sizePrecision;
    }

    /**
     * The threshold is written at pos, but the size string is appended. Calls must therefore come
     * in position order 0, 1, 2… for the two tables to stay aligned.
     */
    public void addPriceIncrement(double threshold, String size, int pos) {
        priceIncrements[pos] = threshold;
        priceIncrementTable.add(size);
    }

    public String formatPrice(String price) {
        // Parses the price text with the pricing rules and returns the increment string that
        // applies to that value.
        return priceIncrementFor(pricingRules().parse(price).getValue());
    }

    /**
     * Keeps the last index whose threshold is at or below val and stops at the first larger one. A
     * value below every threshold falls back to index 0. With thresholds {0, 1, 10} and val 5, n
     * ends at 1.
     */
    public String priceIncrementFor(double val) {
        int n = 0;
        for (int i = 0; i < priceIncrements.length; i++) {
            if (val >= priceIncrements[i]) {
                n = i;
            } else {
                break;
            }
        }
        return priceIncrementTable.getString(n);
    }

    /**
     * Splits the semicolon-separated order type string into OrderType objects. When onlyOpening is
     * set, types whose isOpen is false are skipped. Input that isNotEmpty rejects yields an empty
     * list.
     */
    public OrderTypeConfigList getOrderTypeObjects(boolean onlyOpening) {
        OrderTypeConfigList rv = new OrderTypeConfigList();
        if (AppLog.isNotEmpty(orderTypes)) {
            DelimitedTokenizer st = new DelimitedTokenizer(orderTypes, ";");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                OrderType type = new OrderType(token);
                if (onlyOpening && !type.isOpen()) {
                    continue;
                }
                rv.add(type);
            }
        }
        return rv;
    }

    /**
     * Keys get consecutive ids from 0 by position, and skipped keys still use up an id. For
     * "A;B;C" with B unknown, the list holds A with id 0 and C with id 2, and B is logged.
     */
    private static List parseTimeInForceList(String timeInForceKeys) {
        List timeInForceList = new ArrayList();

        if (AppLog.isNotEmpty(timeInForceKeys)) {
            int keyId = 0;

            for (DelimitedTokenizer tokenizer = new DelimitedTokenizer(timeInForceKeys, ";"); tokenizer.hasMoreTokens(); keyId++) {
                String key = tokenizer.nextToken();
                ExchangeDescriptor exchangeDescriptor = new ExchangeDescriptor(key, keyId);

                if (exchangeDescriptor.getTimeInForce() != null) {
                    timeInForceList.add(exchangeDescriptor);
                } else {
                    AppLog.logAlert("Not found TimeInForce with key='" + key + "'");
                }
            }
        }

        return timeInForceList;
    }

    /**
     * Returns each character of the optAccounts string as its own entry, so "AB" gives 'A' and
     * 'B'.
     */
    public ObjectList getOptAccountChars() {
        ObjectList rv = new ObjectList();
        if (AppLog.isNotEmpty(optAccounts)) {
            int size = optAccounts.length();
            for (int i = 0; i < size; i++) {
                rv.add(new Character(optAccounts.charAt(i)));
            }
        }
        return rv;
    }

    public static OrderRulesResponse fromMessage(MessageProxy mp) {
        OrderRulesResponse rv = new OrderRulesResponse();
        GroupedFieldMap fm = mp.getFieldMap();

        rv.setLimitPrice(MessageFields.RULES_LIMIT_PRICE.get(fm));
        rv.setStopPrice(MessageFields.RULES_STOP_PRICE.get(fm));
        rv.setPriceDisplayRule(MessageFields.PRICE_DISPLAY_RULE.get(fm));
        rv.setPriceDisplayValue(MessageFields.PRICE_DISPLAY_VALUE.get(fm));
        rv.setSizeIncrement(MessageFields.SIZE_INCREMENT.get(fm));
        Number orderSize = MessageFields.SIZE.get(fm);
        // SIZE can arrive as any Number, so it is widened to a Double. A missing size stays null.
        rv.setOrderSize(orderSize != null ? Double.valueOf(orderSize.doubleValue()) : null);
        // The minimum size is taken from the DISPLAY field.
        rv.setMinSize(AppLog.toDouble(MessageFields.DISPLAY.get(fm)));
        rv.setRequiredMultiple(MessageFields.REQUIRED_MULTIPLE.get(fm));
        rv.setOptAccounts(MessageFields.OPT_ACCOUNTS.get(fm));
        rv.setOrderTypes(MessageFields.ORDER_TYPE.get(fm));
        rv.setOrderTypeList(MessageFields.TIF.get(fm));
        rv.setSizeText(MessageFields.SIZE_TEXT.get(fm));
        rv.setMaxPriceText(MessageFields.MAX_PRICE_TEXT.get(fm));
        rv.setPriceScale(MessageFields.PRICE_SCALE.get(fm));
        rv.setQuantityScale(MessageFields.QUANTITY_SCALE.get(fm));
        rv.setPricePrecisionText(MessageFields.PRICE_PRECISION_TEXT.getString(fm));
        rv.setSizePrecision(MessageFields.SIZE_PRECISION.get(fm));

        String compaccts = MessageFields.COMP_ACCOUNTS.getString(fm);
        if (!AppLog.isEmpty(compaccts)) {
            String separator = Control.instance().settings().useAllocationSeparator() ? AllocationDataHolder.separator : ",";
            // String.split treats the separator as a regular expression. The parts are appended to
            // the list that starts empty.
            rv.optAccountList.addAll(Arrays.asList(compaccts.split(separator)));
        }

        // Repeated fields are read from the parsed groups rather than the flat map. Price
        // increments and volume levels are paired by index, so there must be at least as many
        // volume levels as price increments.
        GroupedFieldMap groups = MessageParser.parseGroups(mp.getDecoded());
        List priceIncrements = groups.getStrings(MessageFields.PRICE_INCREMENTS.tagId());
        List volumeLevels = groups.getStrings(MessageFields.VOLUME_LEVELS.tagId());

        int total = priceIncrements.size();
        // The threshold array is sized to the number of price increments, so an empty list gives a
        // zero-length array.
        rv.priceIncrements = new double[total];

        PriceRule pr = rv.pricingRules();
        for (int i = 0; i < total; i++) {
            // Each threshold is parsed with parseAuto into a number, and the volume level string
            // at the same index becomes the increment string for position i.
            rv.addPriceIncrement(pr.parseAuto((String) priceIncrements.get(i)).getValue(), (String) volumeLevels.get(i), i);
        }

        // Only the first PRICE_RULES entry is parsed, using the same pricing rules that were
        // applied to the thresholds.
        rv.setPriceRules(PriceRules.parse(MessageFields.PRICE_RULES.getAt(groups, 0), pr));

        if (total == 0) {
            // An empty table is only logged. The instance is still returned with zero-length
            // increment tables.
            AppLog.logAlert("Empty price increment rules received:" + mp);
        }

        String tifRules = MessageFields.TIF_RULES.get(groups);
        // TIF rules are set only when the field is present; otherwise getTifRules returns null.
        if (tifRules != null) {
            rv.setTifRules(MuniCompliance.parse(tifRules));
        }

        return rv;
    }

    public static OrderRulesResponse createDefault() {
        OrderRulesResponse rv = new OrderRulesResponse();
        // With a single threshold of 1, every value maps to increment "1". Values below 1 get it
        // too, because index 0 is the fallback.
        rv.priceIncrements = new double[1];
        rv.addPriceIncrement(1d, "1", 0);
        return rv;
    }

    public PriceRule pricingRules() {
        if (pricingRules == null) {
            pricingRules = PriceRule.fromSettings(priceDisplayRule, priceDisplayValue);
        }
        return pricingRules;
    }

    @Override
    public String toString() {
        StringBuffer t = new StringBuffer();
        t.append("OrderRulesResponse[");
        t.append("limitPrice=").append(limitPrice).append(", ");
        t.append("stopPrice=").append(stopPrice).append(", ");
        t.append("orderSize=").append(orderSize).append(", ");
        t.append("sizeIncrement=").append(sizeIncrement).append(", ");
        t.append("orderTypes=").append(orderTypes).append(", ");
        t.append("optAccounts=").append(optAccounts).append(", ");
        t.append("priceDisplayRule=").append(priceDisplayRule).append(", ");
        t.append("priceDisplayValue=").append(priceDisplayValue).append(", ");
        // requiredMultiple is printed only when it is set, and only the first price increment is
        // shown.
        if (requiredMultiple != null) {
            t.append("requiredMultiple=").append(requiredMultiple).append(", ");
        }

        t.append("priceIncrement=").append(hasPriceIncrements() ? priceIncrementAt(0) : "NOT AVAILABLE").append("]");
        return t.toString();
    }

    public boolean isNotMultipleOf(double quantity) {
        // Only positive quantities that TickScale.isFractional does not flag, with a required
        // multiple set, are checked. With multiple 100 and quantity 250, 250 % 100 = 50, so the
        // result is true.
        return !TickScale.isFractional(quantity) && requiredMultiple != null && quantity > 0 && quantity % requiredMultiple != 0;
    }

    public boolean hasInvalidPrecision(double quantity) {
        // For quantities that TickScale.isFractional flags, rounding to priceScale decimals must
        // leave the value unchanged. With priceScale 2, 1.25 passes and 1.255 rounds to 1.25, so
        // it is invalid. A missing or zero scale makes any such quantity invalid. Other quantities
        // are never invalid.
        if (TickScale.isFractional(quantity)) {
            if (AppLog.isNullOrZero(priceScale)) {
                return true;
            }
            return BigDecimal.valueOf(quantity).setScale(priceScale, RoundingMode.HALF_DOWN).doubleValue() != quantity;
        } else {
            return false;
        }
    }

    public boolean isValidPriceForAccount(Account acct, Double val) {
        return TickScale.isFractional(val) && acct != null && !acct.isEditable();
    }

    public boolean isValidPriceForOrderType(OrderType orderType, Double val) {
        return TickScale.isFractional(val) && orderType != null && !orderType.isFqt();
    }

    public String formatMinTick() {
        // Returns one unit in the last place of priceScale. For example, priceScale 2 gives 1/10^2
        // = 0.01, rounded by TickScale.roundTo4 and formatted with at most two fraction digits. A
        // null or zero scale returns null.
        if (AppLog.isNullOrZero(priceScale)) {
            return null;
        }
        double decimalPart = TickScale.roundTo4(1 / Math.pow(10, priceScale));
        plainFormat.setMaximumFractionDigits(priceScale);
        return plainFormat.format(decimalPart);
    }

    public static String formatValue(Double value, boolean isDefaultValue, String message, SecType secType, String ibCurrencyCode, boolean plusDollar,
            OrderEntryDataHolder orderEntryDataHolder) {
        // value must be non-null because it is unboxed. A default value is shown as the formatted
        // number alone. Otherwise a non-empty message is used as a String.format pattern that
        // receives the formatted value. Failing that, plusDollar with a currency code appends the
        // code to the plain number, so 12.5 with "USD" gives "12.5 USD".
        String valueToShow = formatPriceValue(value.doubleValue(), secType, orderEntryDataHolder);
        String rv = valueToShow;
        if (!isDefaultValue) {
            if (AppLog.isNotEmpty(message)) {
                rv = String.format(message, valueToShow);
            } else if (plusDollar && AppLog.isNotEmpty(ibCurrencyCode)) {
                rv = formatNumber(value.doubleValue()) + " " + ibCurrencyCode;
            }
        }
        return rv;
    }

    public static String formatPriceValue(double value, SecType secType, OrderEntryDataHolder orderEntryDataHolder) {
        // orderEntryDataHolder is read only when secType is FUND, because of short-circuit
        // evaluation. Every other case goes through formatNumber.
        return (SecType.FUND == secType && orderEntryDataHolder.getSide() == 'S') ? priceFormat.format(value) : formatNumber(value);
    }

    public static String formatNumber(double value) {
        long lval = (long) value;
        String rv;
        // Whole values print through long, so 5.0 becomes "5". Otherwise the fraction digits are
        // set to the scale of the value's shortest decimal form, so 2.125 has scale 3 and prints
        // as 2.125.
        if (value == lval) {
            rv = Long.toString(lval);
        } else {
            plainFormat.setMaximumFractionDigits(BigDecimal.valueOf(value).scale());
            rv = plainFormat.format(value);
        }
        return rv;
    }

    public static Double adjustForSize(Double size, OrderRulesResponse orderRules) {
        // Divides only when the size precision exceeds 1, so size 500 with precision 100 gives
        // 5.0. Null or zero sizes, missing rules, or a precision of 1 or less return size
        // unchanged.
        return !AppLog.isNullOrZeroValue(size) && orderRules != null && orderRules.hasSizeMultiple()
                ? Double.valueOf(size / AppLog.orDefaultInt(orderRules.getSizePrecision(), 1)) : size;
    }
}
