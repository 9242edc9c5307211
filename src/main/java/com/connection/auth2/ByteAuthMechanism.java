/*
 * A mechanism that gives its answer as a byte array; the listener interface has onByteMechanism
 * typed for it.
 */
package com.connection.auth2;

import com.ib.auth.AuthToken;
import java.util.List;

public abstract class ByteAuthMechanism extends AuthMechanism {

    ByteAuthMechanism(List<AuthToken> features) {
        super(features);
    }

    public abstract byte[] getBytes();
}
