package atws.shared.row;

import atws.shared.activity.optionchain.RowStyle;

/**
 * Callback for changes to a row's style or its toggle state.
 */
public interface RowStyleListener {
    void onStyleChanged(RowStyle newStyle);
    void onToggleChanged(ToggleState toggle);
}
