/*
 * n-keyed request message; the factory variant writes a name, a value and a flag fixed at 1 as its
 * body.
 */
package account;

import messages.Message2;
import messages.fields.MessageFields;

public class AccountRequestMessage extends Message2 {

    public AccountRequestMessage() {
        super("n");
    }

    public static AccountRequestMessage createAccountMessage(final String name, final String value) {
        // The anonymous subclass captures name and value and writes them in appendBody, rather
        // than adding them with addField.
        AccountRequestMessage message = new AccountRequestMessage() {
            @Override
            public void appendBody(StringBuffer o) {
                MessageFields.REQUEST_NAME.appendChecksum(o, name);
                MessageFields.REQUEST_VALUE.appendChecksum(o, value);
                MessageFields.REQUEST_FLAG.appendInteger(o, 1);
            }
        };
        message.addIdentifier();
        return message;
    }
}
