/*
 * Holds an ordered group of entries, with a title and description, built from a scanner message.
 * load replaces the group: it splits the message into keyed sub-messages and creates one Entry per
 * sub-message. applyUpdates then routes each keyed update to the matching existing entry and
 * reports that entry's description to the ping-config listener. listSources reads only the
 * contract specs, without building entries.
 */
package alerts;

import app.control.Control;
import control.ItemUpdateListener;
import app.core.AppLog;
import app.core.ObjectList;
import app.prompt.ContractSpec;
import messages.Message2;
import messages.MessageParser;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EntryGroup {

   /**
    * Copy-on-write, so callers of getEntries can iterate the live list while load or applyUpdates
    * runs without a ConcurrentModificationException.
    */
   private final List<Entry> entries = new CopyOnWriteArrayList<Entry>();
   private String title;
   private String description;

   public List<Entry> getEntries() {
      return entries;
   }

   public String getTitle() {
      return title;
   }

   public String getDescription() {
      return description;
   }

   /**
    * Apply array of updates.
    */
   public void applyUpdates(Message2 updateSource) {
      // Splits the batch into one sub-message per entry key tag.
      ObjectList updates = MessageParser.parseMessages(MessageFields.entryKeyField.tag(), updateSource);
      // Fetched once per batch and may be null, in which case entries are still updated but
      // nothing is reported.
      ItemUpdateListener listener = Control.getInstance().getPingConfig();
      for (int i = 0, n = updates.size(); i < n; i++) {
         Message2 m2 = (Message2)updates.get(i);
         String id = MessageFields.entryKeyField.get(m2);
         // Updates without a key are skipped, and a key that matches no entry is ignored, so
         // updates never add entries.
         if (AppLog.isNotEmpty(id)) {
            Entry entry = findEntry(id);
            if (entry != null) {
               entry.applyOverrides(m2);
               if (listener != null) {
                  listener.onUpdate(entry.getDescription());
               }
            }
         }
      }
   }
   
   /**
    * Linear scan that returns the first entry whose key equals id, so a batch costs updates times
    * entries comparisons.
    */
   private Entry findEntry(String id) {
      for (int i = 0; i < entries.size(); i++) {
         Entry entry = entries.get(i);
         if (AppLog.isEqual(entry.getKey(), id)) {
            return entry;
         }
      }
      return null;
   }

   public void load(ScannerMessage vMsg) {
      // Between this clear and the last add, readers see a partial list.
      entries.clear();
      title = MessageFields.groupTitleField.get(vMsg);
      description = MessageFields.groupDescriptionField.get(vMsg);
      ObjectList items = MessageParser.parseMessages(MessageFields.entryKeyField.tag(), vMsg);
      for (int i = 0; i < items.size(); i++) {
         Message2 item = (Message2)items.elementAt(i);
         Entry entry = new Entry(new ContractSpec(MessageFields.contractSpecField.get(item)), MessageFields.entryKeyField.get(item));
         // The key and contract spec are already set through the constructor; this copies the
         // remaining fields.
         entry.updateFrom(item); // apply remaining map attributes
         entries.add(entry);
      }
   }
   
   /**
    * Parses the message the same way load does and returns one spec per sub-message, in message
    * order.
    */
   public static List<ContractSpec> listSources(ScannerMessage vMsg) {
      List<ContractSpec> list = new ArrayList<ContractSpec>();
      ObjectList items = MessageParser.parseMessages(MessageFields.entryKeyField.tag(), vMsg);
      for (int i = 0; i < items.size(); i++) {
         Message2 item = (Message2)items.elementAt(i);
         list.add(new ContractSpec(MessageFields.contractSpecField.get(item)));
      }
      return list; 
   }

}
