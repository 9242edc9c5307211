/*
 * Builds alert request messages, all of message type "t" and told apart by their ACTION field.
 * Each factory except create(AlertInfo) returns an anonymous subclass whose appendBody writes one
 * action code plus its own fields. Each factory then calls addIdentifier before returning. Only
 * the AlertInfo-backed instance uses the base body, and only it can supply a password fallback to
 * signBody.
 */
package alerts2;

import app.core.AppLog;
import app.core.StringUtils;
import messages.Message2;
import messages.fields.MessageFields;

public class AlertRequestMessage extends Message2 {

    /**
     * Optional alert source. It is null for every factory except create(AlertInfo), and it
     * controls both the extra body content and the password fallback.
     */
    private final AlertInfo alertsListener;

    /**
     * Overridden to include the password field.
     */
    public String signBody(final String control) {
        // When isReady is false, the control string is returned unchanged.
        String creds = control;
        if (isReady()) {
            String pwd = MessageFields.PASSWORD.get(this);

            // When the PASSWORD field is empty, the listener's alert text is substituted as the
            // password.
            if (AppLog.isEmpty((CharSequence) pwd) && alertsListener != null) {
                pwd = alertsListener.getAlertText();
            }

            creds = StringUtils.replaceEncrypted(creds, pwd);
        }

        return creds;
    }

    public boolean isReady() {
        // Ready when a PASSWORD field is present, even if empty, or when the listener has
        // non-empty alert text.
        return (MessageFields.PASSWORD.get(this) != null || (alertsListener != null && AppLog.isNotEmpty((CharSequence) alertsListener.getAlertText())));
    }

    public AlertRequestMessage() {
        this(null);
    }

    public AlertRequestMessage(AlertInfo alertsListener) {
        super("t");
        this.alertsListener = alertsListener;
    }

    protected void appendBody(StringBuffer result) {
        super.appendBody(result);
        // The base fields come first, then action "s", then the alert itself. The flag passed to
        // appendAlert is the inverse of isHidden.
        MessageFields.ACTION.append(result, "s");
        if (alertsListener != null) {
            alertsListener.appendAlert(result, !alertsListener.isHidden());
        }
    }

    /**
     * Request which is to subscribe/unsubscribe for changes of a account alerts.
     * @param alertsLabel may be empty string in case of unsubscription.
     */
    public static AlertRequestMessage createLabel(final String alertsLabel) {
        // The override does not call super, so only action "l" and the label are sent. An empty
        // label is the form AlertService uses to unsubscribe.
        final AlertRequestMessage m = new AlertRequestMessage() {
            public void appendBody(StringBuffer body) {
                MessageFields.ACTION.append(body, "l");
                MessageFields.LABEL.append(body, alertsLabel);
            }
        };
        m.addIdentifier();
        return m;
    }

    public static AlertRequestMessage create(final Long alertId, final boolean isTriggered) {
        return create(alertId, isTriggered, null);
    }

    /**
     * Forwards to the three-argument create, so the account id is written into the ALERT_ID field.
     */
    public static AlertRequestMessage createFiltered(final Long accountId, final boolean isTriggered) {
        return create(accountId, isTriggered, null);
    }

    public static AlertRequestMessage create(final Long alertId, final boolean isTriggered, final Long cndId) {
        final AlertRequestMessage m = new AlertRequestMessage() {
            public void appendBody(StringBuffer body) {
                MessageFields.ACTION.append(body, "d");
                // The filter is 'S' for triggered alerts and 'Q' otherwise. Null ids are left out,
                // so create(null, true) sends only action "d" and filter 'S'.
                MessageFields.STATUS_FILTER.append(body, (isTriggered) ? 'S' : 'Q');

                if (alertId != null) {
                    MessageFields.ALERT_ID.append(body, alertId);
                }

                if (cndId != null) {
                    MessageFields.CONDITION_ID.append(body, cndId.toString());
                }
            }
        };
        m.addIdentifier();
        return m;
    }

    public static AlertRequestMessage createCancel(final Long alertId, final boolean all) {
        final AlertRequestMessage m = new AlertRequestMessage() {
            public void appendBody(StringBuffer body) {
                // alert id, -1 to cancel all
                MessageFields.ACTION.append(body, "c");
                MessageFields.ALERT_ID.append(body, all ? new Long(-1) : alertId);
            }
        };
        m.addIdentifier();
        return m;
    }

    public static AlertRequestMessage createAlert(final Long id, final boolean monitoredFlag, final boolean modifyAll) {
        final AlertRequestMessage m = new AlertRequestMessage() {
            public void appendBody(StringBuffer body) {
                MessageFields.ACTION.append(body, "a");
                MessageFields.MONITORED.append(body, monitoredFlag);
                // modifyAll sends -1 in place of the id, the same convention the cancel request
                // uses for all alerts.
                MessageFields.ALERT_ID.append(body, modifyAll ? new Long(-1) : id);
            }
        };
        m.addIdentifier();
        return m;
    }

    /**
     * The only factory that keeps the base appendBody. Its body carries action "s" and the alert
     * supplied by alertsListener.
     */
    public static AlertRequestMessage create(final AlertInfo alertsListener) {
        AlertRequestMessage m = new AlertRequestMessage(alertsListener);
        m.addIdentifier();
        return m;
    }

    public static AlertRequestMessage createDefault() {
        final AlertRequestMessage m = new AlertRequestMessage() {
            public void appendBody(StringBuffer body) {
                // The body holds only action "T".
                MessageFields.ACTION.append(body, "T");
            }
        };
        m.addIdentifier();
        return m;
    }
}
