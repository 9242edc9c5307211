/*
 * Sends a cancel message for a single alert through the inherited request path, after registering
 * the alert id, success and text fields in the inherited field list.
 */
package alerts2;

import messages.fields.MessageFields;

/**
 * Alert delete request.
 */
public class AlertDeleteRequest extends Base64Codec {

    public AlertDeleteRequest() {
        super("AlertDelete");

        fields.add(new Base64Codec.FieldSpec("alert id", MessageFields.ALERT_ID));
        fields.add(new Base64Codec.FieldSpec("success", MessageFields.SUCCESS));
        fields.add(new Base64Codec.FieldSpec("text", MessageFields.TEXT));
    }

    public void deleteAlert(Long alertId, AlertActionListener listener) {
        // all is false, so the given id is sent rather than the -1 cancel-all value.
        super.sendRequest(AlertRequestMessage.createCancel(alertId, false), listener);
    }
}
