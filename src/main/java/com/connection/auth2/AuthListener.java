package com.connection.auth2;

import com.connection.util.ServerResponse;

public interface AuthListener {
void onConnected();

void onStatus(int p0);

void onResult(AuthSession.AuthFailure arg0);

void onEvent(ServerResponse msg);

void onMessage(String arg0);

void onClose();

void onTimeout();

void onCancel();
}
