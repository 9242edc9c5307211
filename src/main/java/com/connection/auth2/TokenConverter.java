package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BigNum;

/**
 * Derives a permanent token from a token and a text: the SHA-1 digest of the token bytes
 * followed by the text bytes.
 */
public class TokenConverter {

    /**
     * @return the derived token, or null when the digest can't be computed
     */
    public static BigNum withSuffix(BigNum token, String suffix) {
        if (token == null) {
            return null;
        }
        try {
            Hasher hasher = Hasher.create();
            hasher.update(BigIntegers.stripLeadingZeros(token.toByteArray()));
            hasher.update((suffix == null ? "" : suffix).getBytes("US-ASCII"));
            return new BigNum(1, hasher.finish());
        } catch (Exception e) {
            AppLog.logThrowable("TokenConverter.withSuffix failed", e);
            return null;
        }
    }
}
