/*
 * Base for the authentication mechanisms given to the listener. Each mechanism keeps its own copy
 * of the feature list and exposes its token through abstract accessors. It can also derive a
 * permanent token from an AuthSession and report it as a message built with code 6.
 */
package com.connection.auth2;

import com.connection.util.BigNum;
import com.ib.auth.AuthToken;
import java.util.ArrayList;
import java.util.List;

public abstract class AuthMechanism {

    private final List<AuthToken> features;


    public List<AuthToken> getFeatures() {
        return features;
    }


    AuthMechanism(List<AuthToken> features) {
        // The list is copied, so later changes to the caller's list do not reach the mechanism. A
        // null list throws NullPointerException here.
        this.features = new ArrayList<>(features);
    }

    /**
     * The session must already hold a session token, and derivation moves its state to the
     * permanent code. The listener only hears a message when a non-null token comes back.
     */
    protected BigNum runMechanism(AuthSession authSession, AuthSession.AuthListener listener) {
        BigNum result = authSession.derivePermanentToken();
        if (result != null) {
            // report the derived permanent token
            SessionAuthMessage authMessage = new SessionAuthMessage(6);
            listener.onMessage(authMessage);
        }
        return result;
    }

    public abstract BigNum getToken();

    public abstract void setToken(String keyBytes);

    public boolean isSoft() {
        return false;
    }
}
