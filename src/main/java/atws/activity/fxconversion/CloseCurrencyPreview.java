/*
 * Turns a preview message into the account, from/to currency pair, conversion rows, commission,
 * total, order type and routing that the bottom sheet shows. The pair comes from the CURRENCIES
 * field, and the rest from the JSON in PREVIEW_DATA, of which only the first account entry, the
 * first commission and the first total are read. Parsing stops at the first JSONException, which
 * is logged; routing is read last, so any such failure leaves it null and isValid false. The
 * bottom sheet draws a preview only when isValid holds.
 */
package atws.activity.fxconversion;

import app.core.AppLog;
import app.core.StringPair;

import java.util.ArrayList;
import java.util.List;

import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import atws.shared.flags.FlagLoader;

public class CloseCurrencyPreview {

    private final String accountId;
    private String currencyFrom;
    private String currencyTo;
    private final List<PreviewRow> rows = new ArrayList<PreviewRow>();
    private StringPair commission;
    private StringPair total;
    private String orderType;
    private String routing;

    public CloseCurrencyPreview(MessageProxy message) {
        GroupedFieldMap groupedFieldMap = message.getFieldMap();
        accountId = MessageFields.ACCOUNT.extract(groupedFieldMap);
        // "USD;EUR" sets from to USD and to to EUR; a null field, a single currency or more than
        // two parts leaves both null.
        String[] currencies = AppLog.nullToEmpty(MessageFields.CURRENCIES.extract(groupedFieldMap)).split(";");
        if (currencies.length == 2) {
            currencyFrom = currencies[0];
            currencyTo = currencies[1];
        }
        String previewJson = MessageFields.PREVIEW_DATA.extract(groupedFieldMap);
        // Without preview JSON every field but the account and currency pair stays null, and the
        // rows stay empty.
        if (previewJson != null) {
            try {
                JSONObject previewContainer = new JSONObject(previewJson);
                JSONArray accountContracts = previewContainer.getJSONArray("account_contracts");
                // Only the first account's contracts become rows.
                JSONObject contractsContainer = (JSONObject) accountContracts.get(0);
                JSONArray contracts = contractsContainer.getJSONArray("contracts");
                for (int i = 0; i < contracts.length(); i++) {
                    JSONObject row = (JSONObject) contracts.get(i);
                    rows.add(new PreviewRow(row));
                }

                JSONArray commissionArr = previewContainer.getJSONArray("commissions");
                JSONObject commissionObj = (JSONObject) commissionArr.get(0);
                // Currency is stored first and value second, which is the order the bottom sheet
                // relies on when it prints "value currency".
                this.commission = new StringPair(commissionObj.getString("currency"), commissionObj.getString("value"));

                JSONArray totalArr = previewContainer.getJSONArray("total");
                JSONObject totalObj = (JSONObject) totalArr.get(0);
                this.total = new StringPair(totalObj.getString("currency"), totalObj.getString("value"));

                this.orderType = previewContainer.getString("order_type");
                this.routing = previewContainer.getString("routing");
            } catch (JSONException e) {
                AppLog.logError(e.getMessage(), e);
            }
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCurrencyFrom() {
        return currencyFrom;
    }

    public String getCurrencyTo() {
        return currencyTo;
    }

    public List<PreviewRow> getRows() {
        return rows;
    }

    public StringPair getCommission() {
        return commission;
    }

    public StringPair getTotal() {
        return total;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getRouting() {
        return routing;
    }

    public boolean isValid() {
        // All five parts must be present: at least one row, complete commission and total pairs,
        // and non-empty order type and routing.
        return !rows.isEmpty() && StringPair.isComplete(commission) && StringPair.isComplete(total) &&
                AppLog.isNotEmpty(orderType) && AppLog.isNotEmpty(routing);
    }

    /**
     * One converted currency as shown in the sheet, with amounts kept as the strings the server
     * sent.
     */
    public static class PreviewRow {
        private final String amountFrom;
        private final String amountTo;
        private final String currencyFrom;
        private final String currencyTo;
        private final String flagFrom;
        private final String flagTo;

        public String getAmountFrom() {
            return amountFrom;
        }

        public String getAmountTo() {
            return amountTo;
        }

        public String getCurrencyFrom() {
            return currencyFrom;
        }

        public String getCurrencyTo() {
            return currencyTo;
        }

        public String getFlagFrom() {
            return flagFrom;
        }

        public String getFlagTo() {
            return flagTo;
        }

        /**
         * A missing key throws, which ends the whole preview parse in the enclosing constructor.
         */
        public PreviewRow(JSONObject row) throws JSONException {
            this.amountFrom = row.getString("amount_from");
            this.amountTo = row.getString("amount_to");
            this.currencyFrom = row.getString("currency_from");
            this.currencyTo = row.getString("currency_to");
            // Flag image names are derived from the currency codes through FlagLoader.toPngName.
            this.flagFrom = FlagLoader.toPngName(currencyFrom);
            this.flagTo = FlagLoader.toPngName(currencyTo);
        }
    }
}
