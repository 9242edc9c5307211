/*
 * Message of type "?" that MessageHandler fills with parsed fields; its getters expose what
 * FeedState reads, with TOTAL_ROWS serving as the full-update index.
 */
package app.feed;

import messages.Message2;
import messages.fields.MessageFields;

public class UpdateMessage extends Message2 {

   public UpdateMessage() {
      super("?");
   }

   Integer getIndex() {
      return MessageFields.TOTAL_ROWS.getInteger(this);
   }

   String getKey() {
      return MessageFields.BG_COLOR.getString(this);
   }

   String getValue() {
      return MessageFields.TEXT_COLOR.getString(this);
   }

   String getTitle() {
      return MessageFields.TITLE.getString(this);
   }
}
