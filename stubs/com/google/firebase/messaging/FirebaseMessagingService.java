// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase, not served by Maven Central),
// with the members that the project overrides. A plain stand-in: no Firebase service delivers tokens or messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called with a new registration token.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called with a received message.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
