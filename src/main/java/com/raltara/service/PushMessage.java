package com.raltara.service;

/**
 * Listener of the messages that the push connection receives.
 */
public interface PushMessage {

    void onPushMessage(PushSubscription message);
}
