package atws.shared.ui.table;

/**
 * A cell that can take the width left over in its row.
 */
public interface ResizableCell {
    /** Gives the cell the extra width (pixels) beyond the width of its column. */
    default void setExtraWidth(int extraWidth) {
        resize(extraWidth);
    }

    /** As setExtraWidth, for the cells that size themselves through it. */
    default void resize(int extraWidth) {
    }

    /** Gives the cell the padding width of the row's theme as extra width. */
    default void setWidth(int width) {
        setExtraWidth(width);
    }
}
