package app.contract;

import alerts.Entry;
import app.prompt.ContractInfo;
import app.table.OrderRow;
import data.quote.Quote;

/**
 * One row of a contract list such as a scanner result: the contract picked (its quote), the
 * entry with the row's live values, and the record the list got for it (with the company name).
 */
public class ContractListItem extends OrderRow {

   private final ContractInfo record;
   private final boolean restricted;

   public ContractListItem(Quote contractInfo, Entry entry, ContractInfo record, boolean restricted) {
      super(contractInfo);
      setQuote(entry);
      this.record = record;
      this.restricted = restricted;
   }

   public Quote contractInfo() {
      return (Quote) getSource();
   }

   public ContractInfo record() {
      return record;
   }

   @Override
   public boolean isRestricted() {
      return restricted;
   }

   public boolean isExpanded() {
      return isHighlighted();
   }

   public boolean canExpand() {
      return isExpandable();
   }
}
