// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase, not served by Maven Central), the message
// that com.google.firebase.messaging.FirebaseMessagingService hands in, with the members that the project calls.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String m_from;
    private final Map<String, String> m_data;

    public RemoteMessage(String from, Map<String, String> data) {
        m_from = from;
        m_data = data;
    }

    /**
     * The sender.
     */
    public String getFrom() {
        return m_from;
    }

    /**
     * The data pairs.
     */
    public Map<String, String> getData() {
        return m_data;
    }
}
