/*
 * Keeps the user's saved scanner profiles and the search items shown for them, backed by text that
 * subclasses read and receive. The constructor loads profiles from readSource unless the store is
 * local. requestLoad then fetches categories, and possibly a fresh profile list, and rebuilds the
 * items. Only profiles whose instrument, type and exclusion resolve against the loaded categories
 * become items. insertItem, removeItem and clearItems change items and records together so their
 * relative order stays aligned.
 */
package alerts;

import app.control.Control;
import app.core.AppLog;
import com.connection.util.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SettingsStore {
   
   /**
    * Passed to requestLoad; onDone also fires straight away when categories are already loaded.
    */
   public interface Callback {
      void onDone();
      void onFailed(String message);
   }
   
   /**
    * Set when any subclass finishes the base constructor and cleared only by clearInstance.
    */
   protected static SettingsStore instance;
   protected SettingsStore() {
      // Runs inside the base constructor, so readSource and isLocal execute before the subclass's
      // own fields are initialised and must not depend on them.
      loadRecords();
      instance = this;
   }
   
   private List<ScannerProfile> records;
   private List<ScannerCategory> groups;
   /**
    * True once records came from stored text or from a server response; its negation is passed to
    * requestDetails.
    */
   private boolean loaded;
   private final List<TitledItem> items = new CopyOnWriteArrayList<TitledItem>();
   
   public List<TitledItem> getItems() {
      return items;
   }
   
   public List<ScannerCategory> getGroups() {
      return groups;
   }
   
   public static void clearInstance() {
      instance = null;
   }
   
   private void loadRecords() {
      String data = readSource();
      records = new CopyOnWriteArrayList<ScannerProfile>();
      // A null source or a local store leaves records empty and loaded false.
      loaded = data != null && !isLocal();
      if (loaded) {
         List<ScannerProfile> temp = parseRecords(data);
         records.addAll(temp);
      }
   }
   
   /**
    * One profile per newline-separated line; empty data gives an empty list.
    */
   public static List<ScannerProfile> parseRecords(String data) {
      List<ScannerProfile> temp = new ArrayList<ScannerProfile>();
      if (AppLog.isNotEmpty(data)) {
         DelimitedTokenizer tok = new DelimitedTokenizer(data, "\n");
         while (tok.hasMoreTokens()) {
            temp.add(parseRecord(tok.nextToken()));
         }
      }
      return temp;
   }

   public void save() {
      StringBuffer buffer = new StringBuffer();
      // Records are joined with "\n" and no newline follows the last one, the form parseRecords
      // reads back.
      for (int i = 0, n = records.size(), last = n - 1; i <= last; i++) {
         ScannerProfile r = records.get(i);
         appendRecord(buffer, r);
         if (i < last) {
            buffer.append("\n");
         }
      }
      String data = buffer.toString();
      // The serialized text is handed to the subclass, then loading is reported finished and a
      // change is signalled.
      showMessage(data);
      onLoadingChanged(false);
      onChanged();
   }
   
   /**
    * Tokens in order: name, instrument, type, exclusion, then the filters, so "n|i|t|x|a=1" yields
    * a profile whose filters hold (a,1).
    */
   private static ScannerProfile parseRecord(String input) {
      DelimitedTokenizer tok = new DelimitedTokenizer(input, "|");
      return new ScannerProfile(tok.nextToken(), tok.nextToken(), tok.nextToken(),
            tok.nextToken(), ParamUtils.parseParams(new CopyOnWriteArrayList<FilterOption>(), tok.nextToken()));
   }
   
   /**
    * Mirror of parseRecord; the filters come last and no '|' follows them.
    */
   private void appendRecord(StringBuffer str, ScannerProfile record) {
      ParamUtils.appendPart(str, record.getName(), "|");
      ParamUtils.appendPart(str, record.getInstrument(), "|");
      ParamUtils.appendPart(str, record.getType(), "|");
      ParamUtils.appendPart(str, record.getExclusion(), "|");
      ParamUtils.appendParams(record.getFilters(), str);
   }

   public void requestLoad(final Callback callback) {
      // A null groups means no response has been applied yet; after one has, no new request is
      // made.
      if (groups == null) {
         final Control control = Control.getInstance();
         ScannerResponseListener listener = new ScannerResponseListener() {
            
            @Override public void onMessage(String message) {
               callback.onFailed(message);
            }

            @Override public void onResponse(ScannerResponse list) {
               applyLoaded(list);
               callback.onDone();
            }
         };
         // Passes whether no records have been loaded yet.
         control.requestDetails(!loaded, listener);
      } else {
         callback.onDone();
      }
   }

   private void applyLoaded(ScannerResponse list) {
      // Categories are always replaced, but records only when the response carries profiles; those
      // are then saved at once.
      groups = list.getCategories();
      if (list.getProfiles() != null) {
         records = list.getProfiles();
         loaded = true;
         save();
      }
      // Items are built in a separate list and swapped in at the end, keeping the empty window
      // between clear and addAll short. Records that fail toItem stay in records but get no item.
      List<ScannerSearchItem> temp = new CopyOnWriteArrayList<ScannerSearchItem>();
      for (ScannerProfile record: records) {
         ScannerSearchItem item = toItem(record);
         if (item != null) {
            temp.add(item);
         }
      }
      items.clear();
      items.addAll(temp);
   }
   
   /**
    * Returns an item only when the instrument names a category, the type names one of its options,
    * and the exclusion is empty, "All", or one of its data filters; otherwise it returns null.
    */
   public ScannerSearchItem toItem(ScannerProfile record) {
      ScannerSearchItem item = null;
      int group = ParamUtils.indexOfName(groups, record.getInstrument());
      if (group != -1) {
         ScannerCategory cat = groups.get(group); 
         String dataFilterName = record.getExclusion();
         int productType = ParamUtils.indexOfName(cat.getOptions(), record.getType());
         if (productType != -1) {
            if (AppLog.isEmpty(dataFilterName) || AppLog.isEqual("All", dataFilterName) || 
                  ParamUtils.indexOfName(cat.getDataFilters(), dataFilterName) != -1) {
               item = new ScannerSearchItem(record, cat);
            }
         }
      }
      return item;
   }

   public void insertItem(ScannerSearchItem item, int pos) {
      items.add(pos , item);
      // The record goes right after the record of the item now before it. For pos 2, it goes one
      // past the index of items[1]'s profile; if that profile is absent, indexOf gives -1 and the
      // record goes to 0.
      int recordPos = pos == 0 ? 0 
            : records.indexOf(((ScannerSearchItem)items.get(pos - 1)).getProfile()) + 1;
      records.add(recordPos, item.getProfile()); 
   }

   public void removeItem(ScannerSearchItem item) {
      // Both lists drop the item by equality, so items and records stay in step.
      items.remove(item);
      records.remove(item.getProfile());
   }
   
   public void clearItems() {
      items.clear();
      records.clear();
   }

   public abstract List<ScannerEntry> getSources();
   
   /**
    * Assumes the record's type is among the group's options, which toItem checks for every item it
    * builds. The default name is that option's value, made unique.
    */
   public String describeItem(ScannerSearchItem item) {
      ScannerProfile r = item.getProfile();
      int index = ParamUtils.indexOfName(item.getGroup().getOptions() , r.getType());
      String defaultName = item.getGroup().getOptions().get(index).getValue() ;
      return uniqueName(defaultName , r.getInstrument(), 0);
   }
   
   /**
    * Version 0 tries the bare name, then " 1", " 2" and so on: with "Gainers" and "Gainers 1"
    * taken for the instrument, it returns "Gainers 2".
    */
   private String uniqueName(String name, String instrument, int version) {
      String candidate = version > 0 ? name + " " + version : name;
      if (containsRecord(candidate, instrument)) {
         return uniqueName(name, instrument, version + 1);
      } else {
         return candidate;
      }
   }

   /**
    * Records are ScannerProfile objects, so this matches on both name and instrument.
    */
   public boolean containsRecord(String name, String instrument) {
      return ParamUtils.indexOfRecord(records, name, instrument) > -1;
   }

   protected abstract void showMessage(String data);

   protected abstract void onLoadingChanged(boolean b);

   protected abstract boolean isLocal();

   protected abstract void onChanged();

   public abstract boolean isBusy();

   protected abstract String readSource();

   /**
    * Refuses only a realtime second option paired with a non-realtime first one; a null first is
    * always allowed.
    */
   public boolean isAllowed(DataTypeOption first, DataTypeOption second) {
      return first == null || second.getDataType() != DataType.REALTIME || first.getDataType() == DataType.REALTIME;
   }

}
