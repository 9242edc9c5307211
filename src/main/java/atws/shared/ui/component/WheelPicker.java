/*
 * Base for pickers made of a text field, plus and minus buttons and a row of wheels, all found by
 * id inside the given container. Typed text is committed through notifyChanged, which hands it to
 * onTextEntered on Enter, on the keyboard's Done action and before either button's step runs.
 * Wheel movement reaches subclasses only through onWheelChanged. Subclasses call setupWheels after
 * construction to label the buttons, prepare the text field and add one wheel per data adapter.
 */
package atws.shared.ui.component;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.util.UiUtils;

public abstract class WheelPicker<T> {
    private EditText editText;
    /**
     * Scratch buffer exposed to subclasses through getBuffer.
     */
    private final StringBuffer buffer = new StringBuffer();
    protected final ViewGroup container;
    private ViewGroup wheelHolder;
    /**
     * One listener serves both buttons and tells them apart by id. Typed text is committed first,
     * so the step starts from what the user entered.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            notifyChanged();
            if (v.getId() == R.id.button_plus) {
                onPlusClicked();
            } else if (v.getId() == R.id.button_minus) {
                onMinusClicked();
            }
        }
    };
    protected abstract void onPlusClicked();
    protected abstract void onMinusClicked();
    protected abstract void onEditTextReady(EditText editText);

    public WheelPicker(ViewGroup container) {
        this.container = container;
        // The edit field is optional, and each use of it checks for null. The wheel holder is not
        // checked and must exist for setupWheels and the refresh methods.
        editText = (EditText) container.findViewById(R.id.edit_wheel);
        wheelHolder = (ViewGroup) this.container.findViewById(R.id.layout_wheel_holder);
        if (editText != null) {
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter is consumed, so the soft keyboard closes and the
                    // value commits once per press. Every other key falls through to default
                    // handling.
                    if (v.getId() == R.id.edit_wheel &&
                            event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                UiUtils.hideSoftInput(container.getContext(), editText.getWindowToken());
                                notifyChanged();
                                return true;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                // Other editor actions return false and keep their default behavior.
	                if (actionId == EditorInfo.IME_ACTION_DONE) {
		                UiUtils.hideSoftInput(container.getContext(), editText.getWindowToken());
		                notifyChanged();
		                return true;
	                }
	                return false;
                }
            });
        }
    }

    protected StringBuffer getBuffer() {
        return buffer;
    }

    protected ViewGroup getContainer() {
        return container;
    }

    public View findView(int viewId) {
        return container.findViewById(viewId);
    }

    /**
     * The holder is cleared first, so a repeat call replaces the wheels instead of adding more.
     * Each wheel gets the configured visible row count and the shared change listener.
     */
    protected void setupWheels(WheelConfig config, WheelDataAdapter... adapters) {
        if (editText != null) {
            onEditTextReady(editText);
        }
        setButtonLabel(config.getMinusLabel(), R.id.button_minus);
        setButtonLabel(config.getPlusLabel(), R.id.button_plus);
        wheelHolder.removeAllViews();
	    for (WheelDataAdapter adapter : adapters) {
		    WheelItem wheel = createWheel();
		    wheel.setAdapter(adapter);
		    wheel.setVisibleItems(config.getVisibleCount());
		    wheel.setChangeListener(wheelListener);
		    wheelHolder.addView(wheel);
	    }
    }

    protected WheelItem createWheel() {
        return new WheelItem(container.getContext());
    }

    protected void setText(CharSequence wheelText) {
	    if (editText != null) {
	        editText.setText(wheelText);
        }
    }

    public static class WheelConfig {
        private final String minusLabel, plusLabel;
        private final int visibleCount;

        public String getMinusLabel() {
            return minusLabel;
        }

        public String getPlusLabel() {
            return plusLabel;
        }

        public int getVisibleCount() {
            return visibleCount;
        }

        public WheelConfig(String minusLabel, String plusLabel, int visibleCount) {
            this.minusLabel = minusLabel;
            this.plusLabel = plusLabel;
            this.visibleCount = visibleCount;
        }
    }

    /**
     * Layouts without this button are skipped silently.
     */
    private void setButtonLabel(String text, int viewId) {
        Button button = (Button) container.findViewById(viewId);
	    if (button != null) {
            button.setText(text);
            button.setOnClickListener(clickListener);
        }
    }

    /**
     * Each child is cast to WheelItem, so the holder must contain only wheels added by
     * setupWheels.
     */
    public void refreshWheels() {
        for (int i = 0; i < wheelHolder.getChildCount(); i++) {
            ((WheelItem) wheelHolder.getChildAt(i)).refresh();
        }
    }

    public void reloadWheels() {
        for (int i = 0; i < wheelHolder.getChildCount(); i++) {
            ((WheelItem) wheelHolder.getChildAt(i)).refresh();
        }
    }

    public void notifyChanged() {
        // Without the edit field there is no typed text to commit.
        if (editText != null) {
            onTextEntered(editText.getText());
        }
    }

    protected abstract void onTextEntered(CharSequence text);
    public abstract T getValue();
    protected abstract void onWheelChanged();
    /**
     * Field initializers run before the constructor body, so this listener is set by the time
     * subclasses call setupWheels.
     */
    private final ItemChangeListener wheelListener = new ItemChangeListener() {
        @Override
        public void onItemChanged(WheelItem wheel, int oldValue, int newValue) {
            onWheelChanged();
        }
    };
}
