/*
 * Two-int header holding a type and a size. toBytes writes the intToBytes form of the type,
 * followed by that of the size, into one array.
 */
package com.connection.auth2;

public class PayloadHeader {
private int type;
private int size;

public PayloadHeader(int type, int size) {
	this.type = 3;
	this.size = 0;
	this.type = type;
	this.size = size;
}

@SuppressWarnings("unused") public int getSize() {
	return size;
}

public void setSize(int s) {
	size = s;
}

public byte[] toBytes() {
	byte[] buf = ByteUtils.intToBytes(type);
	final byte[] result = new byte[buf.length + ByteUtils.intToBytes(size).length];
	System.arraycopy(buf, 0, result, 0, buf.length);
	buf = ByteUtils.intToBytes(size);
	System.arraycopy(buf, 0, result, result.length - buf.length, buf.length);
	return result;
}
}
