/*
 * Carries a session-authentication message (type 771) whose message id decides how the server's
 * result string is applied. fromByteArray fills the mode, user name and result from the wire.
 * handle then updates the AuthSession's password and soft-auth requirements and notifies the
 * listener. toByteArray writes the same layout back, passing null for the user name.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class SessionAuthMessage extends AuthenticationMessage {
    /**
     * Server verdict string; handle treats only an exact "PASSED" as success, so null or any other
     * value counts as not passed.
     */
    private String result;
    private int mode = 0;

    public SessionAuthMessage() {
    }

    public SessionAuthMessage(int i) {
        this.mode = i;
    }

    @Override
    public int getType() {
        return 771;
    }

    @Override
    public int getMsgId() {
        return this.mode;
    }

    public String getResult() {
        return this.result;
    }

    @Override
    public void reset() {
        this.mode = 0;
        checkUserName(null);
        this.result = null;
    }

    @Override
    public String toString() {
        return getHeader();
    }

    @Override
    public void fromByteArray(byte[] bArr) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            // Skips three leading header ints, which toByteArray writes as 1, 771 and 1; the read
            // order must match toByteArray field for field.
            readInt(byteArrayInputStream);
            readInt(byteArrayInputStream);
            readInt(byteArrayInputStream);
            this.mode = readInt(byteArrayInputStream);
            checkUserName(readString(byteArrayInputStream));
            this.result = readString(byteArrayInputStream);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2000);
        try {
            writeInt(byteArrayOutputStream, 1);
            writeInt(byteArrayOutputStream, 771);
            writeInt(byteArrayOutputStream, 1);
            writeInt(byteArrayOutputStream, this.mode);
            writeString((OutputStream) byteArrayOutputStream, (String) null);
            writeString(byteArrayOutputStream, this.result);
        } catch (Throwable th) {
            AppLog.logError("AuthenticationMessageSession.toByteArray: " + AppLog.describeThrowable(th));
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public void handle(AuthSession authSession, AuthSession.AuthListener authListener) {
        // Id 3 records whether the result passed as the soft-auth requirement. Id 5 acts only on
        // "PASSED" and then also reports completion through onFinished.
        int msgId = getMsgId();
        if (msgId == 3) {
            authSession.setPasswordRequired(true);
            boolean authenticated = "PASSED".equals(getResult());
            if (isDebug()) {
                AppLog.logMessage("Received Finish. Finished authentication. authenticated=" + authenticated, true);
            }
            authSession.setSoftAuthRequired(authenticated);
        } else if (msgId == 5) {
            authSession.setPasswordRequired(true);
            if ("PASSED".equals(getResult())) {
                AppLog.logInfo("Received Finish by IB Key(sDSA)-via-SMS. Finished authentication.");
                authSession.setSoftAuthRequired(true);
                authListener.onFinished();
            }
        } else {
            AppLog.logError("Received unknown msg id " + msgId);
        }
        // Runs for every id, unknown ones included, so the listener always learns there is no
        // reply to send.
        authListener.onMessage(null);
    }
}
