package atws.shared.ui.component;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.shared.R;

/** The wheel's minus button steps the price down to the scale's first tick, not only to one step. */
@RunWith(RobolectricTestRunner.class)
public class PriceWheelEditorTest {

    @Test
    public void minusStepsDownToTheScalesStart() {
        LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
        EditText field = new EditText(container.getContext());
        field.setId(R.id.edit_wheel);
        container.addView(field);
        LinearLayout holder = new LinearLayout(container.getContext());
        holder.setId(R.id.layout_wheel_holder);
        container.addView(holder);
        Button minus = new Button(container.getContext());
        minus.setId(R.id.button_minus);
        container.addView(minus);
        PriceWheelEditor editor = new PriceWheelEditor(container);
        // a wheel of prices from 0 by 1, on 10: the minus button ("-10") steps it down by 10
        editor.setRange(new TickScale(10.0, 1.0).setStart(0).setFractionDigits(5));
        minus.performClick();
        assertEquals("-10 0.0", minus.getText() + " " + field.getText());
    }
}
