/*
 * Holds one alert and converts it between the server's message fields and the objects the screens
 * edit. The message constructor reads the plain fields and flags, then splits the ITEMS_JSON
 * array: objects of type "o" become AlertItems kept in items, the rest become Conditions kept in
 * conditions. appendAlert writes part of that state back, joining both lists into one JSON array
 * again. The copy constructor deep-copies both lists, so a copy can be edited without touching its
 * source. describe builds the one-line text that each Condition shows through toString.
 */
package alerts2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.Account;
import app.core.AppLog;
import app.core.ObjectList;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * One alert: its name, email, message, state flags and the conditions that fire it. The conditions
 * travel as a JSON array in the ITEMS_JSON field, one object per condition.
 */
public class AlertInfo {

    /** The trade condition: any trade of any type on any underlying and exchange. */
    public static final Condition DEFAULT_CONDITION = createTradeCondition();

    private Long alertId;
    private String name;
    private String email;
    private String message;
    private String status;
    private String key;
    private String symbol;
    private String account;
    private boolean enabled;
    private boolean triggered;
    private boolean completed;
    private boolean hidden;
    private boolean contractLevel;
    /**
     * The only flag that defaults to true, in both the empty alert and a reply without
     * ITEM_VISIBLE.
     */
    private boolean visible = true;
    /**
     * Holds only Condition objects; the casts in copy, writeConditions, getSymbol and getValue
     * rely on it.
     */
    private ObjectList conditions = new ObjectList();
    private final List<AlertItem> items = new ArrayList<AlertItem>();

    public AlertInfo() {
    }

    /** Reads an alert from the alert details reply. */
    public AlertInfo(MessageProxy msg) {
        alertId = MessageFields.ALERT_ID.get(msg);
        name = MessageFields.NAME.get(msg);
        email = MessageFields.EMAIL.get(msg);
        message = MessageFields.TEXT.get(msg);
        status = MessageFields.STATUS.get(msg);
        key = MessageFields.ITEM_KEY.get(msg);
        symbol = MessageFields.SYMBOL.get(msg);
        account = MessageFields.ACCOUNT.get(msg);
        enabled = flag(MessageFields.ENABLED.get(msg), false);
        triggered = flag(MessageFields.TRIGGERED.get(msg), false);
        completed = flag(MessageFields.COMPLETED.get(msg), false);
        hidden = flag(MessageFields.HIDDEN.get(msg), false);
        contractLevel = flag(MessageFields.CONTRACT_LEVEL.get(msg), false);
        visible = flag(MessageFields.ITEM_VISIBLE.get(msg), true);
        // Runs last and fills both conditions and items from the one JSON field.
        readConditions(MessageFields.ITEMS_JSON.get(msg));
    }

    // A flag field comes as a Boolean, or as a FIX flag: "1" (or a number other than 0) is set.
    private static boolean flag(Object value, boolean absent) {
        if (value == null) {
            return absent;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value.toString());
    }

    public AlertInfo(AlertInfo src) {
        alertId = src.alertId;
        name = src.name;
        email = src.email;
        message = src.message;
        status = src.status;
        key = src.key;
        symbol = src.symbol;
        account = src.account;
        enabled = src.enabled;
        triggered = src.triggered;
        completed = src.completed;
        hidden = src.hidden;
        contractLevel = src.contractLevel;
        visible = src.visible;
        // Each condition and item is copied one by one, so editing the copy's lists or their
        // elements leaves src unchanged.
        for (Object c : src.conditions) {
            conditions.add(((Condition) c).copy());
        }
        for (AlertItem item : src.items) {
            items.add((AlertItem) item.copy());
        }
    }

    /** A trade alert for the account, sent to the given email. */
    public static AlertInfo create(String email, Account account) {
        AlertInfo alert = new AlertInfo();
        alert.setEmail(email);
        alert.setName(AlertCategory.QUINARY.getLabel());
        // With no account the alert's account stays null.
        if (account != null) {
            alert.account = account.getCode();
        }
        // getConditions returns the live list, so adding to it changes this alert.
        alert.getConditions().add(createTradeCondition());
        return alert;
    }

    private static Condition createTradeCondition() {
        Condition c = new Condition();
        c.setCategory(AlertCategory.QUINARY.getId());
        c.setSymbol("*@*");
        c.setPeriod(Period.UNKNOWN.getCode());
        c.setValue(AlertScope.fromName(null).toString());
        c.setLogicBind("n");
        return c;
    }

    public AlertInfo copy() {
        return new AlertInfo(this);
    }

    /** Text of one condition for the lists: category, symbol, operator and value, empty parts left out. */
    public static String describe(Condition condition) {
        if (condition == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        AlertCategory category = AlertCategory.fromId(condition.getCategory());
        // When fromId gives null the label is skipped: symbol IBM, operator >= and value 150 give
        // "IBM >= 150".
        append(sb, category != null ? category.getLabel() : null);
        // a price condition keeps its contract's key as the symbol and its label as the exchange
        append(sb, category == AlertCategory.MAIN ? condition.getExchange() : condition.getSymbol());
        append(sb, condition.getOperator());
        append(sb, condition.getValue());
        return sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (AppLog.isNotEmpty(part)) {
            // A space goes only between parts, so the text never starts with one and empty parts
            // leave no double spaces.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
    }

    /** Writes the alert into a save request; the message text goes only when it is to be shown. */
    public void appendAlert(StringBuffer body, boolean withText) {
        // A new alert, with no id yet, goes without ALERT_ID.
        if (alertId != null) {
            MessageFields.ALERT_ID.append(body, alertId);
        }
        MessageFields.NAME.append(body, name);
        MessageFields.EMAIL.append(body, email);
        if (withText) {
            MessageFields.TEXT.append(body, message);
        }
        // Status, key, symbol and the triggered, completed, hidden, contract-level and visible
        // flags are read from replies but not written here.
        MessageFields.ACCOUNT.append(body, account);
        MessageFields.ENABLED.append(body, enabled);
        MessageFields.ITEMS_JSON.append(body, writeConditions());
    }

    private void readConditions(String json) {
        if (AppLog.isEmpty(json)) {
            return;
        }
        try {
            // A JSONException stops the loop: conditions read before the bad element stay, the
            // rest are lost and the alert is still built.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing type reads as an empty string and so gives a plain Condition.
                Condition c = "o".equals(o.optString("type")) ? new AlertItem() : new Condition();
                c.read(o);
                if (c instanceof AlertItem) {
                    items.add((AlertItem) c);
                } else {
                    conditions.add(c);
                }
            }
        } catch (JSONException e) {
            AppLog.logError("AlertInfo: bad conditions " + json, e);
        }
    }

    private String writeConditions() {
        JSONArray array = new JSONArray();
        try {
            // Plain conditions are written before all items, so a reply that interleaves them
            // comes back grouped.
            for (Object c : conditions) {
                array.put(((Condition) c).write());
            }
            for (AlertItem item : items) {
                array.put(item.write());
            }
        } catch (JSONException e) {
            // On failure the array still holds the entries put so far and is sent as it stands.
            AppLog.logError("AlertInfo: can't write conditions", e);
        }
        return array.toString();
    }

    public Long getAlertId() {
        return alertId;
    }

    public void setId(Long alertId) {
        this.alertId = alertId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAlertText() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getKey() {
        return key;
    }

    /** The alert's symbol, else the symbol of its first condition. */
    public String getSymbol() {
        // Own symbol first; with none, the first condition's, so an empty symbol and a first
        // condition of AAPL give AAPL.
        if (AppLog.isNotEmpty(symbol) || conditions.isEmpty()) {
            return symbol;
        }
        return ((Condition) conditions.get(0)).getSymbol();
    }

    /** The value of the first condition. */
    public String getValue() {
        return conditions.isEmpty() ? null : ((Condition) conditions.get(0)).getValue();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isContractLevel() {
        return contractLevel;
    }

    public boolean isVisible() {
        return visible;
    }

    public ObjectList getConditions() {
        return conditions;
    }

    public List<AlertItem> getItems() {
        return items;
    }

    public String toString() {
        return "AlertInfo[id=" + alertId + ", name=" + name + ", status=" + status + ", enabled=" + enabled
                + ", conditions=" + conditions + ", items=" + items + "]";
    }

    /**
     * One condition of an alert.
     */
    public static class Condition {
        /**
         * 0 when the JSON has no category, since read uses optInt.
         */
        private int category;
        private String symbol;
        private String exchange;
        private String operator;
        /**
         * Integer rather than int so a missing period stays null and write leaves it out.
         */
        private Integer period;
        private String value;
        private String logicBind;
        private String type;

        public int getCategory() {
            return category;
        }

        public Integer getCategoryId() {
            return Integer.valueOf(category);
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public String getSymbol() {
            return symbol;
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }

        public String getExchange() {
            return exchange;
        }

        public void setExchange(String exchange) {
            this.exchange = exchange;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public Integer getPeriod() {
            return period;
        }

        public void setPeriod(Integer period) {
            this.period = period;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getLogicBind() {
            return logicBind;
        }

        public void setLogicBind(String logicBind) {
            this.logicBind = logicBind;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        Condition copy() {
            // Picks the subclass so the cast in AlertItem.copy holds; a Builder copies as a plain
            // Condition.
            Condition c = this instanceof AlertItem ? new AlertItem() : new Condition();
            c.category = category;
            c.symbol = symbol;
            c.exchange = exchange;
            c.operator = operator;
            c.period = period;
            c.value = value;
            c.logicBind = logicBind;
            c.type = type;
            return c;
        }

        void read(JSONObject o) throws JSONException {
            category = o.optInt("category");
            symbol = o.optString("symbol", null);
            exchange = o.optString("exchange", null);
            operator = o.optString("operator", null);
            // A period that is not a number throws here and ends readConditions for this and every
            // later element.
            period = o.has("period") ? Integer.valueOf(o.getInt("period")) : null;
            value = o.optString("value", null);
            logicBind = o.optString("logicBind", null);
            type = o.optString("type", null);
        }

        JSONObject write() throws JSONException {
            JSONObject o = new JSONObject();
            // category is always written, even as 0; putOpt leaves out every null field.
            o.put("category", category);
            o.putOpt("symbol", symbol);
            o.putOpt("exchange", exchange);
            o.putOpt("operator", operator);
            o.putOpt("period", period);
            o.putOpt("value", value);
            o.putOpt("logicBind", logicBind);
            o.putOpt("type", type);
            return o;
        }

        public String toString() {
            return describe(this);
        }
    }

    /**
     * A condition that carries its own message, as the MTA alerts send for each contract.
     */
    public static class AlertItem extends Condition {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        Condition copy() {
            // super.copy already made an AlertItem and copied the shared fields; only the message
            // is added.
            AlertItem c = (AlertItem) super.copy();
            c.message = message;
            return c;
        }

        void read(JSONObject o) throws JSONException {
            super.read(o);
            message = o.optString("message", null);
        }

        JSONObject write() throws JSONException {
            // putOpt returns the same object, so the message is added to the object super.write
            // built.
            return super.write().putOpt("message", message);
        }
    }

    /**
     * Builds a condition field by field.
     */
    public static class Builder extends Condition {
        public Builder setCategoryId(int id) {
            setCategory(id);
            return this;
        }
    }
}
