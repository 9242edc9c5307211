/*
 * Turns the price wheel editor into a picker where a tap commits a price. The wheel is a single
 * clickable text item showing the current value. A tapped item's text is parsed into the current
 * value and the listener set through setCallback confirms; a tap that finds no price text cancels
 * instead. After the base class builds the wheels, the first wheel's index is pulled back by half
 * the tick scale's fraction digits.
 */
package atws.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.wheeleditor.PriceWheelTextViewContainer;
import atws.shared.activity.wheeleditor.WheelDropDownDialog;

public class ClickablePriceWheelEditor extends PriceWheelEditor {
    private WheelDropDownDialog.WheelDialogListener callback;

    public void setCallback(WheelDropDownDialog.WheelDialogListener callback) {
        this.callback = callback;
    }

    public ClickablePriceWheelEditor(ViewGroup container) {
        super(container);
    }

    @Override
    protected WheelItem createWheel() {
        return createTextItem(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(v);
            }
        }, getWheels()[0].formatValue(getCurrentValue()));
    }

    protected WheelItem createTextItem(View.OnClickListener listener, String text) {
        return new ClickableTextItem(getContainer(), listener, text);
    }

    /**
     * Accepts a container exposing its price text view, or a bare TextView; any other view
     * cancels. setCallback must have been called first, since both branches use the callback.
     */
    protected void onItemClicked(View v) {
        TextView priceView = null;
        if (v instanceof PriceWheelTextViewContainer) {
            priceView = ((PriceWheelTextViewContainer) v).getPriceTextView();
        } else if (v instanceof TextView) {
            priceView = (TextView) v;
        }

        if (priceView != null) {
            applyText(priceView.getText().toString());
        } else {
            callback.onCancel();
        }
    }

    protected void applyText(String text) {
        double currentValue = getCurrentValue();
        // The base parseValue keeps the current value when the text does not parse.
        setCurrentValue(parseValue(text, currentValue));
        callback.onConfirm();
    }

    @Override
    protected PriceWheelAdapter[] createWheels(TickScale tickScale) {
        PriceWheelAdapter[] wheels = super.createWheels(tickScale);
        int fractionDigits = tickScale.getFractionDigits();
        return centerWheels(fractionDigits, wheels);
    }

    protected PriceWheelAdapter[] centerWheels(int fractionDigits, PriceWheelAdapter[] wheels) {
        final PriceWheelAdapter wheel = wheels[0];
        // For example, index 10 with 5 fraction digits gives 10 - 2 = 8. A negative result resets
        // the index to 0 only when the wheel's minimum is above zero; otherwise the index stays.
        int subtract = wheel.getCurrentIndex() - fractionDigits / 2;
        if (subtract >= 0) {
            wheel.setCurrentIndex(subtract);
        } else if (wheel.getMinValue() > 0) {
            wheel.setCurrentIndex(0);
        }
        return wheels;
    }
}
