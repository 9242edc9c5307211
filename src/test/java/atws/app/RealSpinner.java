package atws.app;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * The host's part: as on a device, a spinner's selection reaches its item-selected listener through its real code, after
 * the spinner's layout (posted), not inside setSelection; Robolectric's own shadow calls the listener at once inside
 * setSelection(int). This shadow implements nothing, so each call runs the real code.
 */
@Implements(AbsSpinner.class)
public class RealSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
