/*
 * Gives access to session settings and takes the loaded token list.
 */
package com.connection.auth2;

import com.connection.connect.SessionSettings;

public interface TokenProvider {
void setTokens(LoadedTokenDataList tokens);

SessionSettings getConnection();
}
