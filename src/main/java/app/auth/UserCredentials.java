/*
 * Holds a user's login identity for a session: user, password, paper, live and alias names are
 * kept as hex strings encoded with Control's secret bytes, and each getter decodes again. Token
 * data and a login flag sit alongside them. Static helpers classify logins (demo accounts,
 * alphanumeric names, paper sessions), build session keys and do the encoding for LoginCredentials
 * as well. Fixed instances stand for demo, empty and null credentials and are compared by
 * reference.
 */
package app.auth;

import app.control.Control;
import app.core.AppLog;
import app.core.FileDecoder;

import atws.shared.persistent.MiscUrlStorage;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.SessionSettings;
import com.connection.util.BaseUtils;
import com.connection.util.XorCodec;
import com.ib.auth.AuthToken;
import com.ib.util.Utils2;

import java.io.Serializable;

public class UserCredentials implements SessionSettings, Serializable {

    /**
     * Each constant is encoded when the class loads, so Control's secret bytes must be available
     * by then; EMPTY and NULL_CREDENTIALS are sentinels that isEmpty and isNullCredentials check
     * by reference.
     */
    public static final UserCredentials EDEMO = new UserCredentials("edemo", "demouser");
    public static final UserCredentials DEMO_TWS = new UserCredentials("demo_tws", "demo1234");
    public static final UserCredentials EMPTY = new UserCredentials("", "");
    public static final UserCredentials NULL_CREDENTIALS = new UserCredentials(null, null);
    /**
     * The list matchesDemoAccount searches by decoded name.
     */
    public static final UserCredentials[] DEMO_CREDENTIALS = {EDEMO, new UserCredentials("pdemo", "demouser"), new UserCredentials("fdemo", "demouser"), new UserCredentials("fxdemo", "demouser"), new UserCredentials("idemo", "demouser"), new UserCredentials("pmdemo", "demouser"), new UserCredentials("mcdemo", "demouser"), new UserCredentials("mdemo", "demouser"), new UserCredentials("cdemo", "demouser")};

    private String userName; // encrypted
    private String password;
    private boolean paper;
    /**
     * Null until set; isLoggedIn treats null like false.
     */
    private Boolean sessionFlag;
    private LoginCredentials demoCredentials; // encrypted inside
    private String paperUserName; // encrypted
    private String liveUserName;  // encrypted
    private String userNameFromAlias; // encrypted
    private AuthToken connectionInfo;

    /**
     * Never null after construction, because a null list passed in is replaced by an empty one.
     */
    private LoadedTokenDataList tokenData;

    UserCredentials(String login, String password) {
        this(login, password, null, false);
    }

    public UserCredentials(String login, String password, LoadedTokenDataList loadedTokenData, boolean paper) {
        this.userName = encrypt(login);
        // Substituting an empty list lets clearTokenData and the token checks run without a null
        // check on this field.
        this.tokenData = loadedTokenData == null ? new LoadedTokenDataList() : loadedTokenData;
        this.password = encrypt(password);
        this.paper = paper;
    }

    public static boolean isPaperSession(SessionSettings settings) {
        // Requires settings, a paper name that differs from the main user name, and an order
        // manager that is ready.
        return settings != null && settings.hasPaperUserName() && Control.getInstance().getOrderManager().isReady();
    }

    @Override
    public String getServerName() {
        return decrypt(userName);
    }

    @Override
    public LoadedTokenDataList getAuthenticator() { return tokenData; }

    public Boolean getSessionFlag() {
        return sessionFlag;
    }

    public boolean hasPermToken() {
        LoadedTokenDataList tokens = getAuthenticator();
        return tokens == null ? false : tokens.hasPerm();
    }

    public boolean hasTstToken() {
        LoadedTokenDataList tokens = getAuthenticator();
        return tokens == null ? false : tokens.hasTst();
    }

    public boolean hasSoftToken() {
        LoadedTokenDataList tokens = getAuthenticator();
        return tokens == null ? false : tokens.hasSoft();
    }

    @Override
    public boolean isPaper() {
        return paper;
    }

    @Override
    public boolean hasPaperUserName() {
        // A paper name equal to the main user name does not count; both are compared after
        // decoding.
        return !AppLog.isNullOrEmpty(paperUserName) && !AppLog.equalsNullSafe(decrypt(paperUserName), decrypt(userName));
    }

    @Override
    public boolean hasLiveUserName() {
        // Same rule as hasPaperUserName: a live name equal to the main user name does not count.
        return !AppLog.isNullOrEmpty(liveUserName) && !AppLog.equalsNullSafe(decrypt(liveUserName), decrypt(userName));
    }

    @Override
    public String getLiveUserName() { return decrypt(liveUserName); }

    public String getPaperUserName() {
        return decrypt(paperUserName);
    }

    public String getUserNameFromAlias() {return decrypt(userNameFromAlias);}

    public String getUserName() {
        // When an alias-derived name is set it takes precedence over the login name.
        return decrypt(AppLog.isNotEmpty(userNameFromAlias) ? userNameFromAlias : userName);
    }

    public String getDemoLogin() {
        return demoCredentials != null ? demoCredentials.getLogin() : null;
    }

    public String getDisplayLogin() {
        // The paper name is shown only under the same two conditions that isPaperSession checks.
        boolean useProd = !hasPaperUserName() || !Control.getInstance().getOrderManager().isReady();
        return useProd ? getUserName() : getPaperUserName();
    }

    public LoginCredentials getDemoCredentials() {
        return demoCredentials;
    }

    @Override
    public AuthToken getProfile() {
        return connectionInfo;
    }

    public boolean isDemoAccount() {
        return matchesDemoAccount(decrypt(userName));
    }

    public boolean isEmpty() {
        // A separate instance built from empty strings is not empty here.
        return this == EMPTY;
    }

    @Override
    public void clearSession() {
        // Overwrites the stored password with an encoded value built from Utils2.randomBytes, so
        // getPassword no longer returns the original.
        String poisonToken = String.valueOf(Utils2.randomBytes());
        this.password = encrypt(poisonToken);
    }

    public void setSessionFlag(Boolean sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    public void clearTokenData() {
        tokenData.clear();
    }

    @Override
    public void setLiveUserName(String liveUserName) {
        this.liveUserName = encrypt(liveUserName);
    }

    @Override
    public void setPaperUserName(String paperUserName) {
        this.paperUserName = encrypt(paperUserName);
    }

    public void setUserNameFromAlias(String alias) {
        this.userNameFromAlias = encrypt(alias);
    }

    public void setDemoCredentials(LoginCredentials demoCredentials) {
        this.demoCredentials = demoCredentials;
    }

    public void setConnectionInfo(AuthToken connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    /**
     * Password truncated to 8 characters unless legacy mode is on.
     */
    @Override
    public String getPassword() {
        final String s = decrypt(password);
        // Example: "abcdefghij" becomes "abcdefgh"; passwords of 8 or fewer characters, and any
        // password in legacy mode, come back unchanged.
        return !AuthConfig.isLegacyMode() && AppLog.isNotEmpty(s) && s.length() > 8 ? s.substring(0, 8) : s;
    }

    /***
     * Get full (long) password as entered.
     * @return - long pwd if any
     */
    public String getFullPassword() {
        return decrypt(password);
    }

    /***
     * return session token with prefix
     *
     * @return
     */
    @Override
    public String getSessionToken() {
        // The "S" prefix is added to the decoded login; a null login gives "Snull".
        return "S" + decrypt(userName);
    }

    @Override
    public LoadedTokenData getCredentials() {
        return BaseUtils.selectAccount(tokenData);
    }

    /**
     * Example: user "user1" and paper "1" give "Suser1/17/1"; a name failing isAlphanumericLogin,
     * such as "a-b", is written as "b64:" plus its Base64 form instead. The user must not be null,
     * since matches is called on it.
     */
    public static String buildSessionKey(String user, String paper) {
        StringBuilder sb = new StringBuilder();
        if (isNonAlphanumericLogin(user)) {
            sb.append(toBase64Token(user));
        } else {
            sb.append("S").append(user);
        }
        sb.append("/").append(17).append("/").append(paper);
        return sb.toString();
    }

    public static String toBase64Token(String token) {
        return "b64:" + FileDecoder.encodeBase64(token);
    }

    public static boolean isNonAlphanumericLogin(String user) {
        return !isAlphanumericLogin(user);
    }

    public static boolean isAlphanumericLogin(String user) {
        // One or more letters, digits, dots or underscores; "a.b_1" passes, while "a-b" and the
        // empty string fail.
        return user.matches("[a-zA-Z0-9._]+");
    }

    public static boolean isValidEmailFormat(String login) {
        // Accepts at most one '@' anywhere: "a@b" and "ab" pass, "a@b@c" fails, and an empty
        // string passes.
        return login.matches("^[^@]*@?[^@]*$");
    }

    public static boolean isPrintableAscii(char c) {
        // For chars below 127, toLowerCase never moves one below 32, so the check accepts 32
        // through 126.
        return Character.toLowerCase(c) >= 32 && c < 127;
    }

    public static boolean isDemoUser(UserCredentials c) {
        // True for the DEMO_TWS instance itself, for a demo login, or for a login equal to
        // DEMO_TWS's name while the email demo is off; a null argument reaches getServerName and
        // throws.
        return c == DEMO_TWS ? true : isDemoLogin(c) ? true : AppLog.equalsNullSafe(c.getServerName(), DEMO_TWS.getServerName()) && !MiscUrlStorage.isEmailDemo();
    }

    public static boolean isDemoLogin(UserCredentials c) {
        // Requires the DEMO_TWS login name plus a non-empty login in the attached demo
        // credentials.
        return !(c == null) && AppLog.equalsNullSafe(c.getServerName(), DEMO_TWS.getServerName()) && AppLog.isNotEmpty(c.getDemoLogin());
    }


    @Override
    public String toString() {
        // Names appear encoded unless verbose, the password is never included, and token data is
        // shown only as a count.
        boolean verbose = AuthConfig.isVerbose();

        return new StringBuilder("UserCredentials[m_login=").
                append(verbose ? decrypt(userName) : userName)
                .append(paper ? ";PAPER" : ";LIVE")
                .append(AppLog.isNotEmpty(paperUserName) ? ";m_paperUserName=" + (verbose ? decrypt(paperUserName) : paperUserName) : "")
                .append(AppLog.isNotEmpty(userNameFromAlias) ? ";m_userNameFromAlias=" + (verbose ? decrypt(userNameFromAlias) : userNameFromAlias) : "")
                .append(demoCredentials != null ? ";DEMO=" + demoCredentials : "")
                .append(tokenData != null ? ";loadedTokenData=" + tokenData.size() : "")
                .append("]").toString();
    }

    public static boolean isNullCredentials(UserCredentials c) {
        return c == null || c == UserCredentials.NULL_CREDENTIALS;
    }

    /**
     * Null passes through unchanged; otherwise the value is encoded with Control's secret bytes
     * and rendered as hex, and decrypt reverses this only under the same secret bytes.
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        final byte[] encoded = XorCodec.encodeKeyed(value, Control.getInstance().getSecretBytes());
        final String s = XorCodec.bytesToHex(encoded);
        return s;
    }

    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        final byte[] codeMe = XorCodec.hexToBytes(value);
        final String s = XorCodec.decodeKeyed(codeMe, Control.getInstance().getSecretBytes());
        return s;
    }

    /**
     * Exact, case-sensitive comparison against each demo login; a null name gives false.
     */
    private static boolean matchesDemoAccount(String name) {
        if (name != null) {
            for (UserCredentials demoCredential : DEMO_CREDENTIALS) {
                if (demoCredential.getServerName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    // SessionSettings

    @Override
    public String getUsername() {
        return getUserName();
    }

    @Override
    public void setUsername(String un) {
        this.userName = encrypt(un);
    }

    @Override
    public void setPassword(String pwd) {
        this.password = encrypt(pwd);
    }

    @Override
    public boolean isDemo() {
        return isDemoAccount();
    }

    @Override
    public boolean isLoggedIn() {
        // A null or false flag means not logged in.
        return Boolean.TRUE.equals(sessionFlag);
    }

    /** A login with a stored permanent or temporary token instead of a password. */
    @Override
    public boolean isSecureLogin() {
        return hasPermToken() || hasTstToken();
    }

    public String getLoginUserName() {
        return getUserName();
    }

    public String getAccountId() {
        return getUserName();
    }

    public boolean getPaperLogin() {
        return paper;
    }

    public boolean hasPaperFlag() {
        return paper;
    }

    public boolean hasPaperUser() {
        return hasPaperUserName();
    }

    public LoadedTokenDataList getTokens() {
        return tokenData;
    }

    public LoadedTokenDataList getTokenData() {
        return tokenData;
    }

    public boolean hasTokenData() {
        return !AppLog.isEmpty(tokenData);
    }

    public boolean hasTokenFlagE() {
        return hasSoftToken();
    }

    public static boolean isInvalid(UserCredentials c) {
        // Null, the NULL_CREDENTIALS sentinel and the EMPTY instance, checked by reference, are
        // invalid.
        return c == null || isNullCredentials(c) || c.isEmpty();
    }
}
