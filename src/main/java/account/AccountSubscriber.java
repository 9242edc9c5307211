/*
 * Subscribes one shared RequestSource to the contract record of each given account id and forwards
 * contract events to a caller-supplied AccountDataCallback. After that it asks Control for the
 * account summary. The ids array is used as passed and walked in order by subscribe,
 * subscribeWithCallback and unsubscribe. All three look up contract records through the Control
 * singleton.
 */
package account;

import fields.FieldIds;
import fields.FieldSet;
import app.control.Control;
import app.control.ContractRecord;
import app.control.RequestSource;
import app.core.StringUtils;

public class AccountSubscriber {
    private final String[]  m_accountIds;

    public final static String  ACCOUNT_KEY_1 = StringUtils.formatWithSuffix(-10, "ACCOUNT");
    public final static String  ACCOUNT_KEY_2 = StringUtils.formatWithSuffix(-20, "ACCOUNT");
    public final static String  ACCOUNT_KEY_3 = StringUtils.formatWithSuffix(-11, "ACCOUNT");
    public final static String  ACCOUNT_KEY_4 = StringUtils.formatWithSuffix(-12, "ACCOUNT");
    public final static String  ACCOUNT_KEY_5 = StringUtils.formatWithSuffix(-13, "ACCOUNT");
    public final static String  ACCOUNT_KEY_6 = StringUtils.formatWithSuffix(-25, "ACCOUNT");
    public final static String  ACCOUNT_KEY_7 = StringUtils.formatWithSuffix(-14, "ACCOUNT");
    public final static String  ACCOUNT_KEY_8 = StringUtils.formatWithSuffix(-24, "ACCOUNT");
    public final static String  ACCOUNT_KEY_9 = StringUtils.formatWithSuffix(-21, "ACCOUNT");
    public final static String  ACCOUNT_KEY_10 = StringUtils.formatWithSuffix(-22, "ACCOUNT");
    public final static String  ACCOUNT_KEY_11 = StringUtils.formatWithSuffix(-23, "ACCOUNT");
    public final static String  ACCOUNT_KEY_12 = StringUtils.formatWithSuffix(-26, "ACCOUNT");
    public final static String  ACCOUNT_KEY_13 = StringUtils.formatWithSuffix(-27, "ACCOUNT");
    public final static String  ACCOUNT_KEY_14 = StringUtils.formatWithSuffix(-30, "ACCOUNT");
    public final static String  ACCOUNT_KEY_15 = StringUtils.formatWithSuffix(-31, "ACCOUNT");
    public final static String  ACCOUNT_KEY_16 = StringUtils.formatWithSuffix(-32, "ACCOUNT");

    private final AccountSubscriber.AccountDataCallback callback;

    public interface AccountDataCallback {
        void onAccountData( String value, String key, String name, String formattedValue);
    }

    public AccountSubscriber( String[] accountCodes, AccountDataCallback callback) {
        m_accountIds = accountCodes;
        this.callback = callback;
    }

    /**
     * Shared across all contracts, so one listener instance covers every subscribed account.
     */
    private final RequestSource updateListener = new RequestSource() {
        // Each subscription asks for the basic and account data fields.
        private final FieldSet FIELDS = new FieldSet(FieldIds.BASIC_DATA, FieldIds.ACCOUNT_DATA);

        @Override
        public void onEvent(ContractRecord contract) {
            if (callback != null) {
                // Passes code, data source, currency and account into the callback's value, key,
                // name and formattedValue parameters, in that order; a null callback makes events
                // no-ops.
                callback.onAccountData(contract.getCode(), contract.getDataSource(), contract.getCurrency(), contract.getAccount() );
            }
        }

        @Override
        public FieldSet getRequest() {
            return FIELDS;
        }
    };

    public void subscribe() {
        Control control = Control.getInstance();
        for (int i = 0; i < m_accountIds.length; i++) {
            // Every record gets the same listener, and the account summary is requested once,
            // after the loop.
            control.requestContract(m_accountIds[i]).addList(updateListener, true);
        }
        control.requestAccountSummary();
    }

    public void subscribeWithCallback()
    {
        Control control = Control.getInstance();
        for (int i = 0; i < m_accountIds.length; i++) {
            ContractRecord contract = control.requestContract(m_accountIds[i]);
            contract.removeList(updateListener, true);
            // The callback is called directly here, with an empty name and a null formattedValue;
            // unlike onEvent there is no null check, so the callback must be set.
            callback.onAccountData(contract.getCode(), contract.getDataSource(), "", null );
        }
        control.requestAccountSummary();
    }

    public void unsubscribe() {
        Control control = Control.getInstance();
        for (int i = 0; i < m_accountIds.length; i++) {
            ContractRecord contract = control.requestContract(m_accountIds[i]);
            // Each record is passed through onEvent once, so the callback receives that record's
            // current values.
            updateListener.onEvent(contract);
        }
    }
}
