/*
 * Response of type 2. parseResponse reads the total size at offset 4, the size at i+12 and the
 * token length at i+16. It keeps the token only when it fits in the buffer and ends exactly at
 * msgId.
 */
package com.connection.auth2;

public class ResponseMessage extends PayloadHeader {
private PaddedBytes token;

public ResponseMessage() {
	super(2, 0);
}

public boolean parseResponse(int msgId, byte[] rsp, int i) {
	boolean fullMessage;
	byte[] buf = new byte[4];
	System.arraycopy(rsp, 4, buf, 0, 4);
	final int cmd_total_size = ByteUtils.bytesToInt(buf);
	// msgId must reach 8 plus the total size; a total of 100 needs msgId of at least 108 to count
	// as complete.
	if (msgId < 8 + cmd_total_size) {
		fullMessage = false;
	}
	else {
		fullMessage = true;
	}
	System.arraycopy(rsp, i + 12, buf, 0, 4);
	setSize(ByteUtils.bytesToInt(buf));
	System.arraycopy(rsp, i + 16, buf, 0, 4);
	final int tokenLen = ByteUtils.bytesToInt(buf);
	if (tokenLen < 0 || tokenLen > rsp.length - (i + 20)) {
		return fullMessage;
	}
	// the token is read only when it ends exactly at msgId
	if (msgId != tokenLen + 20 + i) {
		return fullMessage;
	}
	final byte[] tokenbuf = new byte[tokenLen];
	System.arraycopy(rsp, i + 20, tokenbuf, 0, tokenLen);
	token = new PaddedBytes(tokenbuf);
	return fullMessage;
}

public byte[] getTokenBytes() {
	// Call this only after parseResponse has stored a token, because token starts out null.
	return token.getData();
}
}
