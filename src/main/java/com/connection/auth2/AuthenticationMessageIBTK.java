/*
 * Handles the type 776 (0x308) exchange, in which the challenge and the reply are hex strings. For
 * id 2, handle gives the listener an AuthMechanism whose setToken hashes the challenge together
 * with the uppercased input. It then replies with an id 3 message carrying the digest in hex as
 * its payload. Id 4 reports the result and id 5 an error, and the session token is cleared on
 * FAILED and on every error.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BigNum;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageIBTK extends AuthenticationMessage
{
    private int msgId4 = 0;
    private String challenge;
    private String payload;
    private String result;

    public AuthenticationMessageIBTK()
    {
    }

    public AuthenticationMessageIBTK(int aMsgId)
    {
        msgId4 = aMsgId;
    }
 
	@Override
	public int getMsgId() {
		return this.msgId4;
	}

    public String getChallenge()
    {
        return challenge;
    }

    public String getResult()
    {
        return result;
    }

    public String getPayload()
    {
        return payload;
    }

    public void setPayload(String aValue)
    {
        payload = aValue;
    }

    public void reset()
    {
        msgId4 = 0;
        checkUserName((String) null);
        challenge = null;
        payload = null;
        result = null;
    }

    public void fromByteArray(byte[] aValue)
    {
        ByteArrayInputStream wIOStream = new ByteArrayInputStream(aValue);
        try
        {
            readInt(wIOStream);
            readInt(wIOStream);
            readInt(wIOStream);
            msgId4 = readInt(wIOStream);
            String userName = readString(wIOStream);
			checkUserName(userName);
            challenge = readString(wIOStream);
            payload = readString(wIOStream);
            result = readString(wIOStream);
        }
        catch( Exception e )
        {
            AppLog.logException(e);
        }
    }

    /**
     * 776 equals 0x308, the type the receiver dispatches on; the three fields follow the leading
     * user name as padded strings.
     */
    public byte[] toByteArray()
    {
        ByteArrayOutputStream wIOStream = new ByteArrayOutputStream(2000);
        try
        {
            writeInt(wIOStream, 1);     // version
            writeInt(wIOStream, 776);
            writeInt(wIOStream, 1);
            writeInt(wIOStream, msgId4);
            writeString(wIOStream, (String) null);
            writeString(wIOStream, challenge);
            writeString(wIOStream, payload);
            writeString(wIOStream, result);
        }
        catch( Throwable wError )
        {
            AppLog.logError("AuthenticationMessageIBTK.toByteArray: " + AppLog.describeThrowable(wError));
        }
        return wIOStream.toByteArray();
    }

	private void handleChallenge(final AuthSession session, final AuthSession.AuthListener listener) 
	{		
			AuthMechanism mech = new AuthMechanism(session.getFeatures()) {
				@Override
				public void setToken(String userName) 
				{
					try {
						if( userName == null )
							userName = "";
						// Uppercasing makes the answer case-insensitive, so "ab12" and "AB12"
						// produce the same digest.
						userName = userName.toUpperCase();
						
						Hasher hasher = Hasher.create();
						
						// The challenge is parsed as hex and the input's ASCII bytes as a positive
						// number. Both go to the hasher with leading zero bytes stripped,
						// challenge first, so changing the order or the stripping changes the
						// reply.
						BigNum p = new BigNum(AuthenticationMessageIBTK.this.getChallenge(), 16);
						BigNum q = new BigNum(1, userName.getBytes("US-ASCII"));
						hasher.update(BigIntegers.stripLeadingZeros(p.toByteArray()));
						hasher.update(BigIntegers.stripLeadingZeros(q.toByteArray()));
						
						byte[] arr = hasher.finish();
						// The digest is read as a non-negative number so its hex form carries no
						// sign.
						BigNum token = new BigNum(1, arr);
						
				        AuthenticationMessageIBTK out = new AuthenticationMessageIBTK(3);
				        out.setPayload(token.toStringRadix(16));
				        listener.onMessage(out);
			        } catch (Exception e){
			        	AppLog.logThrowable("Processing temporary login authentication response error: " + AppLog.describeThrowable(e), e);
			        }
				}

				@Override
				public BigNum getToken() 
				{
					return runMechanism(session, listener);
				}
				
			};
			
			listener.onMechanism(mech);
	}

	@Override
	public void handle(AuthSession session, AuthSession.AuthListener listener) 
	{
		int id = getMsgId();
    	AuthenticationMessageIBTK out =  null;
    	if (id == 2) {
    		if (isDebug())
    			AppLog.logMessage("Received CHALLENGE: " + this.getChallenge(), true);
			this.handleChallenge(session, listener);
    	}
    	else if (id == 4) {
    		if (isDebug())
    			AppLog.logMessage("Received Result", true);
			String text = this.getResult();
			// PASSED only logs. A non-empty payload without FAILED is shown as a server message.
			// FAILED shows any payload, reports INCORRECT_SECURITY_CODE and clears the session
			// token. Any other result with no payload does nothing.
			if( "PASSED".equals(text)) {
				if (isDebug())
					AppLog.logMessage("Passed token authentication.", true);
			}
			else if (this.getPayload() != null && this.getPayload().length() > 0 && !"FAILED".equals(text))
				listener.onServerMessage(this.getPayload());
			else if ("FAILED".equals(text)) {
				if (this.getPayload() != null && this.getPayload().length() > 0)
					listener.onServerMessage(this.getPayload());
				if (isDebug())
					AppLog.logMessage("Failed token authentication.", true);
				listener.onAuthFailure(AuthSession.AuthFailure.INCORRECT_SECURITY_CODE);
				session.setToken(null);
			}
        }
        else if (id == 5) {
			if (isDebug())
				AppLog.logMessage("Received ERROR", true);
			String text = getResult();
			if ("EXPIRED".equals(text) && isDebug())
				AppLog.logMessage("Token expired.", true);
			// The token is cleared for every error code; EXPIRED only adds a log line.
			session.setToken(null);
        }
        else 
			AppLog.logError("Received unknown msg id " + id);
		// out is never assigned here, so the listener always receives null.
		listener.onMessage(out);
	}
	
	@Override
	public int getType() {
		return 776;
	}

}
