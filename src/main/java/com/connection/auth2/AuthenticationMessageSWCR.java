/*
 * Implements the type 0x307 exchange, whose challenge is answered through a TokenAuthMechanism.
 * fromByteArray reads optional trailing fields according to the message version. toByteArray picks
 * its own version through getProtocolVersion and adds an extra-data string only for id 1. handle
 * passes an id 2 challenge with its verifier and the session mode to the listener, reports an id 4
 * result, and treats any other id as an internal error. The mechanism's setToken sends the id 3
 * reply.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BigNum;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageSWCR extends AuthenticationMessage
{
    private int msgId6 = 0;
    private String challenge;
    private String userName;
    private String result;
	private String verifier;
	private boolean dsaViaSms;
	/**
	 * Set only by the constructor and written only for id 1 messages at version 8. fromByteArray
	 * never reads it and reset leaves it unchanged.
	 */
	private String extraData = null;

    public AuthenticationMessageSWCR()
    {
    }

    public AuthenticationMessageSWCR(int aMsgId, String aExtraData)
    {
    	msgId6 = aMsgId;
    	extraData  = aExtraData;
    }
 
	@Override
	public int getMsgId() {
		return this.msgId6;
	}

    public String getChallenge()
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
        msgId6 = 0;
        checkUserName((String) null);
        challenge = null;
        userName = null;
        result = null;
        verifier = null;
        dsaViaSms = false;
    }

    public String toString()
    {
        return getHeader();
    }

    public void fromByteArray(byte[] aValue)
    {
        ByteArrayInputStream wIOStream = new ByteArrayInputStream(aValue);
        try
        {
        	// Version
            int wMsgVersion = readInt(wIOStream);

            readInt(wIOStream);
        	
            readInt(wIOStream);

            msgId6 = readInt(wIOStream);
            String userName = readString(wIOStream);
			checkUserName(userName);
            challenge = readString(wIOStream);
            this.userName = readString(wIOStream);
            result = readString(wIOStream);
            // Parse additional data from message id 2
			if( wMsgVersion >= 5 && msgId6 == 2 ) {
				// Reached for id 2 at version 5 or above, and versions 6 and up also carry a
				// 4-byte flag where non-zero means true. So version 5 adds one string, version 6 a
				// string and an int, and version 4 or below neither.
				verifier = readString(wIOStream);
				AppLog.logInfo("verifier=" + verifier);
				if( wMsgVersion >= 6 ) {
					dsaViaSms = readInt(wIOStream) != 0;
					AppLog.logInfo("dsaViaSms=" + dsaViaSms);
				}
            }
        }
        catch( Exception e )
        {
            AppLog.logException(e);
            // A failed decode sets the id to 0, so handle falls into its unknown-id branch and
            // reports INTERNAL_ERROR.
            msgId6 = 0;
        }
    }

    public byte[] toByteArray()
    {
        ByteArrayOutputStream wIOStream = new ByteArrayOutputStream(2000);
        try
        {
        	// Version
        	int anMsgVersion = getProtocolVersion();
            writeInt(wIOStream, anMsgVersion);

            // Type
            writeInt(wIOStream, 0x0307);
            
            // SubType
            writeInt(wIOStream, 1);

            // MsgId
            writeInt(wIOStream, msgId6);
            
            writeString(wIOStream, (String) null);
            
            // Challenge
            writeString(wIOStream, challenge);
            
            // UserName
            writeString(wIOStream, this.userName);
            
            // Result
            writeString(wIOStream, this.result);
			// getProtocolVersion returns 1 whenever the id is not 1, so an id 2 message written
			// here never reaches the verifier and flag branches.
			if( msgId6 == 2 ) {
				if( anMsgVersion >= 5 ) {
					writeString(wIOStream, verifier);
					if( anMsgVersion >= 6 ) {
						writeInt(wIOStream, dsaViaSms ? 1 : 0);
					}
				}
			}
			else if (msgId6 == 1 && extraData != null && anMsgVersion >= 8) {
				writeString(wIOStream, extraData);
			}
        }
        catch( Throwable wError )
        {
            AppLog.logError("AuthenticationMessageSWCR.toByteArray: " + AppLog.describeThrowable(wError));
        }
        return wIOStream.toByteArray();
    }

	/**
	 * Math.max(1, 8) is 8, returned only for id 1 with extra data; otherwise the result is 1. An
	 * empty string counts as extra data, since only null is excluded.
	 */
	private int getProtocolVersion() {
		if (msgId6 == 1 && extraData != null)
			return Math.max(1, 8);
		return 1;
	}
    
	@Override
	public void handle(AuthSession session, AuthSession.AuthListener listener) 
	{
		// Any id other than 2 or 4, including the 0 left by a failed decode, reports
		// INTERNAL_ERROR before null is passed on.
		int id = getMsgId();
    	AuthenticationMessageSWCR out =  null;
    	if (id == 2) {
    		if( AuthenticationMessage.isDebug() )
    			AppLog.logMessage("Received CHALLENGE: " + getChallenge(), true);
			this.handleChallenge(session, listener);
    	}
    	else if (id == 4) {
    		if( AuthenticationMessage.isDebug() )
    			AppLog.logMessage("Received Result", true);
			String text = getResult();
			// The checks run in order. PASSED only logs. A non-empty userName is forwarded as a
			// server message, even with FAILED. Only FAILED with no userName reports
			// INCORRECT_SECURITY_CODE.
			if( "PASSED".equals(text)) {
				if( AuthenticationMessage.isDebug() )
					AppLog.logMessage("Passed token authentication.", true);
			}
			else if( this.getUserName() != null && this.getUserName().length() > 0 )
				listener.onServerMessage(this.getUserName());
			else if ("FAILED".equals(text)) {
				if( AuthenticationMessage.isDebug() )
                    AppLog.logMessage("Failed token authentication.", true);
                listener.onAuthFailure(AuthSession.AuthFailure.INCORRECT_SECURITY_CODE);
			}
        }
        else {
			listener.onAuthFailure(AuthSession.AuthFailure.INTERNAL_ERROR);
			AppLog.logError("Received unknown msg id " + id);
		}
		listener.onMessage(out);
	}
		

	private void handleChallenge(final AuthSession session, final AuthSession.AuthListener listener) 
	{		
		// The mechanism exposes the challenge as its value, the verifier as its subtype and the
		// session mode as its code. A later call to setToken sends the response in the userName
		// field of an id 3 message.
		TokenAuthMechanism mech = new TokenAuthMechanism(session.getFeatures()) {
			@Override
			public void setToken(String userName) 
			{
				if( userName == null )
					userName = "";
		        // The empty extra data is non-null, but the id is 3, so the reply is written at
		        // version 1 with no trailing fields.
		        AuthenticationMessageSWCR out = new AuthenticationMessageSWCR(3, "");
		        out.setUserName(userName);
		        listener.onMessage(out);
			}

			@Override
			public String getValue() 
			{
				return AuthenticationMessageSWCR.this.getChallenge();
			}
			
			@Override
			public String getSubType() 
			{
				// The verifier is read only from msgId 2 messages of version 5 or higher;
				// otherwise this returns null, or a value kept from an earlier message if the
				// object was not reset.
				return verifier;
			}
			
			@Override
			public int getCode() 
			{
				return session.getMode();
			}
			
			@Override
			public BigNum getToken() 
			{
				return runMechanism(session, listener);
			}
			
		};
		
		listener.onTokenMechanism(mech);
	}

	@Override
	public int getType() {
		return 0x0307;
	}

}
