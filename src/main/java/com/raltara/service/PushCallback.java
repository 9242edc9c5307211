package com.raltara.service;

/**
 * Told when the push connection gets or loses its endpoint.
 */
public interface PushCallback {

    /**
     * @param connected whether the connection has its endpoint
     * @param error the reason it has none, or null
     */
    void onConnectionState(boolean connected, String error);
}
