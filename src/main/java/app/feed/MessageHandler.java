/*
 * Turns incoming responses into UpdateMessages for a FeedSink. onMessage passes a response to
 * handleMessage when it has no SUCCESS field, or one that parses as true. Any other response has
 * its ERROR_TEXT passed to the sink's reportError.
 */
package app.feed;

import booktrader.BookTraderProcessor;
import handlers.Checkable;
import messages.FieldMap;
import messages.FixToken;
import messages.MessageProxy;
import messages.TokenReader;
import messages.fields.MessageFields;

public class MessageHandler extends handlers.MessageHandler implements Checkable, BookTraderProcessor {

   private FeedSink sink;

   public MessageHandler(FeedSink sink) {
      this.sink = sink;
   }

   @Override
   public void onMessage(MessageProxy message) {
      if (isEmptyResponse(message)) {
         handleMessage(message);
      } else {
         showMessage(message.getField(MessageFields.ERROR_TEXT.fieldId()));
      }
   }

   private static boolean isEmptyResponse(MessageProxy msg) {
      String fieldValue = msg.getField(MessageFields.SUCCESS.fieldId());
      return fieldValue == null || FieldMap.parseBoolean(fieldValue);
   }

   @Override
   protected void showMessage(String s) {
      sink.reportError(s);
   }

   @Override
   protected void handleMessage(MessageProxy msg) {
      UpdateMessage umsg = new UpdateMessage();
      for (TokenReader reader = new TokenReader(msg.getDecoded()); reader.hasNext();) {
         FixToken token = reader.next();
         // Tag 35 is the FIX message type field; skipping it keeps the incoming type from being
         // copied into the update.
         if (token.getTag() == 35) {
            continue;
         }
         // Tags without a registered parser are dropped.
         MessageFields.FieldValueParser updater = MessageFields.parserFor(token.getTag());
         if (updater != null) {
            umsg.addField(updater.parse(token.getValue()));
         }
      }
      sink.update(umsg);
   }
}
