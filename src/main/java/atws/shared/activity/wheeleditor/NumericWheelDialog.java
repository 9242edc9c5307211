/*
 * Wheel drop-down dialog that adds a ValueSelectListener callback type. DoubleWheelEditor builds
 * one for each show and adapts its selection listener to that callback.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

public class NumericWheelDialog extends WheelDropDownDialog {

    public interface ValueSelectListener {
        void onValueSelected(DialogInterface dialog, Double value);
    }

    public NumericWheelDialog(Activity activity, Intent intent, SelectionListener listener, ViewGroup mainContainer, View anchor) {
        super(activity, intent, listener, mainContainer, anchor);
    }
}
