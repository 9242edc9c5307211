package app.table;

import app.core.ObjectList;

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
}
