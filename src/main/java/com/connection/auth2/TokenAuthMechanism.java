/*
 * A mechanism that gives its answer as a text value along with a sub type and a numeric code; the
 * listener has onTokenMechanism for it.
 */
package com.connection.auth2;

import com.ib.auth.AuthToken;
import java.util.List;

public abstract class TokenAuthMechanism extends AuthMechanism {


    TokenAuthMechanism(List<AuthToken> features) {
        super(features);
    }

    public abstract String getValue();

    public abstract String getSubType();

    public abstract int getCode();
}
