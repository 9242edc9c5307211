/*
 * Holds the shared field descriptors for the JSON keys that the strategy parsers read, grouped by
 * nesting level: the expiries list, each expiry with its 'back' list of groups, each group, and
 * each contract. The parsers recognise array fields by comparing against these objects by
 * reference, so callers must use these constants rather than new ones.
 */
package app.strategy.keys;

import app.fyi.message.MessageField;

public class StrategyKeys {

    public static final MessageField.ArrayField EXPIRIES_KEY = new MessageField.ArrayField("expiries");
    public static final MessageField.LongField EXPIRY_KEY = new MessageField.LongField("expiry");
    public static final MessageField.ArrayField  BACK_KEY = new MessageField.ArrayField("back");

    /**
     * Reads the same 'expiry' key as EXPIRY_KEY but is a separate object, used for the group
     * level.
     */
    public static final MessageField.LongField GROUP_EXPIRY_KEY = new MessageField.LongField("expiry");
    public static final MessageField.ArrayField CONTRACTS_KEY = new MessageField.ArrayField("contracts");
    public static final MessageField.StringField DESC_KEY = new MessageField.StringField("desc");

    public static final MessageField.StringField CONID_KEY = new MessageField.StringField("conid");
    public static final MessageField.BooleanField REGULAR_KEY = new MessageField.BooleanField("regular");
    public static final MessageField.StringField RDESC_KEY = new MessageField.StringField("rdesc");
    public static final MessageField.StringField LDESC_KEY = new MessageField.StringField("ldesc");
    public static final MessageField.StringField STRATEGY_KEY = new MessageField.StringField("strategy");
}
