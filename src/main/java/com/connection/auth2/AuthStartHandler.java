/*
 * Reacts to the server's NS_AUTH_START configuration and parses that configuration from the
 * server's tokens. handleAuthStart first rejects soft modes that do not match what the mobile
 * parameters asked for. It then compares the kept token's type with the new soft mode, migrating,
 * downgrading or upgrading through subclass hooks. Otherwise it marks the run in progress and
 * continues. parseAuthConfig reads either a three-field format or a single packed number, chosen
 * by the message id. The token and key kept here are cleared together by resetKeys.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import com.connection.util.DelimitedTokenizer;
import com.connection.util.ServerResponse;
import com.ib.auth.AuthToken;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles the start of authentication and keeps the auth token and key.
 */
public abstract class AuthStartHandler {

    protected static boolean softAllowed;

    /**
     * Static, so it applies to every handler. When set, a soft tst type parsed in the three-field
     * format is replaced by the TST type code.
     */
    public static boolean hardAllowed;

    private SessionToken token;

    private BigNum key;

    /**
     * Set to true only on the path where handleAuthStart reaches continueAuth; the other paths
     * leave it unchanged.
     */
    private boolean inProgress = false;


    /**
     * @return the key
     */
    BigNum getKey() {
        return key;
    }
    /**
     * @return the token
     */
    SessionToken getToken() {
        return token;
    }


    /**
     * @param key the key to set
     */
    public BigNum setKey(BigNum key) {
        this.key = key;
        return key;
    }
    /**
     * @param token the token to set
     */
    public SessionToken setToken(SessionToken token) {
        this.token = token;
        return token;
    }


    /**
     * Creates and keeps a token for the given key.
     */
    public SessionToken createToken(BigNum key) {
        // Replaces any kept token, so getToken afterwards returns this new one.
        token = new SessionToken(key);
        return token;
    }


    protected boolean isInProgress() {
        return inProgress;
    }

    protected void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    /**
     * Handles the NS_AUTH_START configuration: switches between token types, rejects unexpected token types and
     * continues the authentication.
     *
     * @param msgId
     */
    protected void handleAuthStart(int msgId, AuthConfig authConfig, BigNum initToken, MobileAuthParams mobParam,
            boolean reset, boolean isDuplicated) {
        AppLog.logInfo(" NS_AUTH_START config: " + authConfig + ", initialToken=" + mobParam);
        // Version-two parameters need a permanent soft mode. Anything else fails with
        // READ_ONLY_LOGIN_FAILED, except on a reset, where it is only logged and the start is
        // dropped.
        if (mobParam.isVersionTwo() && !AuthType.isPermanent(authConfig.getSoftMode())) {
            if (!reset) {
                AppLog.logError("Soft token=" + authConfig.getSoftMode() + " received instead of requested " + mobParam);
                onFailure(AuthSession.AuthFailure.READ_ONLY_LOGIN_FAILED);
            } else {
                AppLog.logError("Soft token=" + authConfig.getSoftMode() + " received instead of requested " + mobParam
                        + " Jamming authentication to retry.");
            }
            return;
        }

        // The kept token's type decides which transition applies. With no kept token, only a
        // switch to a tst mode is tried.
        SessionToken oldToken = getToken();
        SessionTokenType oldType = null;

        if (oldToken != null) {
            oldType = oldToken.getType();
        }

        int newMode = authConfig.getSoftMode();
        if (oldType != null) {
            // Soft or permanent to tst restarts authentication, tst or soft to permanent
            // downgrades, and permanent to soft upgrades. Any other pair falls through to the
            // checks below.
            if ((oldType.isSoft() || oldType.isPermanentType()) && AuthType.isTst(newMode)) {
                AppLog.logMessage(String.format("NS_AUTH_START config: migrating from %s to %s", oldType,
                        SessionTokenType.TST_TOKEN), true);
                startAuth(msgId, authConfig, initToken);
                return;
            } else if ((oldType.isTst() || oldType.isSoft()) && AuthType.isPermanent(newMode)) {
                AppLog.logMessage(String.format("NS_AUTH_START config: downgrading from %s to %s", oldType,
                        SessionTokenType.PERM_TOKEN), true);
                downgrade(msgId, authConfig, initToken);
                return;
            } else if (oldType.isPermanentType() && AuthType.isSoft(newMode)) {
                AppLog.logMessage(String.format("NS_AUTH_START config: migrating from %s to %s", oldType,
                        SessionTokenType.SOFT_TOKEN), true);
                upgrade(msgId, authConfig, initToken);
                return;
            }

        } else {
            if (AuthType.isTst(newMode)) {
                // If tryMigrate returns false, the start continues through the normal checks
                // below.
                if (tryMigrate(msgId, authConfig, initToken)) {
                    AppLog.logMessage(String.format(
                            "NS_AUTH_START config: Started from scratch with %s and asked for Fingerprint input.",
                            SessionTokenType.TST_TOKEN), true);
                    return;
                }
            }
        }

        // Special-flag parameters need a tst soft mode. Failure and reset handling match the
        // version-two check above, but report TST_LOGIN_FAILED.
        if (mobParam.isSpecialFlag() && !AuthType.isTst(authConfig.getSoftMode())) {
            if (!reset) {
                AppLog.logError("Soft token=" + authConfig.getSoftMode() + " received instead of requested " + mobParam);
                onFailure(AuthSession.AuthFailure.TST_LOGIN_FAILED);
            } else {
                AppLog.logError("Soft token=" + authConfig.getSoftMode() + " received instead of requested " + mobParam
                        + " Jamming authentication to retry.");
            }
            return;
        }

        // This reports a failure and returns, so authentication does not continue below.
        if (isDuplicated && getToken() != null && authConfig.getPwdMode() != 0) {
            AppLog.logError("Interrupting session due to duplicate PWD auth requested !");
            onFailure(AuthSession.AuthFailure.DISCONNECTED_BY_CONCURRENT);
            return;
        }

        // Set before continueAuth runs, so the subclass already sees the run as in progress.
        inProgress = true;
        continueAuth(msgId, initToken, authConfig);
    }

    protected void fail(String message) {
        onError(message, null);
    }

    public void resetKeys() {
        AppLog.logMessage("Auth keys reset done", true);
        // With the token cleared, the next handleAuthStart sees no old type and only tries the tst
        // migration.
        token = null;
        key = null;
    }

    protected abstract void startAuth(int msgId, AuthConfig authConfig, BigNum initToken);

    protected abstract void continueAuth(int msgId, BigNum initToken, AuthConfig authConfig);

    protected abstract void onFailure(AuthSession.AuthFailure authFailure);

    protected abstract void onResult(ServerResponse res);

    protected abstract void onError(String text, Exception exp);

    protected abstract boolean tryMigrate(int msgId, AuthConfig authConfig, BigNum initToken);

    protected abstract void downgrade(int msgId, AuthConfig authConfig, BigNum initToken);

    protected abstract void upgrade(int msgId, AuthConfig authConfig, BigNum initToken);

    /**
     * Parses response parameters and build auth mode
     */
    public static AuthConfig parseAuthConfig(int msgId, DelimitedTokenizer tk, Map<String, String> fmtCfg) {
        // These defaults hold when no values are read. An old-format message with no tokens keeps
        // packed mode 1, which means password mode 1, soft mode 0 and feature token 0.
        int pwdType = 1;
        int tstType = 0;
        int authMode = 1;
        List<AuthToken> features = new ArrayList<>();
        boolean newProtocol = isNewProtocol(msgId);
        if (newProtocol) {
            // Empty fields are allowed while the three fields are read, so a blank feature field
            // still counts as a field. The caller's setting is put back afterwards.
            boolean allowEmpty = tk.getAllowEmpty();
            tk.setAllowEmpty(true);
            pwdType = AuthToken.parseNumber(tk.nextToken()); // single value
            String featureStr = tk.nextToken();
            // A blank feature field gives the single EMPTY feature; otherwise each comma-separated
            // item is parsed with the format config.
            if (featureStr.length() > 0) {
                DelimitedTokenizer featTk = new DelimitedTokenizer(featureStr, ",");
                while (featTk.hasMoreTokens()) {
                    features.add(AuthToken.parse(featTk.nextToken(), fmtCfg));
                }
            } else {
                features.add(AuthToken.EMPTY);
            }
            tstType = AuthToken.parseNumber(tk.nextToken()); // single value

            if (AuthType.isSoft(tstType) && hardAllowed) {
                tstType = (AuthType.TST_TYPE.getCode());
            }

            tk.setAllowEmpty(allowEmpty);
        } else if (tk.hasMoreTokens()) {
            // old protocol: the mode is split by the masks in AuthConfig
            authMode = Integer.parseInt(tk.nextToken());
        }
        // Ids of 10 or more get the three parsed values; lower ids split the packed mode.
        return (isNewProtocol(msgId)) ? new AuthConfig(msgId, pwdType, tstType, features)
                : new AuthConfig(msgId, authMode, fmtCfg);
    }

    protected static boolean isNewProtocol(int msgId) {
        return msgId >= 10;
    }

    /**
     * A start of authentication handed to the user interface.
     */
    public interface Request {
    }

    /**
     * Authentication configuration received from the server.
     */
    public static class AuthConfig {
        private final List<AuthToken> features = new ArrayList<AuthToken>();
        /**
         * Starts at the first feature; selectFeature only moves it to an index that exists in the
         * list.
         */
        private int selectedIndex = 0;
        private final int type;
        private final int pwdMode;
        private final int softMode;
        private List<String> extraFeatures;
        private String demoUserName;
        private String paperUserName;

        /**
         * These divisors pick out hex digits of the packed mode: digit 0 is the password mode,
         * digit 1 the soft mode and digit 2 the feature token.
         */
        private static final int AUTH_PWD_MASK = 1;
        private static final int AUTH_TST_MASK = 1 * 0x10;
        private static final int AUTH_FEATURE_MASK = 1 * 0x100;

        /**
         * The second argument is stored as the password mode and the third as the soft mode.
         */
        public AuthConfig(int type, int authMode, int mask, List<AuthToken> features) {
            this.type = type;
            this.pwdMode = authMode;
            this.softMode = mask;
            this.features.addAll(features);
        }

        public AuthConfig(int type, int authMode, Map<String, String> fmtCfg) {
            this.type = type;
            // For authMode 0x213 (531) the password mode is 3, the soft mode 1 and the feature
            // token 2.
            this.pwdMode = (authMode / AUTH_PWD_MASK) & 0xF;
            this.softMode = (authMode / AUTH_TST_MASK) & 0xF;
            int token = (authMode / AUTH_FEATURE_MASK) & 0xF;
            this.features.add(new AuthToken(token, 0, "", fmtCfg));
        }

        public int getType() {
            return type;
        }

        public int getPwdMode() {
            return pwdMode;
        }

        public int getSoftMode() {
            return softMode;
        }

        public String getDemoUserName() {
            return demoUserName;
        }

        public String getPaperUserName() {
            return paperUserName;
        }

        public List<AuthToken> getFeatureList() {
            return features;
        }

        public boolean isOtpWay() {
            return hasExtra("OTPWAY");
        }

        public boolean isElig4Sdsa() {
            return hasExtra("ELIG4SDSA");
        }

        public boolean isB2Fro() {
            return hasExtra("B2FRO");
        }

        private boolean hasExtra(String extraName) {
            // A null or empty extras list counts as having no extras.
            return !BaseUtils.isEmptyCollection(extraFeatures) && extraFeatures.contains(extraName);
        }

        void setExtraFeatures(List<String> extraFeatures) {
            this.extraFeatures = extraFeatures;
        }

        public void setDemoUserName(String demoUserName) {
            this.demoUserName = demoUserName;
        }

        public void setPaperUserName(String paperUserName) {
            this.paperUserName = paperUserName;
        }

        void selectFeature(AuthToken feature) {
            // Matching uses equals. An unknown feature is only logged and leaves the selection
            // unchanged.
            int index = features.indexOf(feature);
            if (index >= 0) {
                selectedIndex = index;
            } else {
                AppLog.logError(String.format("AuthConfig.AuthConfig: attempt set %s which out of range %s", feature,
                        features));
            }
        }

        public boolean hasPaperOrDemo() {
            return features.contains(AuthToken.TOKEN_A) || features.contains(AuthToken.TOKEN_I);
        }

        public AuthToken getSelectedFeature() {
            // Throws IndexOutOfBoundsException if the feature list is empty, which only the
            // four-argument constructor allows.
            return features.get(selectedIndex);
        }

        public int getSelectedType() {
            return getSelectedFeature().getToken();
        }


        @Override
        public String toString() {
            return "AuthConfig [pwd=" + pwdMode + ", soft=" + softMode + ", " + features + " , extraFeatures="
                    + extraFeatures + "]" + (BaseUtils.isNotEmpty((CharSequence) paperUserName) ? ", paperUserName=" + paperUserName : "")
                    + (BaseUtils.isNotEmpty((CharSequence) demoUserName) ? ", demoUserName=" + demoUserName : "");
        }
    }


}
