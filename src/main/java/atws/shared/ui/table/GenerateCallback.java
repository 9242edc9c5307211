package atws.shared.ui.table;

/**
 * Callbacks of the table's row layouts.
 */
public final class GenerateCallback {

    /** A row layout that tells whether its columns scroll sideways. */
    public interface LayoutListener {
        boolean isScrollable();
    }

    private GenerateCallback() {
    }
}
