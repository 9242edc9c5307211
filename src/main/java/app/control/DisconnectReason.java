/*
 * Closed set of disconnect reasons, each pairing a numeric id with a short text label kept by the
 * StatusMessage base; the private constructor limits instances to the constants declared here, and
 * toString yields the label.
 */
package app.control;

import com.connection.util.StatusMessage;

public class DisconnectReason extends StatusMessage {

    public static final DisconnectReason REGULAR = new DisconnectReason(1, "regular");
    public static final DisconnectReason AUTO_LOGOUT = new DisconnectReason(2, "auto_logout");
    public static final DisconnectReason AUTH_ERROR = new DisconnectReason(3, "auth_error");
    public static final DisconnectReason ERROR = new DisconnectReason(4, "error");
    public static final DisconnectReason COMPETITION_CANCEL = new DisconnectReason(5, "competition_cancell");
    public static final DisconnectReason MESSAGE_TIMEOUT = new DisconnectReason(6, "message_timeout");
    public static final DisconnectReason INTERRUPTED = new DisconnectReason(7, "interrupted");
    public static final DisconnectReason SSL_SWITCH = new DisconnectReason(8, "ssl_switch");
    public static final DisconnectReason PDF_NOT_ALLOWED = new DisconnectReason(9, "pdf_not_allowed");
    public static final DisconnectReason TST_ST_EXPIRED = new DisconnectReason(10, "tst_st_expired");
    public static final DisconnectReason RECONNECT = new DisconnectReason(11, "reconnect");

    /**
     * Private, so callers always use one of the shared constants and can compare them by identity.
     */
    private DisconnectReason(int id, String text) {
        super(id, text);
    }

    @Override
    public String toString() {
        // Returns the label given at construction, so RECONNECT prints as "reconnect".
        return getText();
    }
}
