/*
 * Defines the shared base for authentication messages and the binary codec they all use. Every
 * message starts with three big-endian 4-byte integers (version, type, subtype), and subclasses
 * append a message id and further fields. Strings and byte arrays are written as a 4-byte length,
 * the data, and zero padding up to a multiple of four. Subclasses override fromByteArray and
 * toByteArray using the static helpers, and implement handle to act on a decoded message through
 * an AuthSession and an AuthListener.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public abstract class AuthenticationMessage 
{
	/**
	 * Filled by the base fromByteArray from the second header integer; subclasses keep their own
	 * id field and return that from getMsgId instead.
	 */
	int msgId;
	
	protected AuthenticationMessage() {
	}

	/* An error is logged if we ever get a userName whereas we don't expect one for this message type.*/
	void checkUserName(String userName) {
		if (BaseUtils.isNotBlank(userName)) {
			AppLog.logError(String.format("Error: Received %s with userName in it - this is not expected", getClass().getSimpleName()));
		}
	}
	
	public abstract int getMsgId();

	@Override
	public String toString(){
		return this.getHeader();
	}
	
	/**
	 * Decodes only the 12-byte header and drops the first and third integers; failures are logged
	 * rather than thrown.
	 */
	public void fromByteArray(byte[] data) {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		try {
			readInt(in);
			msgId = readInt(in);
			readInt(in);
		} catch (Exception e) {
			AppLog.logThrowable("AuthenticationMessage.fromByteArray: " + AppLog.describeThrowable(e), e);
		}
	}

	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(8000);
		try {
			writeInt(out, 1);
			writeInt(out, 0);// type
			writeInt(out, 1);
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Makes one read of up to four bytes into a zeroed buffer and decodes it big-endian, so bytes
	 * 00 00 03 05 give 0x305.
	 */
	public static int readInt(InputStream aStream) throws IOException 
	{
		byte[] a = new byte[4];
		aStream.read(a, 0, 4);
		return bytesToInt(a);
	}

	public static void writeInt(OutputStream aStream, int aValue) throws IOException 
	{
		aStream.write(intToBytes(aValue));
	}	

	public static long readLong(InputStream aStream) throws IOException 
	{
		byte[] a = new byte[8];
		aStream.read(a, 0, 8);
		return bytesToLong(a);
	}

	public static void writeLong(OutputStream aStream, long aValue) throws IOException 
	{
		aStream.write(longToBytes(aValue));
	}
	
	/**
	 * Reads a 4-byte length, then exactly that many bytes as US-ASCII, then skips the padding
	 * writeString adds. For a length of 5, 5 % 4 is 1, so 3 padding bytes are skipped and the
	 * field takes 4 + 5 + 3 = 12 bytes.
	 */
	public static String readString(InputStream aStream) throws IOException 
	{
		byte[] len = new byte[4];
		aStream.read(len, 0, 4);
		int size = bytesToInt(len);
		byte[] bytes = readExactly(aStream, size);
		String value = new String(bytes, "US-ASCII");
		int x = size % 4;
		if( x > 0 )
			aStream.read(len, 0, 4-x);
		return value;
	}

	/**
	 * Null is written like an empty string: a zero length with no data or padding. For "abc" the
	 * output is 00 00 00 03, three ASCII bytes and one zero byte, eight bytes in all.
	 */
	public static void writeString(OutputStream aStream, String aValue) throws IOException 
	{
		String value = aValue == null ? "" : aValue;
		byte[] bytes = value.getBytes("US-ASCII");
		aStream.write(intToBytes(bytes.length));
		aStream.write(bytes);
		int x = bytes.length % 4;
		if( x > 0 )
			aStream.write(new byte[] { 0, 0, 0, 0 }, 0, 4-x);
	}

	public static byte[] readBytes(InputStream aStream) throws IOException 
	{
		byte[] len = new byte[4];
		aStream.read(len, 0, 4);
		int size = bytesToInt(len);
		byte[] a = readExactly(aStream, size);
		int x = size % 4;
		if( x > 0 )
			aStream.read(len, 0, 4-x);
		return a;
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. For size 10000 it reads up to
	 * 8192 bytes, then the remaining 1808. A negative length or an early end of stream raises
	 * IOException instead of returning a short array.
	 */
	private static byte[] readExactly(InputStream aStream, int size) throws IOException 
	{
		if( size < 0 )
			throw new IOException("Invalid length: " + size);
		byte[] chunk = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while( remaining > 0 ) {
			int n = aStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if( n < 0 )
				throw new IOException("Unexpected end of stream, " + remaining + " bytes missing");
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	public static void writeBytes(OutputStream aStream, byte[] aValue) throws IOException 
	{
		if( aValue == null )
			aValue = new byte[0];
		aStream.write(intToBytes(aValue.length));
		aStream.write(aValue);
		int x = aValue.length % 4;
		if( x > 0 )
			aStream.write(new byte[] { 0, 0, 0, 0 }, 0, 4-x);
	}

	public static byte[] intToBytes(int x) 
	{
		return new byte[] {
				(byte) ((x >> 24) & 0xff),
				(byte) ((x >> 16) & 0xff),
				(byte) ((x >> 8) & 0xff),
				(byte) (x & 0xff)
				};
	}

	/**
	 * Masking each byte with 0xff stops sign extension, so a byte of -1 adds 0xff rather than
	 * setting all higher bits.
	 */
	public static int bytesToInt(byte[] arr) 
	{
		return 
				(arr[0]&0xff)<<24 |
				(arr[1]&0xff)<<16 |
				(arr[2]&0xff)<<8 |
				(arr[3]&0xff);
	}    

	public static byte[] longToBytes(long x) 
	{
		return new byte[] {
				(byte) ((x >> 56) & 0xff),
				(byte) ((x >> 48) & 0xff),
				(byte) ((x >> 40) & 0xff),
				(byte) ((x >> 32) & 0xff),
				(byte) ((x >> 24) & 0xff),
				(byte) ((x >> 16) & 0xff),
				(byte) ((x >> 8) & 0xff),
				(byte) (x & 0xff)
				};
	}

	/**
	 * Each byte is widened to long before shifting, because an int shift by 56 moves only 56 % 32
	 * = 24 bits.
	 */
	public static long bytesToLong(byte[] arr) 
	{
		return 
				(long) (arr[0]&0xff)<<56 |
				(long) (arr[1]&0xff)<<48 |
				(long) (arr[2]&0xff)<<40 |
				(long) (arr[3]&0xff)<<32 |
				(long) (arr[4]&0xff)<<24 |
				(long) (arr[5]&0xff)<<16 |
				(long) (arr[6]&0xff)<<8 |
				(long) (arr[7]&0xff);
	}    

	/**
	 * Returns the fixed text "0001|", which is all that toString returns here and in the
	 * subclasses that override it.
	 */
	public String getHeader() 
	{
		return new StringBuffer().append("0001").append("|").toString();
	}
	
	public static boolean isDebug() {
		return true;
	}

	public abstract void handle(AuthSession session, AuthSession.AuthListener listener) throws UnsupportedEncodingException, DigestException, NoSuchAlgorithmException;

	public int getType() {
		return 0;
	}

	public void reset() {
	}

	public int getSubtype() {
		return 0;
	}

}
