/*
 * Callback receiving a new ColorPalette or a changed ToggleState.
 */
package atws.shared.row;

import atws.shared.activity.optionchain.ColorPalette;

public interface RowStyleListener {
    void onStyleChanged(ColorPalette newStyle);
    void onToggleChanged(ToggleState toggle);
}
