/*
 * Row that holds a fixed text string.
 */
package app.table;

public class TextRow extends RowBase {

   private final String text;

   public String getText() {
      return text;
   }

   public TextRow(String text) {
      this.text = text;
   }

}
