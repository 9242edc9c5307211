/*
 * Holds a session token only as a handle into the application receive buffer, rebuilding a
 * positive BigNum from the loaded bytes on every read. Conversion methods never change a token in
 * place: they return a new instance with its own handle, type and flag bits, or log and return the
 * same instance when the type does not allow the change. The flag bits are 1 ST from TST, 2
 * permanent (labelled SH1 converted), 4 fallback-encrypted and 8 marked for remove. describe and
 * toString show only a masked form of the token.
 */
package com.connection.auth2;

import com.connection.util.AppLog;
import com.connection.util.AppServices;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import com.ib.util.Mapper;
import com.ib.util.Utils2;

public class SessionToken {

  /**
   * Handle returned when the bytes were stored; K_IN_MEMORY is passed both when storing and when
   * loading.
   */
  private final TokenData keyHandle;
  private final SessionTokenType type;
  private final long flags;

  public BigNum getSessionToken() {
    return createSessionToken();
  }

  public SessionTokenType getType() {
    return type;
  }

  public long getFlags() {
    return flags;
  }

  public boolean isPermanent() {
    return (this.flags & 2) == 2;
  }


  private BigNum createSessionToken() {
    TokenData data = loadKeyData();
    // Null when the buffer returns no data; signum 1 keeps the value positive whatever its first
    // byte.
    return data != null ? new BigNum(1, data.getBytes()) : null;
  }

  public TokenData loadKeyData() {
    return AppServices.getReceiveBuffer().enqueue(this.keyHandle, SessionTokenType.K_IN_MEMORY);
  }

  public SessionToken(BigNum sessionToken) {
    this(sessionToken, SessionTokenType.SOFT_TOKEN);
  }

  private SessionToken(BigNum sessionToken, SessionTokenType type) {
    this(sessionToken, type, 0);
  }

  private SessionToken(BigNum sessionToken, SessionTokenType type, long flags) {
    // sessionToken must be non-null, since its bytes are taken here; only the returned handle is
    // kept.
    this.keyHandle = AppServices.getReceiveBuffer().enqueueBytes(sessionToken.toByteArray(), SessionTokenType.K_IN_MEMORY);
    this.type = type;
    this.flags = flags;
  }

  /*
   ** We should only be able to create a permanent token from a soft token (ST not TST!).
   */
  public SessionToken makePermanent(String encodingPwd) {

    // Only a non-TST token without flag bit 2 is converted; anything else is logged and returned
    // unchanged.
    if (!this.type.isTst() && !this.isPermanent()) {
      BigNum tokenBytes = createSessionToken();
      BigNum ret = TokenConverter.withSuffix(tokenBytes, encodingPwd);

      // Keeps this token's type, but its flags become exactly 2, dropping any earlier bits.
      return new SessionToken(ret, this.type, 2);
    } else {
      AppLog.logError(String.format("Unable to create permanent token: %s", this.describe()));
      return this;
    }
  }

  /**
   * We should only be able to create a Soft token from a TST!.
   */
  public SessionToken convertToSoftToken(String encodingPwd) {

    // Only TST_TOKEN or TST_PIN_TOKEN converts; the result is a SOFT_TOKEN with flags 3, setting
    // both the ST-from-TST bit and bit 2.
    if (!this.type.isTst()) {
      AppLog.logError(String.format("Unable to create TST ST token: %s", this));
      return this;
    } else {
      BigNum tokenBytes = createSessionToken();
      BigNum ret = TokenConverter.withSuffix(tokenBytes, encodingPwd);

      return new SessionToken(ret, SessionTokenType.SOFT_TOKEN, 3);
    }

  }

  public static SessionToken create(BigNum sessionToken, SessionTokenType type, long flags) {
    return new SessionToken(sessionToken, type, flags);
  }

  public static SessionToken createPermanent(BigNum sessionToken) {
    // A null input gives null instead of failing in the constructor.
    return sessionToken != null ? new SessionToken(sessionToken, SessionTokenType.PERM_TOKEN, 2) : null;
  }

  public String toString() {
    return describe();
  }

  public String describe() {
    // Masking keeps the full token value out of log text.
    String maskToken = maskToken(this.createSessionToken());
    StringBuilder buf = new StringBuilder(String.format("XYZSessionToken:%s type=%s", maskToken, this.type));

    if (this.flags != 0) {
      buf.append(describeFlags(this.flags));
    }

    return buf.toString();
  }


  public static String describeFlags(long flags) {
    // Labels follow the number, separated by commas, so flags 5 gives " flags(5):ST from TST,
    // Fallback-encrypted"; bits above 8 add no label.
    StringBuilder buf = new StringBuilder(String.format(" flags(%s):", flags));

    if (flags != 0) {
      String details = "";
      String delim = "";
      if ((flags & 1) == 1) {
        details += delim + "ST from TST";
        delim = ", ";
      }

      if ((flags & 2) == 2) {
        details += delim + "is SH1 converted";
        delim = ", ";
      }

      if (isFallbackEncrypted(flags)) {
        details += delim + "Fallback-encrypted";
        delim = ", ";
      }
      if (isMarkedForRemove(flags)) {
        details += delim + "Marked for remove";
      }

      buf.append(details);
    }
    return buf.toString();
  }

  public static String maskToken(BigNum token) {
    String sessionToken = null;
    String sToken = token != null ? token.toRadixString(16) : null;
    if (sToken != null) {
      try {
        // The mapper takes character positions of the hex string: 0–4 keep the digit, 5–9 become
        // X, the first position above 9 gives "..." and later ones an empty string, and positions
        // past the end give null.
        sessionToken = Utils2.concatenate(new Mapper<Integer, String>() {

          boolean shown;

          @Override
          public String apply(Integer t) {
            if (t >= sToken.length()) return null;
            if (t > 9) {
              return shown ? "" : (shown = true) ? "..." : "";
            }
            if (t > 4) return "X";
            return String.valueOf(sToken.charAt(t));
          }
        });
      } catch (Exception e) {
        AppLog.logThrowable("Failed to mask token string!", e);
      }
    }
    // A null token or a masking failure yields an empty string.
    return BaseUtils.nullToEmpty(sessionToken);
  }


  public static boolean isFallbackEncrypted(long flags) {
    return (flags & 4) == 4;
  }

  public static boolean isMarkedForRemove(long flags) {
    return (flags & 8L) == 8L;
  }
}
