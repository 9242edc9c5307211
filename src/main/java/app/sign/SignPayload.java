/*
 * One entry of a sign request: a digest string plus a flag that adds a sign suffix field. writeAll
 * writes the entries in list order.
 */
package app.sign;

import app.core.ObjectList;

import messages.fields.MessageFields;

public class SignPayload {

  private final String digest;
  private final boolean hasSuffix;

  public SignPayload(String nonce, boolean suffix) {
    digest = nonce;
    hasSuffix = suffix;
  }

  public static void writeAll(ObjectList signPayloadList, StringBuffer signRequestText) {
    int N = signPayloadList.size();
    for (int i = 0; i < N; i++) {
      // Every element must be a SignPayload, or the cast throws ClassCastException.
      SignPayload signPayload = (SignPayload) signPayloadList.get(i);
      signPayload.writeTo(signRequestText);
    }
  }

  private void writeTo(StringBuffer sb) {
    MessageFields.DIGEST.append(sb, digest);
    // The suffix field is written only when the flag is true, so false adds nothing.
    if (hasSuffix) MessageFields.SIGN_SUFFIX.append(sb, hasSuffix);
  }

}
