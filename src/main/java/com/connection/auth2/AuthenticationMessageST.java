/*
 * Implements the type 0x304 token challenge. An id 2 challenge in hex is hashed together with the
 * session token, and the digest is sent in hex in the userName field of an id 3 message. An id 4
 * result either confirms the token, or clears it and reports "wrongSoftToken" to the listener.
 * Unlike the other messages, a non-empty leading user name is only logged at info level when debug
 * is enabled.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public class AuthenticationMessageST extends AuthenticationMessage
{
    private int msgId5 = 0;
    private String challenge;
    private String userName;
    private String result;

	/** When set, the next challenge is answered with the default key
	 * instead of the session token.
	 */
	private static boolean needsNewKey = false;

	public AuthenticationMessageST()
    {
    }

	/** Creates a ST message with a given message id.
	 */
    public AuthenticationMessageST(int aMsgId)
    {
    	this.msgId5 = aMsgId;
    }

    public String getChallenge()
    {
        return this.challenge;
    }

    public String getResult()
    {
        return this.result;
    }

	@Override
	public int getMsgId() {
		return this.msgId5;
	}

	/**
	 * Id 3 is the reply that handle builds for a challenge.
	 */
	public boolean isResponseMessage() {
		return msgId5 == 3;
	}

    public void setUserName( String aValue )
    {
        this.userName = aValue;
    }

    public void reset()
    {
        this.msgId5 = 0;
        this.challenge = null;
        this.userName = null;
        this.result = null;
    }

    public String toString()
    {
        return getHeader();
    }

    /**
     * After the header, reads the id and the leading user name, then the challenge, userName and
     * result as padded strings.
     */
    public void fromByteArray( byte[] aValue )
    {
        ByteArrayInputStream wIOStream = new ByteArrayInputStream(aValue);
        try
        {
            readInt(wIOStream);
            readInt(wIOStream);
            readInt(wIOStream);
            this.msgId5 = readInt(wIOStream);
            String userName = readString(wIOStream);
			// Logs only when the user name is not blank.
			if( BaseUtils.isNotBlank(userName) )
				if (AuthConfig.isDebugEnabled())
					AppLog.logInfo("AuthenticationMessageST: read from stream user name " + userName);
			this.challenge = readString(wIOStream);
            this.userName = readString(wIOStream);
            this.result = readString(wIOStream);
        }
        catch( Exception wError )
        {
            AppLog.logException(wError);
        }
    }

    public byte[] toByteArray()
    {
        ByteArrayOutputStream wIOStream = new ByteArrayOutputStream(2000);
        try {
            writeInt(wIOStream, 1);     // version
            writeInt(wIOStream, 0x0304);
            writeInt(wIOStream, 1);
            writeInt(wIOStream, this.msgId5);
            // An empty string encodes the same as the null written by the other message types: a
            // zero length and no data.
            writeString(wIOStream, "");
            writeString(wIOStream, this.challenge);
            writeString(wIOStream, this.userName);
            writeString(wIOStream, this.result);
        }
        catch (Throwable anError) {
            AppLog.logError("AuthenticationMessageST.toByteArray: " + AppLog.describeThrowable(anError));
        }
        return wIOStream.toByteArray();
    }

	@Override
	public void handle(AuthSession session, AuthSession.AuthListener listener) throws DigestException, NoSuchAlgorithmException 
	{
		int id = getMsgId();
		AuthenticationMessageST out = null;
		if( id == 2 ) {
			if( AuthenticationMessage.isDebug() )
			    AppLog.logMessage("Received ST CHALLENGE: " + getChallenge(), true);
			// The digest covers the challenge bytes, then the token bytes, each with leading zero
			// bytes stripped, so the order of the two updates is part of the answer.
			Hasher hasher = Hasher.create();
			BigNum challenge = new BigNum(getChallenge(), 16);
			hasher.update(BigIntegers.stripLeadingZeros(challenge.toByteArray()));
			SessionToken token = session.getToken();
			if (needsNewKey) {
				token = new SessionToken(BigNum.DEFAULT_VALUE);
				needsNewKey = false;
			}
			hasher.update(BigIntegers.stripLeadingZeros(token.getSessionToken().toByteArray()));
			byte[] arr = hasher.finish();
			BigNum response = new BigNum(1, arr);
			out = new AuthenticationMessageST(3);
			out.setUserName(response.toStringRadix(16));
		}
		else if( id == 4 ) {
			// Any result other than PASSED, including a missing one, reports "wrongSoftToken" and
			// clears the session token.
			String text = getResult();
			boolean passed = "PASSED".equals(text);
			if (passed) {
				if (AuthenticationMessage.isDebug())
					AppLog.logMessage("Passed token authentication.", true);
			}
			else {
				listener.onServerMessage("wrongSoftToken");
				session.setToken(null);
			}
		}
		else 
			AppLog.logError("Received unknown msg id " + id);		
		// out is set only for a challenge; results and unknown ids pass null to the listener.
		listener.onMessage(out);
	}
	
	@Override
	public int getType() {
		return 0x0304;
	}
}
