/*
 * Sends an alert create or update built from an AlertInfo through the inherited request path,
 * registering the alert id, success, text and status fields. sendAlert first sets the enabled flag
 * and, when activating, trims an over-long name. Only then does it build and send the request.
 */
package alerts2;

import app.core.AppLog;
import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;
import messages.fields.MessageFields;

public class SendAlertRequest extends Base64Codec {

    public SendAlertRequest() {
        super("SendAlert");
        fields.add(new Base64Codec.FieldSpec("alert id", MessageFields.ALERT_ID));
        fields.add(new Base64Codec.FieldSpec("success", MessageFields.SUCCESS));
        fields.add(new Base64Codec.FieldSpec("text", MessageFields.TEXT));
        fields.add(new Base64Codec.FieldSpec("status", MessageFields.STATUS));
    }

    public Long getAlertId() {
        return MessageFields.ALERT_ID.get(message);
    }

    public void sendAlert(boolean activate, AlertInfo alertInfo, AlertActionListener listener) {
        alertInfo.setEnabled(activate);

        String name = alertInfo.getName();
        int maxLength = AppResources.getInteger(atws.shared.ResourceIds.alert_name_max_char);
        // Trimming happens only when activating, and the name is cut to one less than the limit.
        // For example, with a limit of 20, a 25-character name keeps its first 19 characters.
        if (activate && name.length() > maxLength) {
            maxLength--;
            alertInfo.setName(name.substring(0, maxLength));
            AppLog.debug("Alert name is too long - cutting off the end");
        }

        // The flag and name are set before this call because the message appends alertInfo's data
        // to its body.
        super.sendRequest(AlertRequestMessage.create(alertInfo), listener);
    }

}
