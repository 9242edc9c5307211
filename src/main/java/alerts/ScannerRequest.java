/*
 * Builds a "p" request message carrying an identifier and the showAllProfiles value as the
 * profiles-flag field.
 */
package alerts;

import messages.Message2;

import messages.fields.MessageFields;

public class ScannerRequest extends Message2 {

    public ScannerRequest() { super("p"); }

    public static ScannerRequest create(final boolean showAllProfiles) {
        ScannerRequest request = new ScannerRequest();
        request.addIdentifier();
        request.addField(MessageFields.PROFILES_FLAG.toField(showAllProfiles));
        return request;
    }

}
