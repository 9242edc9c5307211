/*
 * Carries the type 0x305 exchange whose challenge is raw bytes. handle dispatches on the message
 * id. Id 2 wraps the challenge in a ByteAuthMechanism and hands it to the listener, id 4 reports
 * the result, and id 5 reports an error. When the mechanism's setToken is called, a new id 3
 * message carrying the response in its userName field is passed to the listener.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BigNum;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageBingo extends AuthenticationMessage
{
    private int msgId2 = 0;
    private byte[] challenge;
    private String userName;
    private String result;

    public AuthenticationMessageBingo()
    {
    }

    public AuthenticationMessageBingo(int aMsgId)
    {
        msgId2 = aMsgId;
    }
 
	@Override
	public int getMsgId() {
		return this.msgId2;
	}

    public byte[] getChallenge()
    {
        return challenge;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getResult()
    {
        return result;
    }

    public void setUserName(String aValue)
    {
        userName = aValue;
    }

    public void reset()
    {
        msgId2 = 0;
        checkUserName((String) null);
        challenge = null;
        userName = null;
        result = null;
    }

    public String toString()
    {
        return getHeader();
    }

    /**
     * Skips version, type and subtype, then reads the id and a leading user-name string that is
     * only checked. Next come the challenge as length-prefixed bytes, then the userName and result
     * strings, each padded to four bytes.
     */
    public void fromByteArray(byte[] aValue)
    {
        ByteArrayInputStream wIOStream = new ByteArrayInputStream(aValue);
        try
        {
            readInt(wIOStream);
            readInt(wIOStream);
            readInt(wIOStream);
            msgId2 = readInt(wIOStream);
            String userName = readString(wIOStream);
			checkUserName(userName);
            challenge = readBytes(wIOStream);
            this.userName = readString(wIOStream);
            result = readString(wIOStream);
        }
        catch( Exception e )
        {
            AppLog.logException(e);
        }
    }

    /**
     * Mirrors fromByteArray: version 1, type 0x305, subtype 1, the id, and a zero-length leading
     * string for null, followed by the challenge, userName and result.
     */
    public byte[] toByteArray()
    {
        ByteArrayOutputStream wIOStream = new ByteArrayOutputStream(2000);
        try
        {
            writeInt(wIOStream, 1);     // version
            writeInt(wIOStream, 0x305);
            writeInt(wIOStream, 1);
            writeInt(wIOStream, msgId2);
            writeString(wIOStream, (String) null);
            writeBytes(wIOStream, challenge);
            writeString(wIOStream, this.userName);
            writeString(wIOStream, result);
        }
        catch( Throwable wError )
        {
            AppLog.logError("AuthenticationMessageBingo.toByteArray: " + AppLog.describeThrowable(wError));
        }
        return wIOStream.toByteArray();
    }

	/**
	 * Answers the challenge later rather than here. The mechanism exposes the challenge bytes
	 * through getBytes, and a call to setToken with the response sends an id 3 reply to the
	 * listener. getToken delegates to runMechanism with the same session and listener.
	 */
	private void handleChallenge(final AuthSession session, final AuthSession.AuthListener listener) 
	{
		ByteAuthMechanism mech = new ByteAuthMechanism(session.getFeatures()) {
			@Override
			public void setToken(String userName) 
			{
				if( userName == null )
					userName = "";
				AuthenticationMessageBingo out = new AuthenticationMessageBingo(3);
		        out.setUserName(userName);
		        listener.onMessage(out);
			}

			@Override
			public byte[] getBytes() 
			{
				return AuthenticationMessageBingo.this.getChallenge();
			}
			
			@Override
			public BigNum getToken() 
			{
				return runMechanism(session, listener);
			}
			
		};
		
		listener.onByteMechanism(mech);		
	}

	@Override
	public void handle(AuthSession session, AuthSession.AuthListener listener) 
	{
		int id = getMsgId();
    	AuthenticationMessageBingo out =  null;
    	if (id == 2) {
    		AppLog.logMessage("Bingo: Received CHALLENGE: " + getChallenge().length, true);
			this.handleChallenge(session, listener);
    	}
    	else if (id == 4) {
    		String text = this.getResult();
    		AppLog.logMessage("Bingo: Received Result: " + text, true);
			// The checks run in order. PASSED only logs. Otherwise a non-empty userName is
			// forwarded as a server message, even with FAILED. Only FAILED with an empty or null
			// userName reports INCORRECT_SECURITY_CODE, and any other result does nothing.
			if( "PASSED".equals(text)) {
				if (isDebug())
					AppLog.logMessage("Passed token authentication.", true);
			}
			else if (this.getUserName() != null && this.getUserName().length() > 0)
				listener.onServerMessage(this.getUserName());
			else if ("FAILED".equals(text)) {
				AppLog.logWarning("Bingo: Failed token authentication.");
				listener.onAuthFailure(AuthSession.AuthFailure.INCORRECT_SECURITY_CODE);
			}
        }
        else if (id == 5) {
        	String errorCode = this.getResult();
        	if (isDebug())
        		AppLog.logMessage("Bingo: Received ERROR: " + errorCode, true);
			// Only EXPIRED is reported as a failure; other error codes are just logged.
			if ("EXPIRED".equals(errorCode)) {
				AppLog.logWarning("Bingo: Your secure code card has expired.");
				listener.onAuthFailure(AuthSession.AuthFailure.SECURE_CODE_CARD_HAS_EXPIRED);
			}
        }
        else 
			AppLog.logError("Received unknown msg id " + id);		
		// out is never assigned in this method, so the listener receives null on every path.
		listener.onMessage(out);
	}
	
	@Override
	public int getType() {
		return 0x305;
	}

}
