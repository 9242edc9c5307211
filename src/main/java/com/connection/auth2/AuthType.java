/*
 * Maps numeric authentication type codes to named singleton instances. Each private constructor
 * call registers the new instance in a shared table keyed by its code, so fromId can turn a raw
 * code back into a constant. The static isX helpers compare a raw code with one constant's code.
 */
package com.connection.auth2;

import com.connection.util.StatusMessage;
import java.util.Hashtable;
import java.util.Map;

public class AuthType extends StatusMessage {
  /**
   * Must stay declared before the constants, because static initializers run in order and each
   * constant's constructor writes into this table.
   */
  private static final Map<Integer, AuthType> INSTANCES = new Hashtable<Integer, AuthType>();
  public static AuthType NULL_TYPE = new AuthType(-1, "NULL");
  public static AuthType PASSWORD_TYPE = new AuthType(0, "PWD");
  public static AuthType SOFT_TYPE = new AuthType(2, "SOFT");
  public static AuthType PERMANENT_TYPE = new AuthType(4, "PERMANENT");
  public static AuthType SST_TYPE = new AuthType(128, "SST");
  public static AuthType TST_TYPE = new AuthType(256, "TST");

  public static boolean isPermanent(int type) {
    return type == PERMANENT_TYPE.getCode();
  }

  public static boolean isTst(int type) {
    return type == TST_TYPE.getCode();
  }

  public static boolean isSoft(int type) {
    return type == SOFT_TYPE.getCode();
  }

  public static boolean isPassword(int id) {
    return id == PASSWORD_TYPE.getCode();
  }

  public static boolean isSst(int type) {
    return type == SST_TYPE.getCode();
  }


  private AuthType(int code, String desc) {
    super(code, desc);

    INSTANCES.put(code, this);
  }

  public static AuthType fromId(Integer id) {
    // Codes with no constant, such as 1, give NULL_TYPE; id must not be null, since Hashtable
    // rejects null keys.
    return INSTANCES.containsKey(id) ? INSTANCES.get(id) : NULL_TYPE;
  }

}
