/*
 * Builds sign requests from a list of SignPayload objects. It also turns sign responses into
 * SignResponse objects, one per field map filtered on the digest and error ids.
 */
package app.sign;

import app.core.ObjectList;

import messages.FieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class SignMessage extends Message2 {

  /**
   * Private, so requests can only be made through createSignRequest.
   */
  private SignMessage() {
    super("N");
  }

  private static final int[] fieldIds = {
      MessageFields.DIGEST.getId(), MessageFields.ERROR.getId() };


  public static SignMessage createSignRequest(final ObjectList payloads) {
    // The anonymous subclass writes the payloads only when the body is appended. The captured list
    // is read at that moment, so later edits to it are included.
    SignMessage message = new SignMessage() {
      @Override
      public void appendBody(StringBuffer sb) {
        SignPayload.writeAll(payloads, sb);
      }
    };
    message.addIdentifier();
    return message;
  }

  public static ObjectList parseSignResponses(MessageProxy response) {
    ObjectList signResponses = new ObjectList();
    ObjectList messages = MessageParser.parseFiltered(fieldIds, response.getDecoded());
    int N = messages.size();
    // Each map becomes one SignResponse, kept in parsed order.
    for (int i = 0; i < N; i++) {
      signResponses.add(new SignResponse((FieldMap) messages.get(i)));
    }
    return signResponses;
  }

}
