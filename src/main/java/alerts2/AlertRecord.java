/*
 * Wraps an alert message as a contract-summary row. Text, success, alert id and status are read
 * through message fields, and the end timestamp is reported as the alert time.
 */
package alerts2;

import app.order.ContractSummary;
import messages.Message2;
import messages.fields.MessageFields;

public class AlertRecord extends ContractSummary {

    public String getText() {
        return MessageFields.RECORD_TEXT.get(getMessage());
    }

    public Boolean getSuccess() {
        // Success is read from the MONITORED field.
        return MessageFields.MONITORED.get(getMessage());
    }

    public Boolean getAlertId() {
        return MessageFields.RECORD_ALERT_ID.get(getMessage());
    }

    public Boolean getStatus() {
        return MessageFields.RECORD_STATUS.get(getMessage());
    }

    public Long getTime() {
        return getEndTs();
    }

    public AlertRecord(Message2 msg) {
        super(msg);
    }

}
