/*
 * Builds the "AP" message that requests account positions, carrying an identifier, the contract
 * spec text as given and the account's allocation-or-code.
 */
package app.order;

import account.Account;
import messages.Message2;
import messages.fields.MessageFields;

/**
 * Request for account positions.
 */
public class AccountPositionsRequest extends Message2 {

    public AccountPositionsRequest() {
        super("AP");
    }

    public static AccountPositionsRequest parseMessage(String src, Account account) {
        AccountPositionsRequest result = new AccountPositionsRequest();
        result.addIdentifier();
        result.addField(MessageFields.CONTRACT_SPEC.create(src));
        // A null account still adds the account-code field, only with a null value.
        result.addField(MessageFields.ACCOUNT_CODE.create(null != account ? account.getAllocationOrCode() : null));
        return result;
    }
}
