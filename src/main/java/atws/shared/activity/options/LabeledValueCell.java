/*
 * A value cell whose root is a child view, with a label text view set from a string resource or
 * cleared.
 */
package atws.shared.activity.options;

import android.view.View;
import android.widget.TextView;

import atws.shared.localization.AppResources;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.util.UiUtils;

/**
 * Value cell with a label.
 */
public class LabeledValueCell extends ValueCell {

    public LabeledValueCell(final View view, int valueId, int labelId, PrivacyMode privacyMode) {
        // The view found by valueId becomes the cell root, and the value text is looked up inside
        // it.
        super(view.findViewById(valueId), AppResources.ViewIds.value, privacyMode);
        TextView tv = UiUtils.findTextViewById(getView(), AppResources.ViewIds.label);
        // A label id of zero or below clears the label instead of loading a resource.
        if (labelId > 0) {
            tv.setText(labelId);
        } else {
            tv.setText("");
        }
    }

}
