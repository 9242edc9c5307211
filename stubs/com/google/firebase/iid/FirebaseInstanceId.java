// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase, not served by Maven Central), with the
// members that the project calls. A plain stand-in: there is no Firebase service here, so it has no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();

    private final c_2 m_state = new c_2();

    public static FirebaseInstanceId a() {
        return s_instance;
    }

    /**
     * No token: null.
     */
    public String d() {
        return null;
    }

    public c_2 c() {
        return m_state;
    }

    public static class c_2 {

        /**
         * No request has failed: null.
         */
        public Exception e() {
            return null;
        }
    }
}
