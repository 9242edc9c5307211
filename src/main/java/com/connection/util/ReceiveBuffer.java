/*
 * Takes token data, either as an object or as raw bytes, tagged with a session token type, and
 * returns TokenData.
 */
package com.connection.util;

import com.connection.auth2.SessionTokenType;
import com.connection.auth2.TokenData;

public interface ReceiveBuffer {
    TokenData enqueue(TokenData tokenData, SessionTokenType sessionTokenType);

    TokenData enqueueBytes(byte[] data, SessionTokenType sessionTokenType);
}
