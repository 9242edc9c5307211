package app.prompt;

/**
 * Receives the outcome of a contract search that ResponseRouter routes: the parsed result list, or
 * the server's error text.
 */
public interface OrderSubscriptionCallback {
    void onResponse(ResponseList response);

    void onError(String errorText);
}
