/*
 * Wheel dialog for a numeric order parameter that also offers two special text choices, hidden and
 * show all, as tappable views beside the wheel. The wheel is a DecimalWheelPicker customised in
 * initWheel, which runs inside the parent constructor, before this constructor's body. Values are
 * converted through the OrderParamItemNumber data source. A tap on either special view parses that
 * view's label through the data source and reports it to the selection listener. When the dialog
 * opens, the special view matching the current text is highlighted.
 */
package atws.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.activity.orderparam.OrderParamItemNumber;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.ClickableTextItem;
import atws.shared.ui.component.DecimalWheelPicker;
import atws.shared.ui.component.PriceWheelAdapter;
import atws.shared.ui.component.TickScale;
import atws.shared.ui.component.WheelItem;
import atws.shared.ui.component.WheelPicker;

/**
 * Decimal wheel editor with two additional fields.
 */
public class DropDownWheelEditor extends NumericWheelDialog {
    private final OrderParamItemNumber dataSource;
    /**
     * Set by the wheel's createWheel hook. The field has no initializer, so a value assigned
     * during the parent constructor is kept.
     */
    private ClickableTextItem dropDownWheel;

    public DropDownWheelEditor(Activity activity, Intent intent, final SelectionListener listener,
                               ViewGroup mainContainer, OrderParamItemNumber dataSource, View anchor) {
        super(activity, intent, listener, mainContainer, anchor);
        ((DecimalWheelPicker) getWheel()).setScale(dataSource.getStep());
        String value = AppLog.emptyIfNull(dataSource.getText()).trim();
        // The current text is copied into the wheel item only if the wheel has already created
        // that item.
        if (dropDownWheel != null) {
            dropDownWheel.setText(value);
        }
        this.dataSource = dataSource;
        // Shared by both special views. The tapped label is parsed by the data source and passed
        // on, with this dialog as the DialogInterface.
        View.OnClickListener specialValueListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double newValue = DropDownWheelEditor.this.dataSource.parseValue(((TextView) v).getText().toString());
                listener.onValueSelected(DropDownWheelEditor.this, newValue != null ? newValue : null);
            }
        };
        WheelPicker<Double> pickerWheel = getWheel();
        View hidden = pickerWheel.findView(R.id.hidden);
        hidden.setOnClickListener(specialValueListener);
        View showAll = pickerWheel.findView(R.id.show_all);
        showAll.setOnClickListener(specialValueListener);
        // Highlights the special view that matches the current text, checking hidden first. A
        // numeric value highlights neither view.
        if (AppLog.equalsIgnoreEmpty(value, OrderParamItemNumber.hiddenText)) {
            hidden.setBackgroundDrawable(AppResources.getDrawable(R.drawable.oe_drop_down_popup_selection_bg));
        } else if (AppLog.equalsIgnoreEmpty(value, OrderParamItemNumber.showAllText)) {
            showAll.setBackgroundDrawable(AppResources.getDrawable(R.drawable.oe_drop_down_popup_selection_bg));
        }
    }

    @Override
    protected int getAvailableHeight(Intent intent) {
        // Reserves two item heights for the hidden and show-all views, so the wheel gets that much
        // less space.
        return super.getAvailableHeight(intent) - 2 * getItemHeight();
    }

    @Override
    protected ViewGroup createContentView(Context context) {
        int id = R.layout.wheel_for_display_drop_down_new;
        return (ViewGroup) LayoutInflater.from(context).inflate(id, null);
    }

    @Override
    protected void initWheel(ViewGroup mainContainer) {
        setWheel(new DecimalWheelPicker(mainContainer, 1.0) {
            @Override
            protected PriceWheelAdapter[] createWheels(TickScale shownStep) {
                PriceWheelAdapter wheelsToReturn[] = {new PriceWheelAdapter(shownStep) {
                    @Override
                    public int getMaxIndex() {
                        // Widens the wheel column to at least the trimmed length of the longer
                        // special label, so either label fits.
                        return Math.max(Math.max(super.getMaxIndex(), OrderParamItemNumber.showAllText.trim().length()), OrderParamItemNumber.hiddenText.trim().length());
                    }
                }};
                centerWheels(shownStep.getFractionDigits(), wheelsToReturn);
                return wheelsToReturn;
            }

            @Override
            protected double parseValue(CharSequence text, double dflt) {
                String s = text.toString();
                Double newValue = AppLog.isNotEmpty(s) ? DropDownWheelEditor.this.dataSource.parseValue(s) : Double.valueOf(dflt);
                // Empty text falls back to the default. The parsed value is truncated to a whole
                // number, so 12.7 becomes 12.0, and a null from the data source becomes
                // Double.MAX_VALUE.
                return newValue != null ? newValue.intValue() : Double.MAX_VALUE;
            }

            @Override
            protected WheelItem createWheel() {
                WheelItem wheel = super.createWheel();
                DropDownWheelEditor.this.dropDownWheel = (ClickableTextItem) wheel;
                return wheel;
            }

            @Override
            public void setRange(TickScale shownStep) {
                // Drops two fraction digits and starts at one step before the parent sets the
                // range. For example, a scale with 2 fraction digits is shown with 0.
                shownStep.setFractionDigits(shownStep.getFractionDigits() - 2);
                shownStep.setStart(shownStep.getStep());
                super.setRange(shownStep);
            }
        });
    }
}
