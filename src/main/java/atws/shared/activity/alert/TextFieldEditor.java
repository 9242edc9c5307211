/*
 * Base for edit rows whose value is the raw text of an EditText: the typed string is both the
 * value and its display form, so parsing and formatting pass it through unchanged. initHost
 * attaches a watcher that reports every text change to the row's listener, together with the
 * assigned value. showValue and onReset switch the field between editable and read-only, or hide
 * it, based on the label and row validity.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.EditRow.ValueListener;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.util.UiUtils;

public abstract class TextFieldEditor extends EditRow<String> {

    public TextFieldEditor(Activity activity, View view, int fieldId, int textSize, ValueListener valueListener) {
        // Passes null as the item list; this row has no list, and setItems ignores its argument.
        super(activity, null, view, fieldId, textSize, valueListener);
    }

    private EditText getEditText() {
        return (EditText) getEditView();
    }

    @Override
    public String getValue() {
        return getEditText().getText().toString();
    }

    @Override
    protected void showValue(String s) {
        // While the label is visible the field is disabled and cannot take focus, so it cannot be
        // typed into.
        getEditText().setEnabled(!isLabelVisible());
        getEditText().setFocusable(!isLabelVisible());
        getEditText().setText(s);
    }
    @Override
    public void setValueText(String text) {
        showValue(text);
    }

    @Override
    protected void initHost(Activity activity, List<String> list) {
        getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Fires after every edit, including text set through showValue, and passes the new
                // text with the currently assigned value.
                getListener().onValueChanged(editable.toString(), getAssignedValue());
            }
        });
    }

    @Override
    public String getValueNow() {
        return getValue();
    }

    @Override
    protected void updateValueView(String value) {
    }

    @Override
    public void onReset() {
        super.onReset();
        // Runs after the superclass reset and hides the text field entirely when the row is not
        // valid.
        UiUtils.setVisibleOrGone(getEditText(), isRowValid());
    }

    @Override
    protected String parseText(String value) {
        return value;
    }

    @Override
    protected void setItems(List<String> items) {
    }

    @Override
    protected String formatValue(String value) {
        return value;
    }
}
