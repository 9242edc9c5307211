/*
 * Sends an order preview request with code "q" and parses the reply into a Response. Construction
 * adds the identifier and a preview-mode field of 1. The request always reports itself ready, uses
 * the fixed sequence number 30000, and signs with its debug string. Response reads the decoded
 * reply: on success it splits the semicolon-separated amount, equity, margin and maintenance
 * fields, collects per-leg ids, names and details, and builds an Impact from JSON. Comments,
 * warnings and errors from repeated groups are read in every case. Warning splits "tag/text"
 * strings, and Impact holds two CurrencyImpact entries, each with its own validity check.
 */
package af.preview;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import messages.GroupedFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.order.OrderRequest2;
import app.core.AppLog;
import app.core.ObjectList;
import app.core.StringUtils;

public class OrderPreviewRequest extends OrderRequest2 {

    @Override
    public String signBody(final String msgSeqNum) {
        return buildDebugString(msgSeqNum);
    }

    public OrderPreviewRequest() {
        super("q");
        addIdentifier();
        addField(MessageFields.PREVIEW_MODE.create(1));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public long getSequenceNumber() {
        return 30000L;
    }

    /**
     * Each list stays empty when its field is missing or empty. m_impact stays null unless the
     * success flag is set and impact data is present.
     */
    public static class Response {

        private final boolean m_ok;

        private final List<String> m_amounts = new ArrayList<String>();
        private final List<String> m_equities = new ArrayList<String>();
        private final List<String> m_margins = new ArrayList<String>();
        private final List<String> m_maintenances = new ArrayList<String>();

        private final List<OrderPreviewRequest.Warning> m_warnings = new ArrayList<OrderPreviewRequest.Warning>();
        private final List<String> m_comments = new ArrayList<String>();
        private final List<String> m_errors = new ArrayList<String>();

        private final List<String> m_legIds = new ArrayList<String>();
        private final List<String> m_legNames = new ArrayList<String>();
        private final List<String> m_legDetails = new ArrayList<String>();

        /**
         * Null unless a successful reply carried impact data. Even then, the Impact may hold null
         * currencies if its JSON was malformed.
         */
        private Impact m_impact;

        public Response(final MessageProxy m) {
            final GroupedFieldMap fields = m.getFieldMap();
            m_ok = MessageFields.SUCCESS.get(fields);
            // The success flag gates all the value parsing in this block: amounts, equity, margin,
            // maintenance, legs and impact. A failed reply gets only the group data parsed below.
            if (m_ok) {
                final String amount = MessageFields.AMOUNT.get(fields);
                if (AppLog.isNotEmpty(amount)) {
                    // The string is split on ";" and each part becomes one list entry. The equity,
                    // margin and maintenance fields below are handled the same way.
                    m_amounts.addAll(StringUtils.split(amount, ";"));
                }
                final String equity = MessageFields.EQUITY.get(fields);
                if (AppLog.isNotEmpty(equity)) {
                    m_equities.addAll(StringUtils.split(equity, ";"));
                }
                final String margin = MessageFields.MARGIN.get(fields);
                if (AppLog.isNotEmpty(margin)) {
                    m_margins.addAll(StringUtils.split(margin, ";"));
                }
                final String maintenance = MessageFields.MAINTENANCE.get(fields);
                if (AppLog.isNotEmpty(maintenance)) {
                    m_maintenances.addAll(StringUtils.split(maintenance, ";"));
                }

                // Leg-related fields
                final ObjectList optionLegs = MessageParser.parseTag(MessageFields.LEG_ID.getTag(), m.getDecoded());
                for (int i = 0; i < optionLegs.size(); ++i) {
                    final GroupedFieldMap optionLegFields = (GroupedFieldMap) optionLegs.get(i);

                    final String legId = MessageFields.LEG_ID.get(optionLegFields);
                    if (AppLog.isNotEmpty(legId)) {
                        m_legIds.add(legId);
                    }
                    final String legName = MessageFields.LEG_NAME.get(optionLegFields);
                    if (AppLog.isNotEmpty(legName)) {
                        m_legNames.add(legName);
                    }
                    final String legDetail = MessageFields.LEG_DETAIL.get(optionLegFields);
                    if (AppLog.isNotEmpty(legDetail)) {
                        m_legDetails.add(legDetail);
                    }
                }

                final String impactData = MessageFields.IMPACT.get(fields);
                if (AppLog.isNotEmpty(impactData)) {
                    // Impact logs its own parse failures instead of throwing, so the response is
                    // still built when the impact JSON is bad.
                    m_impact = new Impact(impactData);
                }
            }

            // Group-repeated messages
            final GroupedFieldMap groups = MessageParser.parseGroups(m.getDecoded());
            if (!groups.isEmpty()) {

                final List<String> comments = groups.getStrings(MessageFields.COMMENT.getTag());
                for (final String comment : comments) {
                    if (AppLog.isNotEmpty(comment)) {
                        m_comments.add(comment);
                    }
                }

                final List<String> warnings = groups.getStrings(MessageFields.WARNING.getTag());
                for (final String warning : warnings) {
                    if (AppLog.isNotEmpty(warning)) {
                        // Warning throws IllegalArgumentException for a trailing "/" or empty
                        // text. Only that entry is logged and dropped; the remaining warnings are
                        // still added.
                        try {
                            m_warnings.add(new Warning(warning));
                        } catch (final IllegalArgumentException e) {
                            AppLog.logAlert("Malformed warning in tag '7035', no message text: " + warning);
                        }
                    }
                }

                final List<String> errors = groups.getStrings(MessageFields.ERROR.getTag());
                for (final String error : errors) {
                    if (AppLog.isNotEmpty(error)) {
                        m_errors.add(error);
                    }
                }
            }
        }

        /**
         * An empty failed response: isOk is false, every list is empty and the impact is null.
         */
        public Response() {
            m_ok = false;
        }

        /**
         * These getters return the response's own lists, so changes a caller makes to them show up
         * in the response.
         */
        public List<String> getAmounts() {
            return m_amounts;
        }

        public List<String> getEquities() {
            return m_equities;
        }

        public List<String> getMargins() {
            return m_margins;
        }

        public List<String> getMaintenances() {
            return m_maintenances;
        }

        public List<String> getErrors() {
            return m_errors;
        }

        public List<OrderPreviewRequest.Warning> getWarnings() {
            return m_warnings;
        }

        public boolean isOk() {
            return m_ok;
        }

        public Impact getImpact() {
            return m_impact;
        }

        public List<String> getLegIds() {
            return m_legIds;
        }

        public List<String> getLegNames() {
            return m_legNames;
        }

        public List<String> getLegDetails() {
            return m_legDetails;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Order Preview Response");
            sb.append('(').append(m_ok ? "OK" : "Failed").append(") ");
            sb.append("Amount=").append(m_amounts);
            sb.append(", ");
            sb.append("Equity=").append(m_equities);
            sb.append(", ");
            sb.append("Margin=").append(m_margins);
            sb.append(", ");
            sb.append("Maintenance=").append(m_maintenances);
            sb.append(", ");

            if (!m_comments.isEmpty()) {
                sb.append("Comments=").append(m_comments);
                sb.append(", ");
            }
            if (!m_warnings.isEmpty()) {
                sb.append("Warnings=").append(m_warnings);
                sb.append(", ");
            }
            if (!m_errors.isEmpty()) {
                sb.append("Errors=").append(m_errors);
                sb.append(", ");
            }

            return sb.toString();
        }
    }

    public static class Warning {

        private String tag;
        private String text;

        public String getText() {
            return this.text;
        }

        /**
         * One part becomes the text with no tag, and two parts give tag then text. Example:
         * "W1/Check margin" gives tag W1 and text "Check margin". The trailing-slash check is
         * needed because String.split drops trailing empty strings, so "W1/" would otherwise be
         * one part and be accepted as the text "W1/". Three or more parts, as in "a/b/c", match
         * neither branch, so text stays null and the empty check throws.
         */
        public Warning(final String s) {
            if (s.endsWith("/")) {
                throw new IllegalArgumentException();
            }

            final String[] split = s.split("/");
            if (split.length == 1) {
                text = s;
            } else if (split.length == 2) {
                tag = split[0];
                text = split[1];
            }

            if (AppLog.isEmpty(text)) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Reads a JSON object whose "currencies" array must hold exactly two entries. Any other count,
     * or a parse error, is only logged, and the affected fields stay null.
     */
    public static class Impact {

        private CurrencyImpact first;
        private CurrencyImpact second;

        public CurrencyImpact getFirst() {
            return first;
        }

        public CurrencyImpact getSecond() {
            return second;
        }

        public Impact(final String impact) {
            try {
                final JSONArray array = new JSONObject(impact).getJSONArray("currencies");
                // A count of one or three leaves both first and second null, and isValid then
                // returns false.
                if (array.length() == 2) {
                    final JSONObject first = array.getJSONObject(0);
                    this.first = new CurrencyImpact(first);

                    final JSONObject second = array.getJSONObject(1);
                    this.second = new CurrencyImpact(second);
                } else {
                    AppLog.logAlert("Malformed Impact json. Should be 2 currencies. json=" + impact);
                }
            } catch (final JSONException e) {
                AppLog.logError("Could not parse OrderPreviewMessageResponse impact data", e);
            } catch (final NumberFormatException e) {
                AppLog.logError("Could not parse OrderPreviewMessageResponse impact data", e);
            }
        }

        /**
         * Returns false for a null impact. Otherwise it is true only when both currencies pass
         * CurrencyImpact.isValid.
         */
        public static boolean isValid(final Impact impact) {
            return impact != null && CurrencyImpact.isValid(impact.getFirst()) && CurrencyImpact.isValid(impact.getSecond());
        }

    }

    /**
     * Holds one currency's values: a required currency and current value, plus an after-trade
     * value and a min/max range that may each be NaN when absent.
     */
    public static class CurrencyImpact {

        private String currency;
        private Double current;
        private Double afterTrade, afterTradeMin, afterTradeMax;

        public String getCurrency() {
            return currency;
        }

        public Double getCurrent() {
            return current;
        }

        public Double getAfterTrade() {
            return afterTrade;
        }

        public Double getAfterTradeMin() {
            return afterTradeMin;
        }

        public Double getAfterTradeMax() {
            return afterTradeMax;
        }

        public boolean hasMinMax() {
            return isSet(afterTradeMin) && isSet(afterTradeMax);
        }

        public String format(final NumberFormat formatter) {
            // The min and max are formatted first and then compared as strings. If they render the
            // same, the single string is returned; otherwise it returns "min ~ max" with a
            // non-breaking space after the tilde. Example: with two decimals, 10.001 and 10.004
            // both give "10.00", so one value is shown. afterTrade is not used here.
            final String min = formatter.format(afterTradeMin);
            final String max = formatter.format(afterTradeMax);

            if (AppLog.areEqual(min, max)) {
                return min;
            } else {
                return min + " ~\u00a0" + max;
            }
        }

        public CurrencyImpact(final JSONObject currencyImpact) throws JSONException {
            // getString and getDouble throw JSONException when "currency" or "current" is missing.
            // optDouble instead returns NaN for a missing after-trade key, which isSet treats as
            // unset.
            currency = currencyImpact.getString("currency");
            current = currencyImpact.getDouble("current");
            afterTrade = currencyImpact.optDouble("after_trade");

            afterTradeMin = currencyImpact.optDouble("after_trade_min");
            afterTradeMax = currencyImpact.optDouble("after_trade_max");
        }

        public static boolean isValid(final CurrencyImpact impact) {
            // The currency must be non-empty and current present. Then either afterTrade or both
            // bounds must be set. Example: afterTrade NaN with min 5 and max 7 still passes, but
            // min 5 alone does not.
            return impact != null
                    && AppLog.isNotEmpty(impact.getCurrency())
                    && impact.getCurrent() != null
                    && (isSet(impact.getAfterTrade()) || (isSet(impact.getAfterTradeMin()) && isSet(impact.getAfterTradeMax())));
        }

        public static boolean isSet(final Double d) {
            // Both null and NaN count as unset, which matches optDouble's NaN default.
            return d != null && !d.isNaN();
        }
    }

}
