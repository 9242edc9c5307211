package app.auth;

/**
 * Gets the result of a login request: success, the failure the server reports, or an error on
 * the way; it may ask for a retry with a new passcode.
 */
public interface LoginCallback {
    long getTimeoutMillis();

    void onLoginError(String message);

    void onCancel();

    void retryWithPc(String pc);

    void onError(String message);

    default void onSuccess() {
    }

    default void onFailure(String reason) {
        onLoginError(reason);
    }
}
