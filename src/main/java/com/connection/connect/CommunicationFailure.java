/*
 * Carries one connection failure: an error code, a display message, an internal error text used by
 * toString, and flags for showing it, notifying the user and being forced. Three factories cover
 * the usual cases. Forced failures always set the forced flag. Reconnectable ones derive it from
 * the text. Hidden ones use code 0 and are neither shown nor notified. Whether reconnecting is
 * allowed follows from the code alone.
 */
package com.connection.connect;

/**
 * use to communicate any communication failures
 */
public class CommunicationFailure {
    private ConnectionParams params;
    private final String displayMessage; // only for display
    /**
     * Internal text that appears only in toString; in the public constructor it also decides the
     * forced flag.
     */
    private final String errorText;
    private final int errorCode;
    private boolean show;
    private boolean notifyUser;
    private boolean forced;

    public ConnectionParams getParams() {
        return params;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    public String getMessage() {
        return displayMessage;
    }

    public boolean hasMessage() {
        return displayMessage != null;
    }

    /**
     * The failure that a sent logout ends the connection with: code 0, notified to the user (a hidden
     * failure with code 0 is not).
     */
    public boolean isLogout() {
        return errorCode == 0 && notifyUser;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isNotifyUser() {
        return notifyUser;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isAllowReconnect() {
        // Codes 2 to 6 forbid reconnecting; any other code, for example 0 or 7, allows it.
        switch (errorCode) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return false;
            default:
                return true;
        }
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setParams(ConnectionParams params) {
        this.params = params;
    }

    public CommunicationFailure(ConnectionParams params, String displayMessage,
                                String errorText, int errorCode, boolean show, boolean notifyUser) {
        // forced is true only when errorText contains SocketBaseIOException; a null errorText
        // gives false.
        this(params, displayMessage, errorText, errorText != null && errorText.indexOf("SocketBaseIOException") != -1,
                errorCode, show, notifyUser);
    }

    /**
     * The argument order differs from the public constructor: the second argument becomes the
     * display message and the third becomes the internal error text.
     */
    private CommunicationFailure(ConnectionParams params, String errorText, String mesg, boolean forced,
                                 int errorCode, boolean show, boolean notifyUser) {
        this.params = params;
        this.displayMessage = errorText;
        this.errorText = mesg;
        this.errorCode = errorCode;
        this.forced = forced;
        this.show = show;
        this.notifyUser = notifyUser;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CommunicationFailure[Error ").append(errorCode).append(": ").append(this.errorText);
        if (show) sb.append(", show");
        if (notifyUser) sb.append(", notify");
        // A forced failure appends the forced marker in place of the allowReconnect part and its
        // closing bracket.
        sb.append(forced ? "forced connection error," : " allowReconnect=" + isAllowReconnect() + "]");

        return sb.toString();

    }

    public static CommunicationFailure createForced(ConnectionParams params, String mesg, int errorCode, String errorText) {
        // The factory's errorText becomes the display message and mesg the internal text; the
        // failure is shown and notified whatever the code.
        return new CommunicationFailure(params, errorText, mesg, true, errorCode, true, true);
    }

    public static CommunicationFailure createReconnectable(ConnectionParams params, String mesg, int errorCode, String errorText) {
        return new CommunicationFailure(params, errorText, mesg, errorCode, true, true);
    }

    public static CommunicationFailure createHidden(ConnectionParams params, String mesg) {
        // Code 0 with notifyUser false, so isLogout returns false for it.
        return new CommunicationFailure(params, "*This message should not be displayed*", mesg, 0, false, false);
    }
}
