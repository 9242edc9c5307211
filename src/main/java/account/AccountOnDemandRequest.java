/*
 * Outgoing on-demand request for models (am) or accounts (ac), built only through the static
 * factories and optionally limited to one account group.
 */
package account;

import app.core.AppLog;
import com.connection.connect.Sendable;
import messages.Message2;
import messages.fields.MessageFields;

public class AccountOnDemandRequest extends Message2 implements Sendable {
    public static boolean isModelKey(String key) {return AppLog.areEqual(key, "am");}
    public static boolean isAccountKey(String key) {return AppLog.areEqual(key, "ac");}
    public static boolean isModelOrAccountKey(String key) {return isModelKey(key) || isAccountKey(key);}


    private AccountOnDemandRequest(String key, String acctGroup) {
        super(key);
        // Each request gets an identifier before any group field is added.
        addIdentifier();
        // A null or empty group leaves out the field, so createModelRequest asks without a group
        // filter.
        if (!AppLog.isEmpty(acctGroup)) {
            addField(MessageFields.ACCOUNT_GROUP.parseString(acctGroup));
        }
    }

    public static AccountOnDemandRequest createModelRequest() {
        return createModelRequestFor(null);
    }

    public static AccountOnDemandRequest createModelRequestFor(String acctGroup) {
        return new AccountOnDemandRequest("am",  acctGroup);
    }

    public static AccountOnDemandRequest createAccountRequest(String s) {
        return new AccountOnDemandRequest("ac",  s);
    }
}
