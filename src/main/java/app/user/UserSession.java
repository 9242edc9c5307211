/*
 * Holds one user's login session: credentials, login time shown as its id, server mode, farm and
 * the connected, compete and active flags. Sessions are mostly derived by copying: the copy
 * constructor and withTokens build a new object with the same fields, and withTokens then swaps in
 * new credentials carrying new token data. connect and disconnect toggle the connected state, and
 * toString builds a log line with user names passed through StringUtils.encryptString.
 */
package app.user;

import app.auth.UserCredentials;
import app.core.AppLog;
import app.core.StringUtils;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.ServerMode;

/**
 * Объект сессии пользователя.
 */
public class UserSession {
    private UserCredentials account;
    private long loginTime;
    private boolean compete;
    private ServerMode type;
    private String farm;
    private boolean connected = false;
    private boolean active;

    public UserSession(
            UserCredentials account, long loginTime, boolean compete, ServerMode type,
            boolean connected, boolean active) {
        this.account = account;
        this.loginTime = loginTime;
        this.compete = compete;
        this.type = type;
        this.connected = connected;
        this.active = active;
    }

    /**
     * A session of the given farm, logged in now.
     */
    public UserSession(UserCredentials account, String farm, boolean compete, ServerMode type,
                       boolean connected, boolean active) {
        // Login time is taken from the clock at creation; farm is set after the chained
        // constructor, which leaves it null.
        this(account, System.currentTimeMillis(), compete, type, connected, active);
        this.farm = farm;
    }

    /**
     * Field-by-field copy; the credentials object is shared with the source, not copied.
     */
    public UserSession(UserSession src) {
        this.account = src.account;
        this.loginTime = src.loginTime;
        this.compete = src.compete;
        this.type = src.type;
        this.farm = src.farm;
        this.connected = src.connected;
        this.active = src.active;
    }

    public UserCredentials getAccount() {
        return account;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public boolean isCompete() {
        return compete;
    }

    public boolean isConnected() {
        return connected;
    }

    public ServerMode getType() {
        return type;
    }

    public String getFarm() {
        return farm;
    }

    public boolean isActive() {
        return active;
    }

    public void setFarm(String farm) {
        this.farm = farm;
    }

    public void setCompete(boolean competeWithOtherJob) {
        this.compete = competeWithOtherJob;
    }

    /**
     * создает сессию с текущим временем входа
     */
    public UserSession(UserCredentials userCredentials, boolean compete, ServerMode type,
                       boolean connected, boolean active) {
        // Like the farm constructor but leaves farm null.
        this(userCredentials, System.currentTimeMillis(), compete, type, connected, active);
    }

    /**
     * Создает копию текущей сессии но с заменой токенов.
     */

    public UserSession withTokens(LoadedTokenDataList newTokenData) {
        // The copy keeps login time, farm and all flags; only the credentials are rebuilt with the
        // same user name and paper flag, a null second argument and the new token data.
        UserSession newsession = new UserSession(this);
        newsession.account = new UserCredentials(account.getUserName(), null, newTokenData,
                account.isPaper());
        AppLog.logWithFlag("localSwitchToTokens:" + newsession, true);
        return newsession;
    }

    public void connect() {
        this.connected = true;
        this.compete = false; // только вышли в онлайн и уже конкурируем, это бред
    }

    public void disconnect() {
        // Only clears connected; the compete flag is left as it is.
        this.connected = false;
    }

    public void refreshLoginTime() {
        loginTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // The farm prefix appears only when the farm is non-blank, e.g. farm=X; followed by the
        // user part.
        CharSequence farmPart = AppLog.isNotBlank(farm) ? "farm=" + farm + ";" : "";
        return farmPart + "user[" +
                "trading mode=" + (account.isPaper() ? "PAPER;" : "LIVE;") +
                StringUtils.encryptString(account.getUserName()) +
                (account.hasPaperUser() ? " paperUser=" + StringUtils.encryptString(account.getUserName()) + "(simulated trading)" : "") +
                (AppLog.isNotBlank(account.getUserNameFromAlias()) ? " user name from alias=" + StringUtils.encryptString(account.getUserNameFromAlias()) : "") +
                " id=" + loginTime + " type=" + type + " token=" + account.getTokenData() +
                (connected ? " connected" : "") +
                (compete ? " compete" : "")
                + "]";
    }

    /**
     * Returns the same object as getAccount.
     */
    public UserCredentials getCredentials() {
        return account;
    }

    public boolean getHost() {
        return compete;
    }

    public ServerMode getPort() {
        return type;
    }

    public boolean getConnectionType() {
        return connected;
    }

    public boolean getLoginMode() {
        return active;
    }

    /**
     * Same flag as isActive and getLoginMode.
     */
    public boolean isSeamless() {
        return active;
    }
}
