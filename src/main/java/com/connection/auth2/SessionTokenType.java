/*
 * Lists the session token kinds. Each has a numeric type id, token flags, a mask equal to an
 * AuthType code and a short label. fromTypeId and fromMaskId find a kind by scanning values in
 * declaration order. NONE and K_IN_MEMORY carry extreme sentinel numbers and no label, and
 * SessionToken uses K_IN_MEMORY as the buffer key for token bytes.
 */
package com.connection.auth2;

import com.connection.util.AppLog;

public enum SessionTokenType {
  NONE(Integer.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, null),
  K_IN_MEMORY(Integer.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, null),
  SOFT_TOKEN(0, 1L, AuthType.SOFT_TYPE.getCode(), "ST"),
  PERM_TOKEN(1, 2L, AuthType.PERMANENT_TYPE.getCode(), ""),
  TST_TOKEN(2, 16L, AuthType.TST_TYPE.getCode(), "TST"),
  /**
   * Shares flags and mask 256 with TST_TOKEN, so fromMaskId(256) always yields TST_TOKEN, the
   * earlier constant.
   */
  TST_PIN_TOKEN(3, 16L, AuthType.TST_TYPE.getCode(), "TST"),
  SST_TOKEN(4, 0L, AuthType.SST_TYPE.getCode(), "SST");

  private final int typeId;
  private final long tokenFlags;
  private final long maskFlags;
  private final String label;

  public int getTypeId() {
    return this.typeId;
  }

  public long getTokenFlags() {
    return this.tokenFlags;
  }

  public long getMaskFlags() {
    return this.maskFlags;
  }

  public String getLabel() {
    return this.label;
  }

  SessionTokenType(int typeId, long tokenFlags, long maskFlags, String label) {
    this.typeId = typeId;
    this.tokenFlags = tokenFlags;
    this.maskFlags = maskFlags;
    this.label = label;
  }

  public boolean isPersistent() {
    // True for both TST kinds and for PERM_TOKEN.
    return this.isTst() || this.isPermanentType();
  }

  public boolean isPermanentType() {
    return this == PERM_TOKEN;
  }

  public boolean isKeyStored() {
    return this == K_IN_MEMORY || this == PERM_TOKEN;
  }

  public boolean isTst() {
    return this == TST_TOKEN || this == TST_PIN_TOKEN;
  }

  public boolean isSoft() {
    return this == SOFT_TOKEN;
  }

  /**
   * The first match wins; an unknown id is logged and gives null, which callers must handle.
   */
  public static SessionTokenType fromTypeId(int typeId) {
    SessionTokenType[] types = values();

    for (SessionTokenType xyzSessionTokenType : types) {
      if (xyzSessionTokenType.typeId == typeId) {
        return xyzSessionTokenType;
      }
    }

    AppLog.logError("Failed to locate XYZSessionTokenType by id" + typeId);
    return null;
  }
  public static SessionTokenType fromMaskId(int  maskId) {
    SessionTokenType[] types = values();

    for (SessionTokenType xyzSessionTokenType : types) {
      // The int is widened to long for the comparison; e.g. 4 matches PERM_TOKEN through the
      // PERMANENT_TYPE code.
      if ((xyzSessionTokenType.maskFlags == maskId)) {
        return xyzSessionTokenType;
      }
    }

    AppLog.logError("Failed to locate XYZSessionTokenType by xyzMaskId" + maskId);
    return null;
  }

}
