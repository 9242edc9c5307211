/*
 * Decodes the type 0x302 message that sets up the session. On id 2, handle copies the three
 * integers into the session as mode, state and pending type. A non-zero state hands over to the
 * session's state message. Otherwise it answers with an XyzAuthMessage of id 1 whose proof is the
 * session's fingerprint token in hex.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AuthenticationMessageConfig extends AuthenticationMessage
{
    private int msgId3 = 0;
    /**
     * Decoded in order after the leading user name; handle uses them as the session's mode, state
     * and pending type.
     */
    private int intValue1;
    private int intValue2;
    private int intValue3;
    private long longValue;

    public AuthenticationMessageConfig()
    {
    }

	@Override
	public int getMsgId() {
        return msgId3;
	}

    public int getIntValue1()
    {
        return intValue1;
    }

    public int getIntValue2()
    {
        return intValue2;
    }

    public int getIntValue3()
    {
        return intValue3;
    }
    
    public void reset()
    {
        msgId3 = 0;
        checkUserName((String) null);
        intValue1 = 0;
        intValue2 = 0;
        intValue3 = 0;
        longValue = 0;
    }

    public String toString()
    {
        return getHeader();
    }

    /**
     * After the header and id, the layout is a leading user-name string, three 4-byte integers and
     * one 8-byte long.
     */
    public void fromByteArray(byte[] aValue)
    {
        ByteArrayInputStream wIOStream = new ByteArrayInputStream(aValue);
        try
        {
            readInt(wIOStream);
            readInt(wIOStream);
            readInt(wIOStream);
            msgId3 = readInt(wIOStream);
            String userName = readString(wIOStream);
			checkUserName(userName);
            intValue1 = readInt(wIOStream);
            intValue2 = readInt(wIOStream);
            intValue3 = readInt(wIOStream);
            longValue = readLong(wIOStream);
        }
        catch( Exception e )
        {
            AppLog.logException(e);
        }
    }

    public byte[] toByteArray()
    {
        ByteArrayOutputStream wIOStream = new ByteArrayOutputStream(2000);
        try
        {
            writeInt(wIOStream, 1);     // version
            writeInt(wIOStream, 0x302);
            writeInt(wIOStream, 1);
            writeInt(wIOStream, msgId3);
            writeString(wIOStream, (String) null);
            writeInt(wIOStream, intValue1);
            writeInt(wIOStream, intValue2);
            writeInt(wIOStream, intValue3);
            writeLong(wIOStream, longValue);
        }
        catch( Throwable wError )
        {
            AppLog.logError("AuthenticationMessageConfig.toByteArray: " + AppLog.describeThrowable(wError));
        }
        return wIOStream.toByteArray();
    }

	@Override
	public void handle(AuthSession session, AuthSession.AuthListener listener) 
	{
		int id = getMsgId();
    	XyzAuthMessage out =  null;
    	if (id == 2) {
        	session.setMode(this.getIntValue1());
        	session.setState(this.getIntValue2());
        	session.setPendingType(this.getIntValue3());
        	// With a non-zero state the session sends its own state message and the method returns
        	// before listener.onMessage, so no proof is sent.
        	if (session.getState() != 0) {
        		session.sendStateMessage(listener);
        		return;
        	}        		
    		out = new XyzAuthMessage(1);
    		out.setProof(session.getFingerprintToken().toStringRadix(16));
        }
        else 
			AppLog.logError("Received unknown msg id " + id);		
		// For any id other than 2, out stays null and the listener receives null.
		listener.onMessage(out);
	}
	
	@Override
	public int getType() {
		return 0x302;
	}

}
