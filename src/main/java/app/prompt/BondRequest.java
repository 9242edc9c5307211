package app.prompt;

import app.core.AppLog;
import messages.Message2;
import messages.fields.MessageFields;

public class BondRequest extends Message2 {
    public BondRequest() {
        super("bo");
    }

    /**
     * Builds a bond request; the issuer list field is added only when the
     * string is non-empty.
     */
    public static BondRequest create(String issuerList) {
        BondRequest bondRequest = new BondRequest();
        bondRequest.addIdentifier();
        if (AppLog.isNotEmpty(issuerList))
            bondRequest.addField(MessageFields.ISSUER_LIST.create(issuerList));
        return bondRequest;
    }
}
