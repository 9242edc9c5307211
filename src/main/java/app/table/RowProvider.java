/*
 * Supplies the RowList that TableModel reads on every call.
 */
package app.table;

public abstract class RowProvider {
   
   public abstract RowList getRows();
}
