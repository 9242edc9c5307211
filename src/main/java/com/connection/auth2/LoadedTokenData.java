/*
 * Holds one loaded session token whose text is encrypted in the constructor with a static key and
 * decrypted again on every read. The token also carries its source bytes, type, timestamp and flag
 * bits. Instances are never changed, so withFlag and toggleFlag build new copies. toResult turns
 * the flags into a TokenData source.
 */
package com.connection.auth2;

import com.connection.util.BaseUtils;
import com.ib.util.Utils2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoadedTokenData {
private final String encryptedData;
private final ByteData source;
// To store information if token is generated from native APIs or fallback or any related information
private final long flags;
private final SessionTokenType method;
private final long timestamp;
/**
 * One key made when the class loads is shared by all instances, so every getter that needs the
 * text decrypts with it.
 */
private static final byte[] KEY_BYTES = Utils2.randomBytes(); // used to encrypt saved token data container

public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");

public ByteData getSource() {
	return source;
}

public SessionTokenType getMethod() {
	return method;
}

public long getTime() {
	return timestamp;
}

public long getFlags() {
	return flags;
}

public String getDecryptedData() {
	return BaseUtils.decryptString(this.encryptedData, KEY_BYTES);
}

/** The token's data: the account id it is for. */
public String getAccountId() {
	// getAccountId and getValue both return the same decrypted text.
	return getDecryptedData();
}

public String getValue() {
	return getDecryptedData();
}

/**
 * Decrypts the text on each call before testing it.
 */
public boolean isEmpty() {
	return BaseUtils.isEmptySequence(getDecryptedData());
}

public boolean isMarkedForRemove() {
	return SessionToken.isMarkedForRemove(this.flags);
}

public LoadedTokenData(String data, ByteData source, SessionTokenType method) {
	this(data, source, method, 0L);
}

public LoadedTokenData(String data, ByteData source, SessionTokenType method, long time) {
	this(data, source, method, time, 0L);
}

public LoadedTokenData(String data, ByteData source, SessionTokenType method, long time, long flags) {
	this.encryptedData = BaseUtils.encryptString(data, KEY_BYTES);
	this.source = source;
	this.method = method;
	this.timestamp = time;
	this.flags = flags;
}

/**
 * Placeholder with empty text and ByteData.EMPTY as its source; time and flags are both 0.
 */
public static LoadedTokenData of(SessionTokenType method) {
	return new LoadedTokenData("", ByteData.EMPTY, method);
}

public static LoadedTokenData withFlag(LoadedTokenData old) {
	// Sets bit 8 with OR, so a set bit stays set; flags 1 become 9.
	return new LoadedTokenData(old.getDecryptedData(), old.getSource(), old.getMethod(), old.getTime(), old.getFlags() | 8L);
}

public static LoadedTokenData toggleFlag(LoadedTokenData old) {
	// Flips bit 8 with XOR; flags 9 become 1, and 1 become 9.
	return new LoadedTokenData(old.getDecryptedData(), old.getSource(), old.getMethod(), old.getTime(), old.getFlags() ^ 8L);
}

@Override public String toString() {
	// The flags text and timestamp are left out when they are 0, and the token text is never
	// printed.
	return new StringBuilder().append("LoadedTokenData:").append(this.method).append(" ").append(this.source).append(this.flags != 0 ? SessionToken.describeFlags(this.flags) : "").append(this.timestamp != 0 ? " time-stamp=" + DATE_FORMAT.format(new Date(this.timestamp)) : "").toString();
}
public TokenData toResult() {
	// FALLBACK when the flags mark fallback encryption, otherwise NATIVE_API; the result holds the
	// source bytes, not the decrypted text.
	TokenData.TokenSource tokenSource = SessionToken.isFallbackEncrypted(this.flags) ? TokenData.TokenSource.FALLBACK : TokenData.TokenSource.NATIVE_API;
	return TokenData.of(getSource().getData(), tokenSource);
}
}
