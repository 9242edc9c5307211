/*
 * Builds a sec-def request message with an identifier, type name, exchange and sec type.
 */
package app.prompt;

import messages.Message2;
import messages.fields.MessageFields;

public class SecDefRequest extends Message2 {
    public SecDefRequest() {
        super("f");
    }

    public static SecDefRequest create(String typeName, SecType secType, String exchange) {
        SecDefRequest secDefRequest = new SecDefRequest();
        secDefRequest.addIdentifier();
        secDefRequest.addField(MessageFields.TYPE_NAME.create(typeName));
        secDefRequest.addField(MessageFields.EXCHANGE.create(exchange));
        // The sec type is sent as its toString text, so a null secType throws here.
        secDefRequest.addField(MessageFields.SEC_TYPE.create(secType.toString()));
        return secDefRequest;
    }
}
