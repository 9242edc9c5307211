/*
 * Table model over rows owned by a RowProvider. getRows asks the provider each time rather than
 * keeping its own copy. Each mutator changes the list first and then fires an event through the
 * subclass's fireRangeEvent or fireIndexEvent.
 */
package app.table;

import app.core.ObjectList;

public abstract class TableModel {

   public static int EVENT_REMOVE = 0;
   public static int EVENT_APPEND = 1;
   public static int EVENT_UPDATE = 2;
   public static int EVENT_MOVE = 3;

   /**
    * Integer.MAX_VALUE, which getRowLimit returns by default.
    */
   public static int NO_INDEX = 0x7fffffff;

   private final RowProvider provider;

   private String filter = "";
   private int sortColumn = 0;

   public TableModel(RowProvider pp) {
      provider = pp;
   }

   public void setFilter(String filter) {
      this.filter = filter;
   }

   protected RowProvider getProvider() {
      return provider;
   }

   public RowList getRows() {
      return provider.getRows();
   }

   public String getFilter() {
      return filter;
   }

   public int getRowLimit() {
      return NO_INDEX;
   }

   public void addRow(ObjectList rl) {
      getRows().appendAll(rl);
      notifyRowsChanged();
   }

   public void notifyRowsChanged() {
      // The append event carries the new total row count, not the number of rows added.
      fireRangeEvent(EVENT_APPEND, getRows().size());
   }

   public void notifyIndexes(int[] indexes) {
      fireIndexEvent(indexes);
   }

   /**
    * The index of every row, so that an index event redraws all of them.
    */
   public int[] getPendingIndexes() {
      int[] indexes = new int[getRowCount()];
      for (int i = 0; i < indexes.length; i++) {
         indexes[i] = i;
      }
      return indexes;
   }

   public void notifyRowChanged(int n) {
      fireRangeEvent(EVENT_UPDATE, n);
   }

   public void clearRows() {
      getRows().removeAllElements();
      // -1 stands for all rows being removed.
      fireRangeEvent(EVENT_REMOVE, -1);
   }

   public int getRowCount() {
      return getRows().size();
   }

   protected abstract void fireRangeEvent(int event, int numRows);
   protected abstract void fireIndexEvent(int[] indexes);

   public boolean isVisible() {
      return true;
   }

   public void removeRow(int n) {
      // An out-of-range index is ignored and no event is fired.
      if (n < getRowCount() && n >= 0) {
         getRows().removeElementAt(n);
         fireRangeEvent(EVENT_REMOVE, n);
      }
   }

   public abstract String getHeader();
   public abstract String getSubtitle();
   public abstract String getFooter();
   
   public void onAttach() {};
   public void onDetach() {};
   
   public void onRefresh() {};
}
