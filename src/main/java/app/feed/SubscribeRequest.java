/*
 * Builds the subscription message of type "y", carrying the contract id, an identifier from
 * addIdentifier, the row count and the aggregate info. FeedState reads REQUEST_ID back from it to
 * match later updates.
 */
package app.feed;

import messages.Message2;
import messages.fields.MessageFields;

public class SubscribeRequest extends Message2 {

   public SubscribeRequest() {
      super("y");
   }

   public static Message2 buildRequest(String conid, Integer numRows, String aggrinfo) {
      SubscribeRequest req = new SubscribeRequest();
      req.addField(MessageFields.CONID.of(conid));
      req.addIdentifier();
      req.addField(MessageFields.ROW_COUNT.ofInteger(numRows));
      req.addField(MessageFields.AGGREGATE_INFO.of(aggrinfo));
      return req;
   }

}
