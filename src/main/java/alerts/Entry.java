/*
 * Keeps one scanner entry's display and account fields up to date from incoming messages, on top
 * of the quote state held by BaseItem. Two paths write into it. applyOverrides handles live
 * updates: it applies the base overrides first and then notifies the registered listener.
 * updateFrom fills the entry when its group is first loaded, including its primary location, and
 * notifies no one. Both paths overwrite a field only when the message carries a value for it, so a
 * partial message leaves all other fields as they were.
 */
package alerts;

import app.control.AccountInfo;
import app.control.BaseItem;
import app.prompt.ContractSpec;
import fields.FieldIds;
import messages.Message2;
import messages.fields.MessageFields;

public class Entry extends BaseItem {

   public String getName2() {
      return name2;
   }

   /** The market data availability code of the entry's quote. */
   public String getState() {
      // Read through BaseItem's override values rather than from a field of this class, so it
      // reflects whatever applyOverrides last applied.
      return getOverrideValue(FieldIds.AVAILABILITY);
   }

   /**
    * The listener is invoked at the end of every applyOverrides call; setting null stops the
    * notifications.
    */
   public void setListener(ScannerDetailsListener listener) {
      this.listener = listener;
   }

   /**
    * Only name2 is cleared by reset; label and description3 survive it.
    */
   private String name2;
   private String label;
   private String description3;
   private ScannerDetailsListener listener;

   /**
    * Package-private: entries are built by EntryGroup, which passes the entry key as parentId.
    */
   Entry(ContractSpec spec, String parentId) {
      super(spec, parentId);
   }

   @Override public void applyOverrides(Message2 m2) {
      // Base fields go first so that getState and other inherited values are current before the
      // entry-specific fields are touched.
      super.applyOverrides(m2);
      String name = MessageFields.entryNameField.get(m2);
      // A null result means the message does not carry this field, so the current value is kept.
      if (name != null) {
         setName(name);
      }
      Integer count = MessageFields.entryCountField.get(m2);
      if (count != null) {
         setCount(count);
      }
      String label = MessageFields.entryLabelField.get(m2);
      if (label != null) {
         this.label = label;
      }
      String description3 = MessageFields.bF.get(m2);
      if (description3 != null) {
         this.description3 = description3;
      }
      String description = MessageFields.entryDescriptionField.get(m2);
      if (description != null) {
         setDescription(description);
      }
      String name2 = MessageFields.eT.get(m2);
      if (name2 != null) {
         this.name2 = name2;
      }
      Long updateTime = MessageFields.fi.get(m2);
      if (updateTime != null) {
         setTimestamp(updateTime);
      }
      String instrument = MessageFields.ai.get(m2);
      if (instrument != null) {
         setPhone(instrument);
      }
      // Called last so the listener sees every field this message carried.
      if (listener != null) {
         listener.onDetails(this);
      }
   }

   /**
    * Supplies the store BaseItem uses, built from the same contract spec as the entry.
    */
   @Override protected AccountInfo createStore(ContractSpec spec) {
      return new AccountInfo(spec);
   }

   @Override public void reset(boolean refDataOnly) {
      // The base class is reset first; name2 is then cleared whether or not refDataOnly is set.
      super.reset(refDataOnly);
      name2 = null;
   }

   /**
    * Copies all fields present in the given message into this entry.
    */
   public void updateFrom(Message2 m2) {
      // Unlike applyOverrides, this skips the base overrides, count and description, writes the
      // account details into the primary location, and calls no listener.
      String name2 = MessageFields.eT.get(m2);
      if (name2 != null) {
         this.name2 = name2;
      }
      String email = MessageFields.detailsEmailField.get(m2);
      if (email != null) {
         getPrimaryLocation().setEmail(email);
      }
      String note = MessageFields.detailsNoteField.get(m2);
      if (note != null) {
         getPrimaryLocation().setNote(note);
      }
      String accountName = MessageFields.detailsNameField.get(m2);
      if (accountName != null) {
         getPrimaryLocation().setName(accountName);
      }
      String entryDisplayName = MessageFields.entryDisplayNameField.get(m2);
      if (entryDisplayName != null) {
         setDisplayName(entryDisplayName);
      }
      String address = MessageFields.af.get(m2);
      if (address != null) {
         setAddress(address);
      }
      String locale = MessageFields.entryLocaleField.get(m2);
      if (locale != null) {
         setLocale(locale);
      }
      // One value is written to two places: the primary location's display name and the entry's
      // email.
      String displayName = MessageFields.ac.get(m2);
      if (displayName != null) {
         getPrimaryLocation().setDisplayName(displayName);
         setEmail(displayName);
      }
      String name = MessageFields.entryNameField.get(m2);
      if (name != null) {
         setName(name);
      }
      String instrument = MessageFields.ai.get(m2);
      if (instrument != null) {
         setPhone(instrument);
      }
      String label = MessageFields.entryLabelField.get(m2);
      if (label != null) {
         this.label = label;
      }
      String description3 = MessageFields.bF.get(m2);
      if (description3 != null) {
         this.description3 = description3;
      }
      Long updateTime = MessageFields.fi.get(m2);
      if (updateTime != null) {
         setTimestamp(updateTime);
      }
   }
}
