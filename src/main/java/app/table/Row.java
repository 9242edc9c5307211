/*
 * Base class for table rows. It stores the model, key and the selection and highlight flags, while
 * the other hooks return neutral defaults for subclasses to override. isActive2 and
 * isActionAllowed both follow isExpired.
 */
package app.table;

import ar.valsarex.Callback;
import atws.shared.row.ToggleState;

import java.util.List;

public abstract class Row<T extends Callback, P> {


   private T model;
   
   private String key;
   
   private boolean selected = false;
   private boolean highlighted = false;
   
   public boolean isSelected() { return selected; }

   public boolean isHighlighted() { return highlighted;}

   public boolean isActive2() { return !isExpired(); }

   public T getModel() { return model; }

   public void setSelected(boolean selected) { this.selected = selected; }

   public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }

   public void setModel(T model) { this.model = model; }
   
   /**
    * Falls back to formatTitle, which returns null unless overridden.
    */
   public String formatSubtitle(int col, ToggleState ts) {
      return formatTitle(col, ts);
   }
   
   public void setKey(String key) { this.key = key; }
   
   public String getKey() { return key; }
   public String formatTitle(int col, ToggleState ts) {
      return null;
   }
   public boolean isExpired() {
      return false;
   }
   public boolean isActionAllowed() {
      return !isExpired();
   }
   public boolean hasChildren() {
      return false;
   }
   public boolean isExpandable() {
      return false;
   }
   public String getTooltip() {
      return null;
   }
   public P getExtra() {
      return null;
   }
   public Object getValue() {
      return null;
   }
   public <RowType extends Row> List<RowType> getChildren() {
      return null;
   }
}
