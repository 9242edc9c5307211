package atws.shared.ui.component;

/**
 * The items of a wheel and the index of the current one.
 */
public interface WheelDataAdapter {
    /** The text of the item, null outside the items. */
    String getItem(int index);

    int getItemCount();

    /** How many items the wheel shows at once. */
    int getVisibleItems();

    int getCurrent();

    void setCurrent(int current);

    /** The slot of the shown items that holds the current one. */
    int getOffset();

    /** The index of the item with the longest text, by which the wheel takes its width. */
    int getMaxIndex();
}
