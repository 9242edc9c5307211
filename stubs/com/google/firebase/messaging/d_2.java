// Stand-in for the message class of Firebase messaging (Firebase, not served by Maven Central) that
// com.google.firebase.messaging.FirebaseMessagingService hands in, with the members that the project calls.
package com.google.firebase.messaging;

import java.util.Map;

public class d_2 {

    private final String m_from;
    private final Map<String, String> m_data;

    public d_2(String from, Map<String, String> data) {
        m_from = from;
        m_data = data;
    }

    /**
     * The sender.
     */
    public String a() {
        return m_from;
    }

    /**
     * The data pairs.
     */
    public Map<String, String> b() {
        return m_data;
    }
}
