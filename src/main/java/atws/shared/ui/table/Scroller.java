package atws.shared.ui.table;

/**
 * A screen that scrolls its table to a row when the table's model asks for it.
 */
public interface Scroller {
    /** The scroller of a screen that doesn't scroll its table: it does nothing. */
    Scroller NO_OP = new Scroller() {
        @Override
        public void scrollTo(int row) {
        }
    };

    void scrollTo(int row);
}
