/*
 * A mechanism that always reports itself as soft and takes a chosen feature through handleFeature.
 */
package com.connection.auth2;

import com.ib.auth.AuthToken;
import java.util.List;

public abstract class FlaggedAuthMechanism extends AuthMechanism {


    FlaggedAuthMechanism(List<AuthToken> features) {
        super(features);
    }

    public abstract void handleFeature(AuthToken authToken);

    @Override
    public boolean isSoft() {
        return true;
    }
}
