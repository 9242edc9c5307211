/*
 * Chainable holder of mobile auth settings, where each setter returns this. flags is a bit set of
 * the tokens the client has: 1 soft, 2 permanent soft, 4 TwsRo, 8 ApiInfo, 16 touch soft, 32
 * PIN-based TST. publishFlags and keepFlags are tested against AuthType codes. It also holds key
 * bytes with their encoding, an optional error, a number range and an AuthConfig that drives the
 * key type and version check. toString gathers all of this into one summary.
 */
package com.connection.auth2;

import android.util.Pair;

import com.connection.util.ServerResponse;

public class MobileAuthParams {
private long flags;
private byte[] keyBytes;
private Encoding encoding;
private long publishFlags;
/**
 * Long.MAX_VALUE marks keep flags as unset, and hasKeepFlags and toString test for that value.
 */
private long keepFlags = Long.MAX_VALUE;
private ServerResponse error;
private Pair<Integer, Integer> range;
private AuthStartHandler.AuthConfig version;
public static String defaultKey = "DEFAULT_KEY";

public boolean hasFlags() {
	// Zero flags means password auth, which toString prints as "PWD auth".
	return this.flags != 0;
}

public boolean hasKeepFlags() {
	return this.keepFlags != Long.MAX_VALUE;
}

public long getFlags() {
	return this.flags;
}

public boolean hasPublish() {
	return this.publishFlags != 0;
}

public long getPublishFlags() {
	return this.publishFlags;
}

public long getKeepFlags() {
	return this.keepFlags;
}

public byte[] getKeyBytes() {
	return this.keyBytes;
}

public Encoding getEncoding() {
	return this.encoding;
}

public ServerResponse getError() {
	return this.error;
}

public String getRangeText() {
	// Null without a range; a pair (1, 5) gives "1..5".
	return this.range == null ? null : formatRange(this.range.first, this.range.second);
}

public boolean isVersionTwo() {
	// Compares the whole value rather than one bit, so flags 3 give false.
	return this.flags == 2L;
}

public boolean isSpecialFlag() {
	// Exact values only: 16 is touch soft alone, and 48 is touch soft plus PIN-based TST (16 |
	// 32).
	return this.flags == 16L || this.flags == 48L;
}

public boolean hasSoftToken() {
	return (this.flags & 1L) == 1L;
}

private boolean hasTwsRoToken() {
	return (this.flags & 4) == 4;
}

private boolean hasApiInfoToken() {
	return (this.flags & 8) == 8;
}

public boolean hasTouchSoftToken() {
	return (this.flags & 16) == 16;
}

private boolean hasPermSoftToken() {
	return (this.flags & 2L) == 2L;
}

public boolean isTstBasedOnPin() {
	return (this.flags & 32) == 32;
}

public boolean needsPst() {
	// needsPst, needsSt and needsTst require every bit of the AuthType code to be set in
	// publishFlags.
	return (this.publishFlags & AuthType.PERMANENT_TYPE.getCode()) == AuthType.PERMANENT_TYPE.getCode();
}

public boolean needsSt() {
	return (this.publishFlags & AuthType.SOFT_TYPE.getCode()) == AuthType.SOFT_TYPE.getCode();
}

public boolean needsTst() {
	return (this.publishFlags & AuthType.TST_TYPE.getCode()) == AuthType.TST_TYPE.getCode();
}

public boolean isPasswordAuth() {
	// True when none of bits 1, 2 and 16 is set, so flags 4 or 8 still count as password auth.
	return !this.hasSoftToken() && !this.hasPermSoftToken() && !this.hasTouchSoftToken();
}

public AuthType getKeyType() {
	// Maps the config's soft mode through AuthType.fromId, falling back to NULL_TYPE when no
	// config is set.
	return this.version != null ? AuthType.fromId(this.version.getSoftMode()) : AuthType.NULL_TYPE;
}

public MobileAuthParams setKeyAndEncoding(byte[] bytes, Encoding encoding) {
	this.keyBytes = bytes;
	this.encoding = encoding;
	return this;
}

public MobileAuthParams setFlags(long flags) {
	this.flags = flags;
	return this;
}

public MobileAuthParams setPublishFlags(long flags) {
	this.publishFlags = flags;
	return this;
}

public MobileAuthParams setKeepFlags(long flags) {
	this.keepFlags = flags;
	return this;
}

public MobileAuthParams setRange(Pair<Integer, Integer> range) {
	this.range = range;
	return this;
}

public MobileAuthParams setVersion(AuthStartHandler.AuthConfig version) {
	this.version = version;
	return this;
}

public MobileAuthParams setError(ServerResponse error) {
	this.error = error;
	return this;
}

public void addStFlag() {
	// ORs the soft code into the publish flags and leaves the other bits as they are.
	this.publishFlags |= AuthType.SOFT_TYPE.getCode();
}

public boolean isVersionAtLeast38() {
	// False when no config is set.
	return this.version != null && this.version.getType() >= 38;
}

@Override public String toString() {
	StringBuilder sb = new StringBuilder();
	if (hasFlags()) {
		if (hasSoftToken()) {
			sb.append("hasSofToken");
		}
		if (hasPermSoftToken()) {
			sb.append(sb.length() > 0 ? ", " : "");
			sb.append("hasPermSofToken");
		}
		if (hasTwsRoToken()) {
			sb.append(sb.length() > 0 ? ", " : "");
			sb.append("hasTwsRoToken");
		}
		if (hasApiInfoToken()) {
			sb.append(sb.length() > 0 ? ", " : "");
			sb.append("hasApiInfoToken");
		}
		if (hasTouchSoftToken()) {
			sb.append(sb.length() > 0 ? ", " : "");
			sb.append("hasTouchSoftToken");
		}
		if (isTstBasedOnPin()) {
			sb.append(sb.length() > 0 ? ", " : "");
			sb.append("tstBasedOnPin");
		}
	}
	else {
		sb.append("PWD auth");
	}
	// The publish part is printed only for positive values, listing TST, ST and PST separated by
	// ";".
	if (this.publishFlags > 0) {
		StringBuilder fb = new StringBuilder();
		if (this.needsTst()) {
			fb.append("TST");
		}
		if (this.needsSt()) {
			fb.append(fb.length() > 0 ? ";" : "");
			fb.append("ST");
		}
		if (this.needsPst()) {
			fb.append(fb.length() > 0 ? ";" : "");
			fb.append("PST");
		}
		// ",|" separates this part only when the flags part already wrote something.
		sb.append(sb.length() > 0 ? ",|" : "");
		sb.append(String.format("requested to Publish(%s):", this.publishFlags));
		sb.append(fb);
	}
	// The keep part appears only when keep flags were set; flags 0 print "keep tokens(0)" with no
	// names.
	if (this.keepFlags != Long.MAX_VALUE) {
		sb.append("|");
		sb.append(String.format("keep tokens(%s)", this.keepFlags));
		StringBuilder kb = new StringBuilder();
		if ((this.keepFlags & AuthType.SOFT_TYPE.getCode()) == AuthType.SOFT_TYPE.getCode()) {
			kb.append("ST");
		}
		if ((this.keepFlags & AuthType.PERMANENT_TYPE.getCode()) == AuthType.PERMANENT_TYPE.getCode()) {
			kb.append(kb.length() > 0 ? ";" : "");
			kb.append("PST");
		}
		if ((this.keepFlags & AuthType.TST_TYPE.getCode()) == AuthType.TST_TYPE.getCode()) {
			kb.append(kb.length() > 0 ? ";" : "");
			kb.append("TST");
		}
		sb.append(kb.length() > 0 ? ":" : "");
		sb.append(kb);
		sb.append(kb.length() > 0 ? "|" : "");
	}
	if (this.version != null) {
		sb.append(";");
		sb.append(this.version);
	}
	if (this.error != null) {
		sb.append(";error:");
		sb.append(this.error);
	}
	return "MobileAuthParams[" + sb.toString() + "]";
}

public static String formatRange(int min, int max) {
	return String.format("%s..%s", min, max);
}

/**
 * Only PLAIN_BYTES reports isPlain as true.
 */
public enum Encoding {
	@Deprecated KSMAG_ENCODED, PLAIN_BYTES {
		@Override public boolean isPlain() {
			return true;
		}
	};

	public boolean isPlain() {
		return false;
	}
}
}
