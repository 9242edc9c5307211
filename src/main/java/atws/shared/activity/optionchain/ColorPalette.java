package atws.shared.activity.optionchain;

/**
 * The colors that the rows of a table are drawn with, looked up by color id.
 */
public interface ColorPalette {
    int getColor(int colorId);
}
