/*
 * Builds and parses software-token messages (type 774) for entering a security code and for asking
 * for that code by SMS or voice. startAuth picks the first step from the session's subtype and
 * card type. It either returns an SMS request or hands the listener a challenge through
 * sendChallenge, whose callbacks create the outgoing messages. fromByteArray parses incoming
 * messages, and their first int decides which optional fields are present. handle then reports the
 * result or re-issues the challenge with the server's SMS details. computeVersion and toByteArray
 * must agree, so that the written version announces the optional fields that follow.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class SwtkAuthMessage extends AuthenticationMessage {
    /**
     * Delivery bit values: 1 asks for the code by SMS and 2 by voice. SwtkInfo tests them as bit
     * masks, and isFinished compares them with the flags recorded on the session.
     */
    private static int FLAG_SMS = 1;
    private static int FLAG_VOICE = 2;
    private String securityCode;
    private String status;
    private String smsToken;
    private int smsFlags;
    /**
     * Set only by the token-submitting callback, from the session's read-only state; it raises the
     * written version to 18 even when no flags are sent.
     */
    private boolean smsRequired;
    private int mode = 0;
    /**
     * Integer.MAX_VALUE marks the flags as unset: toByteArray then omits them, and computeVersion
     * does not count them toward version 18.
     */
    private int flags = Integer.MAX_VALUE;
    /**
     * Optional wire field; while it is null it is not written and the version stays at 1.
     */
    private String tag;

    public SwtkAuthMessage() {
    }

    public SwtkAuthMessage(int i, AuthSession session) {
        this.mode = i;
        int subType = session.getSubType();
        // Cards of type 36 and up carry a tag: subType 0 gives an empty but non-null tag, and any
        // other subType gives its decimal text, e.g. subType 2 gives "2". Lower card types leave
        // the tag null.
        this.tag = session.getCardType() >= 36 ? subType == 0 ? "" : String.valueOf(subType) : null;
    }

    @Override
    public int getType() {
        return 774;
    }

    public String getSecurityCode() {
        return this.securityCode;
    }

    public String getStatus() {
        return this.status;
    }

    @Override
    public int getMsgId() {
        return this.mode;
    }

    public void setSecurityCode(String str) {
        this.securityCode = str;
    }

    /**
     * Mode-4 request that asks for SMS delivery only, with flags set to 1.
     */
    private static SwtkAuthMessage createSmsRequest(int i, AuthSession session) {
        SwtkAuthMessage swtkAuthMessage = new SwtkAuthMessage(i, session);
        swtkAuthMessage.flags = FLAG_SMS;
        return swtkAuthMessage;
    }

    @Override
    public void reset() {
        this.mode = 0;
        checkUserName(null);
        this.securityCode = null;
        this.status = null;
    }

    @Override
    public String toString() {
        return getHeader();
    }

    @Override
    public void fromByteArray(byte[] bArr) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            // The first int is the sender's version and decides which optional fields follow,
            // mirroring computeVersion. From 16 a tag is present. From 18, id 5 adds the SMS token
            // and its flags and id 4 adds delivery flags.
            int readInt = readInt(byteArrayInputStream);
            readInt(byteArrayInputStream);
            readInt(byteArrayInputStream);
            this.mode = readInt(byteArrayInputStream);
            checkUserName(readString(byteArrayInputStream));
            this.securityCode = readString(byteArrayInputStream);
            if (readInt >= 16) {
                this.tag = readString(byteArrayInputStream);
            }
            if (readInt >= 18) {
                if (getMsgId() == 5) {
                    this.smsToken = readString(byteArrayInputStream);
                    this.smsFlags = readInt(byteArrayInputStream);
                } else if (getMsgId() == 4) {
                    this.flags = readInt(byteArrayInputStream);
                }
            }
            // Status always comes last, after whatever optional fields the version admitted.
            this.status = readString(byteArrayInputStream);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2000);
        try {
            // Fields go out in the order fromByteArray reads them, so the version computed here
            // must match the optional fields written below.
            writeInt(byteArrayOutputStream, computeVersion());
            writeInt(byteArrayOutputStream, 774);
            writeInt(byteArrayOutputStream, 1);
            writeInt(byteArrayOutputStream, this.mode);
            writeString((OutputStream) byteArrayOutputStream, (String) null);
            writeString(byteArrayOutputStream, this.securityCode);
            if (this.tag != null) {
                writeString(byteArrayOutputStream, this.tag);
            }
            // Flags are written only on mode-4 requests that set them, so a version-18 message of
            // another mode carries no extra int.
            if (this.flags != Integer.MAX_VALUE && this.mode == 4) {
                writeInt(byteArrayOutputStream, this.flags);
            }
            writeString(byteArrayOutputStream, this.status);
        } catch (Throwable th) {
            AppLog.logError("AuthenticationMessageSWCR.AuthenticationMessageSWTK: " + AppLog.describeThrowable(th));
        }
        return byteArrayOutputStream.toByteArray();
    }

    // The version grows with the optional fields that toByteArray writes.
    private int computeVersion() {
        // Without a tag no optional field is written, so the version is 1.
        if (this.tag == null) {
            return 1;
        }
        // Math.max(1, 16) is 16, the version that announces a tag.
        int max = Math.max(1, 16);
        // Rises to 18 when flags are set or smsRequired is true. E.g. a tagged mode-4 SMS request
        // with flags 1 gives 18, and a tagged code submission from a session that is not read-only
        // gives 16.
        return (this.flags == Integer.MAX_VALUE && !this.smsRequired) ? max : Math.max(max, 18);
    }

    @Override
    public void handle(AuthSession authSession, AuthSession.AuthListener listener) {
        int msgId = getMsgId();
        // In a result, a non-empty securityCode is shown to the user as a server message and takes
        // precedence over a FAILED status; PASSED is only logged.
        if (msgId == 2) {
            if (isDebug()) {
                AppLog.logMessage("Received Result", true);
            }
            String status2 = getStatus();
            if ("PASSED".equals(status2)) {
                if (isDebug()) {
                    AppLog.logMessage("Passed token authentication.", true);
                }
            } else if (getSecurityCode() != null && getSecurityCode().length() > 0) {
                listener.onServerMessage(getSecurityCode());
            } else if ("FAILED".equals(status2)) {
                if (isDebug()) {
                    AppLog.logMessage("Failed token authentication.", true);
                }
                listener.onAuthFailure(AuthSession.AuthFailure.INCORRECT_SECURITY_CODE);
            }
        } else if (msgId == 5) {
            // Server answer to an SMS request: its token and delivery flags become a new challenge
            // shown through sendChallenge.
            SwtkInfo swtkInfo = new SwtkInfo(authSession.getSubType(), this.smsToken, this.smsFlags);
            if (isDebug()) {
                AppLog.logMessage("Received Result_Sms:" + swtkInfo, true);
            }
            sendChallenge(listener, authSession, swtkInfo);
        } else {
            AppLog.logError("Received unknown msg id " + msgId);
        }
        // Called for every id, so the listener always learns there is no reply message.
        listener.onMessage(null);
    }

    /**
     * Non-OTP tokens, and any token on cards below type 36, are challenged at once, and null is
     * returned because nothing needs sending. OTP tokens on newer cards instead return a mode-4
     * request for the caller to send. Read-only sessions make that request ask for SMS and record
     * flag 1 on the session.
     */
    static AuthenticationMessage startAuth(AuthSession.AuthListener authListener, AuthSession authSession) {
        AuthenticationMessage authenticationMessage;
        int subType = authSession.getSubType();
        if (!TokenType.isOtpCode(subType) || authSession.getCardType() < 36) {
            SwtkInfo swtkInfo = new SwtkInfo(subType);
            sendChallenge(authListener, authSession, swtkInfo);
            if (isDebug()) {
                AppLog.logMessage("Started " + swtkInfo, true);
            }
            authenticationMessage = null;
        } else {
            String.valueOf(subType);
            if (isDebug()) {
                AppLog.logMessage("Requesting Sms", true);
            }
            if (!authSession.isReadOnly()) {
                authenticationMessage = new SwtkAuthMessage(4, authSession);
            } else {
                SwtkAuthMessage createSmsRequest = createSmsRequest(4, authSession);
                authSession.setFlags(createSmsRequest.flags);
                authenticationMessage = createSmsRequest;
            }
        }
        return authenticationMessage;
    }

    /**
     * Hands the listener an AuthStateHandler whose callbacks turn user actions into outgoing
     * messages through onMessage. setToken submits the entered code as mode 1, begin asks for SMS,
     * end asks for voice, and getToken runs the session mechanism.
     */
    private static void sendChallenge(final AuthSession.AuthListener authListener, final AuthSession authSession, final SwtkInfo swtkInfo) {
        authListener.onMechanismInfo(new AuthStateHandler(authSession.getFeatures(), swtkInfo) {

            @Override
            public void setToken(String str) {
                if (isDebug()) {
                    AppLog.logMessage("securityCode:" + (str == null ? "null" : "***"), true);
                }
                // A missing code is sent as an empty string rather than null.
                if (str == null) {
                    str = "";
                }
                SwtkAuthMessage swtkAuthMessage = new SwtkAuthMessage(1, authSession);
                // Read-only sessions mark the message so computeVersion writes version 18.
                swtkAuthMessage.smsRequired = authSession.isReadOnly();
                swtkAuthMessage.setSecurityCode(str);
                authListener.onMessage(swtkAuthMessage);
            }

            @Override
            public BigNum getToken() {
                return runMechanism(authSession, authListener);
            }

            @Override
            public void begin() {
                SwtkAuthMessage swtkAuthMessage = SwtkAuthMessage.createSmsRequest(4, authSession);
                // The requested flags are recorded on the session so that isFinished can compare
                // them with the channels the token offers.
                authSession.setFlags(swtkAuthMessage.flags);
                authListener.onMessage(swtkAuthMessage);
            }

            @Override
            public void end() {
                SwtkAuthMessage swtkAuthMessage = new SwtkAuthMessage(4, authSession);
                swtkAuthMessage.flags = SwtkAuthMessage.FLAG_VOICE;
                // Session and message both get the voice bit 2, replacing any SMS bit recorded by
                // begin.
                authSession.setFlags(SwtkAuthMessage.FLAG_VOICE);
                authListener.onMessage(swtkAuthMessage);
            }

            @Override
            public boolean isFinished() {
                // Finished once none of the requested bits is among the token's flags. E.g.
                // session flags 1 against token flags 3 gives 1, so not finished, while against
                // token flags 2 it gives 0.
                return (authSession.getFlags() & swtkInfo.flags) == 0;
            }
        }, swtkInfo);
    }

    /**
     * Token kinds keyed by the subtype code carried in the session; only code 2 counts as OTP.
     */
    private enum TokenType {
        ALPINE_DEVICE(0, "Alpine Device"),
        DIGITAL_SECURITY_CARD(1, "Digital Security Card"),
        OTP(2, "OTP");

        private final int code;
        private final String label;

        private TokenType(int i, String str) {
            this.code = i;
            this.label = str;
        }

        int getCode() {
            return this.code;
        }

        static boolean isOtpCode(int i) {
            return i == OTP.getCode();
        }

        /**
         * Returns null for an unknown code; SwtkInfo then reports not OTP, and toString prints "?"
         * and "unknown".
         */
        static TokenType fromCode(int i) {
            for (TokenType tokenType : values()) {
                if (tokenType.code == i) {
                    return tokenType;
                }
            }
            return null;
        }
    }

    /**
     * Immutable description of a challenge: the token kind taken from the session subtype, an
     * optional SMS token, and delivery flags, with Integer.MAX_VALUE meaning none were supplied.
     */
    public static class SwtkInfo {
        private final int flags;
        private final String token;
        private final TokenType type;

        public boolean isOtp() {
            return BaseUtils.areObjectsEqual(this.type, TokenType.OTP);
        }

        public boolean canSendSms() {
            // SMS can be offered only for an OTP token with a non-blank token string and real
            // flags.
            return isOtp() && BaseUtils.isNotBlank((CharSequence) this.token) && this.flags != Integer.MAX_VALUE;
        }

        public String getToken() {
            return this.token;
        }

        public boolean hasSmsFlag() {
            // Integer.MAX_VALUE has every low bit set, so this check and hasVoiceFlag are also
            // true when no flags were supplied.
            return (SwtkAuthMessage.FLAG_SMS & this.flags) == SwtkAuthMessage.FLAG_SMS;
        }

        public boolean hasVoiceFlag() {
            return (SwtkAuthMessage.FLAG_VOICE & this.flags) == SwtkAuthMessage.FLAG_VOICE;
        }

        /**
         * OTP with delivery flags supplied: the code can be asked for again, also by voice
         * (challenge type 8).
         */
        public boolean isIbKey() {
            return isOtp() && this.flags != Integer.MAX_VALUE;
        }

        /**
         * OTP without delivery flags: the code is only typed in (challenge type 7).
         */
        public boolean isAutoIbKey() {
            return isOtp() && this.flags == Integer.MAX_VALUE;
        }

        public SwtkInfo(int i) {
            this(i, null, Integer.MAX_VALUE);
        }

        public SwtkInfo(int i, String str, int i2) {
            this.type = TokenType.fromCode(i);
            this.token = str;
            this.flags = i2;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("SWTK");
            // Example: SwtkInfo(2, "t", 3) prints "SWTK(4.2):OTP+SMS+VOICE"; the leading 4 is
            // fixed, and the number after the dot is the token code.
            sb.append(String.format("(%s.%s)", Integer.valueOf(4), this.type != null ? Integer.valueOf(this.type.getCode()) : "?"));
            sb.append(":");
            TokenType tokenType = this.type;
            sb.append(tokenType != null ? tokenType.label : "unknown");
            if (isOtp()) {
                if (hasSmsFlag()) {
                    sb.append("+SMS");
                }
                if (hasVoiceFlag()) {
                    sb.append("+VOICE");
                }
            }
            return sb.toString();
        }
    }
}
