/*
 * A StatusMessage with an added retryable flag, which is true unless given otherwise.
 */
package com.connection.util;

public class ServerResponse extends StatusMessage {
    private final boolean retryable;

    public ServerResponse(String msg) {
        // Defaults the code to 100, so a response built from a message alone counts as a failure
        // under isFailure.
        this(100, msg);
    }

    public ServerResponse(int code, String msg) {
        this(code, msg, true);
    }

    public ServerResponse(int code, String msg, boolean retryable) {
        super(code, msg);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return this.retryable;
    }

    /**
     * @return whether the response tells of an error: any code but 0, which means none
     */
    public boolean isFailure() {
        return getCode() != 0;
    }

    public String getMessage() {
        return getText();
    }

    public boolean isBadRequest() {
        return getCode() == 400;
    }

    public String getBody() {
        // Always null in this class.
        return null;
    }
}
