package client.fyi.api.common;

/**
 * Receives the unread count that a notification request answers with.
 */
public interface CountCallback {
    void onCount(int unreadCount);

    void onError(String errMsg);
}
