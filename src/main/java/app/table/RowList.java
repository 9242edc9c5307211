package app.table;

import app.core.ObjectList;
import app.core.Predicate;

public class RowList extends ObjectList {

   public RowList() {
      this(0);
   }

   public RowList(int size) {
      super(size);
   }

   public Row getRow(int n) {
      return (Row)elementAt(n);
   }

   public void addRows(RowList rows) {
      appendAll(rows);
   }

   /** Index of the first row the predicate accepts, -1 for none. */
   public int findFirst(Predicate predicate) {
      return findIndex(predicate);
   }
}
