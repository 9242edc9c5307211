/*
 * Turns a raw authentication buffer into the matching message object. parse reads the 12-byte
 * header and uses the second integer to pick one of eight message instances held by this receiver.
 * It resets that instance and lets it decode the whole buffer again, returning it for the caller
 * to handle. An unknown type yields null.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AuthenticationMessageReceiver 
{

    /**
     * Each type has one long-lived instance, so parse returns shared objects. A later parse of the
     * same type overwrites the fields of a message returned earlier, so the caller must finish
     * with it first.
     */
    private final AuthenticationMessageConfig configMessage = new AuthenticationMessageConfig();
    private final SessionAuthMessage type771Message = new SessionAuthMessage();
    private final XyzAuthMessage type777Message = new XyzAuthMessage();
    private final AuthenticationMessageBingo bingoMessage = new AuthenticationMessageBingo();
    private final SwtkAuthMessage type774Message = new SwtkAuthMessage();
	private final AuthenticationMessageSWCR swcrMessage = new AuthenticationMessageSWCR();
	private final AuthenticationMessageST stMessage = new AuthenticationMessageST();
    private final AuthenticationMessageIBTK ibtkMessage = new AuthenticationMessageIBTK();
	    
    public AuthenticationMessage parse(byte[] buf)  
    {
        AuthenticationMessage result = null;
        //Looking at the type, decide the message class to be instantiated into.
        ByteArrayInputStream in = new ByteArrayInputStream(buf);
		try {
			// Only the header is read here, from a separate stream. The variable named msgId holds
			// the type, while each message's own id is the fourth integer.
			readInt(in);
			int msgId = readInt(in);
			readInt(in); //skip subtype
			
	        // 0x302 maps to config, 0x303 to SessionAuthMessage, 0x304 to ST, 0x305 to Bingo,
	        // 0x306 to SwtkAuthMessage, 0x307 to SWCR, 0x308 to IBTK and 0x309 to XyzAuthMessage.
	        // Any other value returns null.
	        switch (msgId) {
	            case 0x302:{
	                // reset runs before each decode so that fields a shorter message does not
	                // carry, such as the SWCR verifier, do not keep values from the previous
	                // message.
	                this.configMessage.reset();
	                this.configMessage.fromByteArray(buf);
	                result = this.configMessage;
	                break;
	            }
	            case 0x307:{
	                this.swcrMessage.reset();
	                this.swcrMessage.fromByteArray(buf);
	                result = this.swcrMessage;
	                break;
	            }
	            case 0x305:{
	                this.bingoMessage.reset();
	                this.bingoMessage.fromByteArray(buf);
	                result = this.bingoMessage;
					break;
	            }
	            case 0x308:{
	            	this.ibtkMessage.reset(); 
	                this.ibtkMessage.fromByteArray(buf);
	                result = this.ibtkMessage;
					break;
	            }
	            case 0x309:{
	                this.type777Message.reset();
	                this.type777Message.fromByteArray(buf);
	                result = this.type777Message;
	                break;
	            }
	            case 0x306:{
	                this.type774Message.reset();
	                this.type774Message.fromByteArray(buf);
	                result = this.type774Message;
	                break;
	            }
	            case 0x303:{
	                this.type771Message.reset();
	                this.type771Message.fromByteArray(buf);
	                result = this.type771Message;
	                break;
	            }
	            case 0x304:{
	                this.stMessage.reset();
	                this.stMessage.fromByteArray(buf);
	                result = this.stMessage;
	                break;
	            }
            default:
                break;
            }
		} catch (Exception e) {
            AppLog.logThrowable("AuthenticationMessageReceiver.fromByteArray: " + AppLog.describeThrowable(e), e);
        }
        return result;
    }
    
    /**
     * Same big-endian decoding as the helpers in the message base class.
     */
    public static int readInt(InputStream aStream) throws IOException 
	{
		byte[] a = new byte[4];
		aStream.read(a, 0, 4);
		return bytesToInt(a);
	}

	public static int bytesToInt(byte[] arr) 
	{
		return 
				(arr[0]&0xff)<<24 |
				(arr[1]&0xff)<<16 |
				(arr[2]&0xff)<<8 |
				(arr[3]&0xff);
	}    

}
