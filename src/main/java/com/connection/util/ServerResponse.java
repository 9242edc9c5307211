package com.connection.util;

public class ServerResponse extends StatusMessage {
    private final boolean retryable;

    public ServerResponse(String msg) {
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

    public boolean isBadRequest() {
        return getCode() == 400;
    }

    public String getBody() {
        return null;
    }
}
