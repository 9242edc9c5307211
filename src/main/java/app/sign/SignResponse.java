/*
 * One parsed sign result, taken from a single field map: either an error text, or a digest with an
 * expiration time.
 */
package app.sign;

import messages.FieldMap;
import messages.fields.MessageFields;

public class SignResponse {
  private String error;
  private String digest;
  private long expirationTime;

  SignResponse(FieldMap messageFields) {
    // An error field, when present, wins. The digest then stays null and expirationTime stays 0,
    // so callers should check getError first.
    if (MessageFields.ERROR.isPresent(messageFields)) {
      this.error = MessageFields.ERROR.getString(messageFields);
    } else {
      this.digest = MessageFields.DIGEST.getString(messageFields);
      this.expirationTime = MessageFields.EXPIRATION_TIME.getLong(messageFields);
    }
  }

  public String getError() {
    return error;
  }

  public String getDigest() {
    return digest;
  }

  public long getExpirationTime() {
    return expirationTime;
  }

  @Override
  public String toString() {
    // Prints all three fields, so unset strings appear as null.
    return "SignResponse{" +
        "digest='" + digest + '\'' +
        ", expirationTime=" + expirationTime +
        ", error='" + error + '\'' +
        '}';
  }
}
