/*
 * Keeps the rows of one subscribed feed, together with its title and header colours. subscribe
 * sends a request with a new MessageHandler, whose parsed updates arrive in update. Updates are
 * accepted only when their label matches the request id, until the first one is accepted; after
 * that every update is applied. applyUpdate resizes the row list, parses colours through the cache
 * it shares with its cells, refreshes cells by row index and then notifies the listener.
 */
package app.feed;

import app.control.Control;
import app.core.AppLog;
import app.core.ObjectList;
import messages.Message2;
import messages.MessageParser;
import messages.fields.MessageFields;

import java.util.Hashtable;

public class FeedState implements FeedSink {
   
   /**
    * Must be set before updates or errors arrive, since both are passed straight to it; clear sets
    * it back to null.
    */
   FeedListener listener;
   
   private String label;
   
   private int backgroundColor;
   
   private int textColor;
   
   private boolean subscribed;

   private String requestId;

   private final ObjectList rows = new ObjectList(21);
   
   /**
    * Passed to every FeedCell created here, so background, text and cell colours share one parse
    * cache.
    */
   private Hashtable colorCache = new Hashtable();

   public String getLabel() {
      return label;
   }

   public void setListener(FeedListener listener) {
      this.listener = listener;
   }

   private static Control getSession() {
      return Control.instance();
   }

   @Override
   public void update(UpdateMessage umsg) {
      // Once one matching update has been applied, subscribed stays true and later updates are
      // applied whatever their label, until clear.
      if (subscribed || AppLog.areEqual(requestId, umsg.getLabel())) {
         applyUpdate(umsg);
         subscribed = true;
      }
   }

   @Override
   public void reportError(String msg) {
      listener.showStatus(msg);
   }

   public int getRowCount() {
      return rows.size();
   }

   public FeedCell getRow(int index) {
      return (FeedCell) rows.get(index);
   }
   
   public int getBackgroundColor() {
      return backgroundColor;
   }

   public int getTextColor() {
      return textColor;
   }

   /**
    * The previous request id, possibly null, is passed to sendFixMessageRequest before the new one
    * is recorded. When numRows is null, the new id is passed straight away, cleared, and a handler
    * with a null sink is registered as well.
    */
   public void subscribe(String conid, Integer numRows, String aggrinfo) {
      getSession().sendFixMessageRequest(requestId);
      Message2 req = SubscribeRequest.buildRequest(conid, numRows, aggrinfo);
      MessageHandler handler = new MessageHandler(this);
      requestId = MessageFields.REQUEST_ID.getString(req);
      getSession().sendRequest(req, handler);
      getSession().addHandler(handler);
      if (numRows == null) {
         getSession().sendFixMessageRequest(requestId);
         requestId = null;
         getSession().addHandler(new MessageHandler(null));
      }
   }

   private void applyUpdate(UpdateMessage update) {
      // An update carrying a label is a title update, and it always counts as a size change.
      boolean isTitle = update.getLabel() != null;
      boolean changed = isTitle;
      Integer index = update.getIndex();
      // A TOTAL_ROWS value marks a full update. Rows at or past that index are removed, for
      // example 5 rows and index 3 leaves rows 0 to 2. A larger index grows the list with empty
      // slots through setSize.
      boolean fullUpdate = index != null;
      if (fullUpdate) {
         if (index < rows.size()) {
            for (int i = rows.size() - 1; i >= index; i--) {
               rows.removeElementAt(i);
            }
            changed = true;
         }
         if (index > rows.size()) {
            rows.setSize((int) index);
         }
      }
      String key = update.getKey();
      if (key != null) {
         // Cached under the raw string with first = -1; FeedCell.resolveColors ignores that first
         // value for strings without '/'.
         FeedCell.ColorPair pair = (FeedCell.ColorPair) colorCache.get(key);
         if (pair == null) {
            backgroundColor = FeedCell.parseColor(key);
            colorCache.put(key, new FeedCell.ColorPair(-1, backgroundColor));
         } else {
            backgroundColor = pair.getSecond();
         }
      }
      String value = update.getValue();
      if (value != null) {
         FeedCell.ColorPair pair = (FeedCell.ColorPair) colorCache.get(value);
         if (pair == null) {
            textColor = FeedCell.parseColor(value);
            colorCache.put(value, new FeedCell.ColorPair(-1, textColor));
         } else {
            textColor = pair.getSecond();
         }
      }
      if (update.getTitle() != null) {
         label = update.getTitle();
      }
      // Splits the update into one message per ROW_INDEX; indexes outside the current list are
      // skipped and not reported.
      ObjectList messages = MessageParser.splitOn(MessageFields.ROW_INDEX.fieldId(), update);
      int[] indexes = new int[messages.size()];
      int count = 0;
      int selectedRow = -1;
      for (int idx = 0; idx < messages.size(); ++idx) {
         Message2 rowMessage = (Message2) messages.get(idx);
         int i = MessageFields.ROW_INDEX.getInt(rowMessage);
         if (i < 0 || i >= rows.size()) {
            continue;
         }
         // When several rows are marked selected, the last one wins.
         if (MessageFields.SELECTED.getBoolean(rowMessage) != null &&
               MessageFields.SELECTED.getBoolean(rowMessage)) {
            selectedRow = i;
         }
         indexes[count++] = i;
         // On a full update an empty slot gets a new FeedCell, which counts as a size change. A
         // partial update expects a cell to exist already at that index.
         if (fullUpdate) {
            FeedCell cell = (FeedCell) rows.get(i);
            if (cell != null) {
               cell.setMessage(rowMessage);
            } else {
               rows.setElementAt(new FeedCell(rowMessage, colorCache), i);
               changed = true;
            }
         } else {
            ((FeedCell) rows.get(i)).setMessage(rowMessage);
         }
      }
      // Shrinks the array to the accepted indexes so that skipped rows are not reported.
      if (count < indexes.length) {
         int[] validIndexes = new int[count];
         System.arraycopy(indexes, 0, validIndexes, 0, count);
         indexes = validIndexes;
      }
      listener.updateRows(indexes, fullUpdate, isTitle, selectedRow, changed);
   }

   /**
    * Drops the listener and the subscription and blanks each cell, but keeps the cells in the
    * list.
    */
   public void clear() {
      listener = null;
      subscribed = false;
      requestId = null;
      for (int i = 0; i < rows.size(); i++) {
         FeedCell cell = (FeedCell) rows.get(i);
         if (cell != null) {
            cell.setMessage(null);
         }
      }
   }
}
