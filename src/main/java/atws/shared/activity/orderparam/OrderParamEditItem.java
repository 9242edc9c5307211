/*
 * Base row for order parameters entered through an EditText, with an optional button holder, hint
 * view and extra view looked up by id in the row container. The constructor strips the edit
 * field's styling and wires the ViewHelper built in createHost. That helper's ItemDelegate gives
 * it this row's views and routes committed text to onValueSelected. Visibility switches between
 * the read-only value label and the editing views through onEnabledChanged, which setEnabled and
 * refreshVisibility call with !isInputHidden(). Values that are not accepted are shown as a single
 * space, and Double.MAX_VALUE counts as no value.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.UiUtils;

import app.order.PriceRules;
import app.order.OrderRulesResponse;

import java.util.List;

import static app.core.AppLog.areEqual;
import static com.connection.util.BaseUtils.isNotEmpty;
import static com.connection.util.BaseUtils.isZero;

public abstract class OrderParamEditItem<T> extends EditRow<T> {

    /**
     * Shared by every instance and returned from getTouchRect: a rect spanning -20 to 20 on both
     * axes around the origin.
     */
    private static final Rect touchBounds = new Rect(-20, -20, 20, 20);
    private final EditText editText;
    private final View hintView;
    private final View extraView;
    private final View buttonHolder;
    /**
     * The order entry holder passed in as diffHost; it supplies the order rules and order type
     * rows used below.
     */
    private final OrderEntryDataHolder params;
    /**
     * Assigned only in createHost; the constructor body and dialog dismissal use it, so createHost
     * must have run before them.
     */
    private ViewHelper editHelper;

    public EditText getEditText() {
        return editText;
    }

    protected Button getButton() {
        return (Button) getEditView();
    }

    protected OrderEntryDataHolder getParams() {
        return params;
    }

    @Override
    protected OrderRulesResponse getOrderRules() {
        return params.getOrderRulesHolder().getOrderRules();
    }

    @Override
    protected String getErrorMessage() {
        // Prefers the price rules' error text and falls back to the base message when the rules,
        // the price rules or the text are missing or empty.
        final OrderRulesResponse rules = getOrderRules();
        PriceRules priceRules = rules != null ? rules.getPriceRules() : null;
        String errorText = priceRules != null ? priceRules.getErrorText() : null;
        return isNotEmpty(errorText) ? errorText : super.getErrorMessage();
    }

    protected String formatItem(T value) {  // here we just formatValue
        return formatValue(value);
    }

    /**
     * An id argument of zero means the view is absent, so its field stays null.
     */
    public OrderParamEditItem(OrderEntryDataHolder diffHost, Activity act, List<T> items, View container, int labelId, int valueViewId,
                              int buttonHolderId, int editViewId, int hintViewId, int extraViewId, ValueListener valueListener) {
        super(act, items, container, labelId, valueViewId, valueListener);
        params = diffHost;
        buttonHolder = !isZero(buttonHolderId) ? container.findViewById(buttonHolderId) : null;
        editText = !isZero(editViewId) ? (EditText) container.findViewById(editViewId) : null;
        hintView = !isZero(hintViewId) ? container.findViewById(hintViewId) : null;
        extraView = !isZero(extraViewId) ? container.findViewById(extraViewId) : null;
        editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        editText.setBackgroundDrawable(null);
        editText.setPadding(0, 0, 0, 0);
        // editHelper comes from createHost, so that call must already have happened here or this
        // dereference has no helper.
        editHelper.bindListeners();
        // When a button holder exists, the edit view starts out hidden.
        if (buttonHolder != null) {
            hideHolder();
        }
        editHelper.attachClickListener();
        // On an EnhancedEditText the back key closes the helper's dialog and moves focus to the
        // row's focus view.
        if (editText instanceof EnhancedEditText) {
            ((EnhancedEditText) editText).setBackKeyAction(new Runnable() {
                @Override
                public void run() {
                    editHelper.dismissDialog();
                    getFocusView().requestFocus();
                }
            });
        }
    }

    @Override
    protected ClickDialogController createHost(Activity act) {
        ItemDelegate itemDelegate = new ItemDelegate(act);
        // Both overrides request row focus first, so the row owns focus whether the dialog opens
        // or closes.
        editHelper = new ViewHelper(itemDelegate) {
            @Override
            protected void createDialog(Activity act, View view) {
                requestRowFocus();
                onShow(act, view);
            }

            @Override
            public void dismissDialog() {
                requestRowFocus();
                // A rejected value is cleared first, and the dialog closes only if resetValue
                // reports success; the base resetValue always does.
                if (!isValueAccepted(getValueNow())) {
                    // value not accepted: dismiss only if it could be reset
                    boolean ok = resetValue();
                    if (ok) {
                        super.dismissDialog();
                    }
                } else {
                    super.dismissDialog();
                }
            }
        };
        return editHelper;
    }

    /**
     * Adapts this row to the ViewHelper: the target, down and up views are the button holder, hint
     * and extra views; stepping toggles input visibility; committed text goes to onValueSelected.
     */
    protected class ItemDelegate extends DialogHost implements ViewHelper.Callbacks {
        public ItemDelegate(Activity activity) {
            super(activity);
        }

        @Override
        public View getTargetView() {
            return buttonHolder;
        }

        @Override
        public View getDownView() {
            return hintView;
        }

        @Override
        public View getUpView() {
            return extraView;
        }

        @Override
        public EditText getEditText() {
            return editText;
        }

        @Override
        public void stepValue(boolean increase) {
            setInputVisible(increase);
        }

        @Override
        public void commitText(String value) {
            onValueSelected(value);
        }

        @Override
        public View getActionView() {
            return OrderParamEditItem.this.getFocusView();
        }

        @Override
        public Rect getTouchRect() {
            return touchBounds;
        }

        @Override
        public void onFocusLost() {
            // When focus is lost, the edit text is rebuilt from the current value.
            updateDisplay();
        }

        @Override
        public String getCurrentText() {
            return formatValue(getValue());
        }

        @Override
        public void applyText(String text) {
            OrderParamEditItem.this.setDisplayText(text);
        }
    }

    protected abstract void onValueSelected(String value);

    /**
     * @return raw input view text
     */
    protected String getInputText() {
        // Reads the label when it is showing, otherwise the edit field, otherwise the button, and
        // returns null when none of these exists.
        if (isLabelVisible()) {
            return getValueView().getText().toString();
        } else {
            EditText edit = getEditText();
            if (edit != null) {
                return edit.getText().toString();
            } else {
                return getButton() != null ? getButton().getText().toString() : null;
            }
        }
    }

    @Override
    protected void updateValueView(T value) {
        // A rejected value is written as a single space rather than an empty string.
        String text = isValueAccepted(value) ? formatItem(value) : " ";  // here we write to the label/button
        Button button = getButton();
        if (button != null) {
            button.setText(text);
        }
        setDisplayText(text);
    }

    /**
     * Left empty because this row has no list of choices to fill.
     */
    @Override
    protected void setItems(List<T> list) {// list of values of T type
    }

    @Override
    public void onReset() {
        super.onReset();
        TextView textView = editText;
        if (textView == null) {
            textView = getButton();
        }
        // After the base reset, the edit field (or the button when there is no edit field) is
        // shown only while the row is valid, and is gone otherwise.
        UiUtils.setVisibleOrGone(textView, isRowValid());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Reapplies the label and editing visibility for the new enabled state.
        onEnabledChanged(!isInputHidden());
    }

    @Override
    protected void showValue(T value) {
        // A null or Double.MAX_VALUE value clears the label; any other value is formatted and
        // trimmed.
        getValueView().setText(hasValue(value) ? formatItem(value).trim() : "");
    }

    @Override
    protected void refreshVisibility() {
        super.refreshVisibility();
        onEnabledChanged(!isInputHidden());
    }

    // hide/show EditText & dropDown views
    // here we hide the dropdown button
    @Override
    protected void onEnabledChanged(boolean enabled) {
        if (editText != null) {
            editText.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (hintView != null) {
            hintView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (extraView != null) {
            extraView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (buttonHolder != null) {
            // The edit view is hidden before the holder's own visibility is set, and a true flag
            // also disables clicks through the helper.
            hideHolder();  // here we hide it
            buttonHolder.setVisibility(enabled ? View.GONE : View.VISIBLE);
            if (editHelper != null) {
                editHelper.setClickDisabled(enabled);
            }
        }
        TextView textView = getValueView();
        if (textView != null) {
            textView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    // hide whole editView
    protected void hideHolder() {
        View editView = getEditView();
        if (editView != null) {
            editView.setVisibility(View.GONE);
        }
    }

    protected boolean isInputHidden() {
        return !isLabelVisible() && isEnabled();
    }

    /**
     * Stores the new value. Only when it differs from the previous one (per areEqual) does the row
     * become editable, reset and notify; a TripleListener receives both the new and the old value,
     * and any other listener gets only the new one. The display text is rewritten either way, so
     * updating 1.5 to 1.5 skips notification but still refreshes the text.
     */
    public void updateValue(T value) {
        T currValue = getValue();
        assignValue(value);
        if (!areEqual(value, currValue)) {
            setEditable(true);
            onReset();
            ValueListener listener = getListener();
            if (listener instanceof TripleListener) {
                ((TripleListener) listener).onTripleChanged(this, value, currValue);
            } else {
                listener.onValueChanged(this, value);
            }
        }
        setDisplayText(isValueAccepted(value) ? formatItem(value) : " ");
    }

    /**
     * updateDisplay then rewrites the edit field from getValueNow(), which first parses the input
     * text when the field has focus.
     */
    protected void setDisplayText(String value) {
        if (editText != null) {
            editText.setText(value);
        }
        updateDisplay();
    }

    protected static boolean isValidNumber(Double value) {
        // Both null and Double.MAX_VALUE count as no number.
        return value != null && !areEqual(Double.valueOf(Double.MAX_VALUE), value);
    }

    protected boolean hasValue(T value) {
        // Same test as isValidNumber, applied to a value of type T.
        return value != null && !areEqual(Double.valueOf(Double.MAX_VALUE), value);
    }

    protected void updateDisplay() {
        updateEditText(isValueAccepted(getValueNow()));
    }

    protected void updateEditText(boolean valid) {
        if (getEditText() != null) {        // here we write to the editText (when a number is entered)
            // An unaccepted value shows as a single space, and the label is refreshed in both
            // cases.
            getEditText().setText(valid ? formatItem(getValueNow()) : " ");
        }
        refreshLabel();
    }

    /**
     * The base reset clears the value to null and always succeeds; a subclass that returns false
     * keeps the dialog open on a rejected value.
     */
    protected boolean resetValue() {
        assignValue(null);
        return true;
    }

    protected abstract void setInputVisible(boolean enabled);

    protected abstract void onShow(Activity act, View originatedView);

    public boolean isTouchable() {
        return false;
    }

    /**
     * The price wheel offers the mid price when the order's type rows include MIDPRICE.
     */
    public boolean supportsMidPrice() {
        OrderEntryDataHolder holder = getParams();
        // Returns false without a holder; otherwise it builds an OrderType from the MIDPRICE API
        // name and checks whether the holder's order type rows contain it.
        return holder != null && holder.getOrderTypeRows().contains(new app.order.OrderType(app.order.OrderType2.MIDPRICE.getApiName()));
    }

    @Override
    public T getValueNow() {
        // While the edit field has focus, the typed text is parsed and stored as the current value
        // first, so callers see input that is still in progress.
        if (getEditText().hasFocus()) {
            setCurrentValue(parseText(getInputText()));
        }
        return getValue();
    }
}
