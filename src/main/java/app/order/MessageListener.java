/*
 * Callback contract that reports either an informational message or an error message text.
 */
package app.order;

public interface MessageListener {
    void onInfo(String message);
    void onError(String errorMessage);
}
