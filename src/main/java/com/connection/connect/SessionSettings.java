package com.connection.connect;

import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.ib.auth.AuthToken;

/**
 * Session state and persisted settings.
 */

public interface SessionSettings {

    /**
     * Credentials are exposed as plain strings.
     */
    String getUsername();

    void setUsername(String un);

    String getPassword();

    void setPassword(String pwd);

    /**
     * clears session data
     **/
    void clearSession();

    /**
     * yields display name for the chosen backend server
     **/
    String getServerName();

    /**
     * Loaded token data for the current session.
     */
    LoadedTokenDataList getAuthenticator();

    /**
     * Returns session token
     **/
    String getSessionToken();

    boolean isDemo();

    boolean isLoggedIn();

    /**
     * Profile returned as an AuthToken.
     */
    AuthToken getProfile();

    boolean isSecureLogin();

    /**
     * Credentials for the current login.
     */
    LoadedTokenData getCredentials();

    boolean isPaper();

    boolean hasPaperUserName();

    boolean hasLiveUserName();

    String getLiveUserName();

    void setLiveUserName(String name);

    void setPaperUserName(String name);
}
