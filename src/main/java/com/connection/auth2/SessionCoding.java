package com.connection.auth2;

import com.connection.util.XorCodec;

public class SessionCoding {
private static byte[] key(byte[] session) throws CodingException {
	final String s1 = "gw1.gateway.example" + String.valueOf('\u0000') + "mobileTWS";
	final byte[] key = new byte[32];
	String s2 = s1 + new String(session);
	System.arraycopy(hash(s2), 0, key, 0, 16);
	s2 = System.currentTimeMillis() + new String(session);
	System.arraycopy(hash(s2), 0, key, 16, 16);
	return key;
}

public static byte[] encode(byte[] a, byte[] s) throws CodingException {
	a = padLeft(a, 20);
	s = padLeft(s, 8);
	final byte[] data = new byte[64];
	XorCodec.fillRandom(data);
	final byte[] key = key(s);
	// spread the 20 payload bytes over the random block
	int i;
	for (i = 0; i < 10; i++) {
		data[i * 3 + 1] = a[i];
	}
	for (i = 10; i < 20; i++) {
		data[i * 3 + 2] = a[i];
	}
	for (i = 0; i < 63; i++) {
		if (i > 0) {
			data[i] -= data[i - 1];
		}
		data[i] ^= key[i & 0xf];
	}
	return data;
}

public static byte[] decode(byte[] data, byte[] s) throws CodingException {
	s = padLeft(s, 8);
	byte[] buf = new byte[data.length];
	System.arraycopy(data, 0, buf, 0, data.length);
	final byte[] key = key(s);
	for (int i = 63; i >= 0; i--) {
		buf[i] = (byte) (buf[i] ^ key[i & 0xf]);
		if (i > 0) {
			buf[i] = (byte) (buf[i] + buf[i - 1]);
		}
	}
	byte[] dataBytes = new byte[20];
	for (int i = 19; i >= 10; i--) {
		dataBytes[i] = buf[i * 3 + 2];
	}
	for (int i = 9; i >= 0; i--) {
		dataBytes[i] = buf[i * 3 + 1];
	}
	dataBytes = BigIntegers.stripLeadingZeros(dataBytes);
	return dataBytes;
}

private static byte[] padLeft(byte[] p, int length) {
	if (p.length >= length) {
		return p;
	}
	byte[] padded = new byte[length];
	System.arraycopy(p, 0, padded, length - p.length, p.length);
	return padded;
}

private static byte[] hash(String s) throws CodingException {
	try {
		final byte[] buf = s.getBytes();
		final Digester md = Digester.create();
		return md.digest(buf);
	}
	catch (Exception ex) {
		ex.printStackTrace();
		throw new CodingException(ex);
	}
}

public static class CodingException extends Exception {
public CodingException(String msg) {
	super(msg);
}

public CodingException(Throwable cause) {
	super(cause.getMessage());
}
}
}
