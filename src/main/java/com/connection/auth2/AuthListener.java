/*
 * Callbacks an auth session uses to report connection, handler counts, failures, server events,
 * messages, close, timeout and cancellation.
 */
package com.connection.auth2;

import com.connection.util.ServerResponse;

public interface AuthListener {
void onConnected();

void onStatus(int handlerCount);

void onResult(AuthSession.AuthFailure failure);

void onEvent(ServerResponse msg);

void onMessage(String message);

void onClose();

void onTimeout();

void onCancel();
}
