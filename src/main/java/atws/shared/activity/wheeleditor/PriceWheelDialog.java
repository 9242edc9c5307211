/*
 * Price wheel dialog whose OK action reports the wheel's value to a SelectionListener, and skips
 * the report while the wheel holds no usable value. initWheel creates the wheel during the parent
 * constructor. loadInitInfo then limits its range from the TickScale passed in the intent under
 * the init_info key. After the dialog is shown, the wheels are reloaded once after a short delay.
 */
package atws.shared.activity.wheeleditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import app.core.AppLog;

import atws.shared.R;
import atws.shared.ui.component.PriceWheelEditor;
import atws.shared.ui.component.TickScale;
import atws.shared.ui.component.WheelPicker;

import text.TextTemplates;

/**
 * Wheel based editor for prices.
 * Uses a wheel that disables the OK button while the value is not valid.
 */
public class PriceWheelDialog extends WheelEditorDialog<Double> {
    /**
     * Assigned by initWheel while the parent constructor runs. It has no initializer, so this
     * class's field initialization does not overwrite that assignment.
     */
    private PriceWheelEditor wheel;
    private final Handler handler = new Handler();
    /**
     * Reloads the wheels only if a wheel exists; show posts this 200 ms after the dialog appears.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (wheel != null) {
                wheel.reloadWheels();
            }
        }
    };
    private final SelectionListener listener;

    public interface SelectionListener {
        void onValueSelected(DialogInterface dialog, Double value);
    }

    public PriceWheelDialog(Context context, Intent intent, SelectionListener listener) {
        super(context, intent);
        this.listener = listener;
        // Runs after the parent constructor, so the wheel created by initWheel is already there.
        // Without a wheel, the intent is ignored.
        loadInitInfo(intent);
    }

    protected void setWheel(PriceWheelEditor wheel) {
        this.wheel = wheel;
    }

    @Override
    protected WheelPicker<Double> getWheel() {
        return wheel;
    }

    @Override
    protected void initWheel(final ViewGroup mainContainer) {
        final Button okButton = (Button) findViewById(R.id.button_ok);
        wheel = new OkButtonWheel(mainContainer, okButton);
    }

    protected void loadInitInfo(Intent intent) {
        if (wheel != null) {
            final TickScale initInfo = (TickScale)intent.getParcelableExtra("atws.activity.wheeleditor.init_info");
            wheel.limitRange(initInfo);
        }
    }

    public static class OkButtonWheel extends PriceWheelEditor {
        private final Button okButton;

        public OkButtonWheel(ViewGroup mainContainer, Button okButton) {
            super(mainContainer);
            this.okButton = okButton;
        }

        protected boolean hasValue() {
            Double val = getDoubleValue();
            return val != null && !AppLog.isNullOrUnset(val);
        }

        @Override
        protected void setText(CharSequence text) {
            super.setText(text);
            // Each text change re-checks the value. An unusable value disables OK and shows a
            // short toast; a usable one re-enables OK only if it was off.
            if (!hasValue()) {
                okButton.setEnabled(false);
                Toast.makeText(container.getContext(), TextTemplates.getText(TextTemplates.ENTER_VALID_VALUE), Toast.LENGTH_SHORT).show();
            } else if (!okButton.isEnabled()) {
                okButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void commitValue() {
        // Refreshing first makes both the check and the reported value reflect the wheel's latest
        // state.
        refreshWheel();
        // With no wheel, or an OkButtonWheel holding a null or unset value, the commit stops
        // without calling the listener, and the dialog stays open.
        if (wheel == null || (wheel instanceof OkButtonWheel && !((OkButtonWheel) wheel).hasValue())) {
            return;
        }
        listener.onValueSelected(PriceWheelDialog.this, getWheel().getValue());
    }

    protected void refreshWheel(){
        getWheel().notifyChanged();
    }

    @Override
    public void show() {
        super.show();
        handler.postDelayed(refreshRunnable, 200);
    }
}
