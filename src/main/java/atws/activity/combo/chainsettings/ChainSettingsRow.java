/*
 * One selectable option inside a section: a radio button row, a check box row, or a detailed row
 * whose EditText takes a custom value checked by an optional validator. The inherited key, name
 * and detail give the option its identity and current value; the detail is what the section
 * compares, validates and saves. createView inflates the row and wires listeners that call back
 * into the owning section, and refresh then syncs the check state, text and invalid marker from
 * selected and detail.
 */
package atws.activity.combo.chainsettings;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.AppLog;

import atws.app.R;
import atws.shared.persistent.OptionChainFilter;
import atws.shared.persistent.PersistentEntry;
import atws.shared.util.UiUtils;

class ChainSettingsRow extends PersistentEntry {
    private int inputType;

    private EditText editText;
    private TextView valueView;

    private RadioButton radioButton;
    private CheckBox checkBox;

    /**
     * Looked up only for radio button rows; check box rows leave it null.
     */
    private View invalidIndicator;

    /**
     * The layout's hidden focus requester; moving focus here takes focus away from a custom
     * editor.
     */
    private View focusView;
    private ValueValidator validator;

    /**
     * True if the row is shown with a check box instead of a radio button.
     */
    private boolean checkable = false;
    /**
     * Set by the owning section; refresh copies it onto the radio button or check box.
     */
    private boolean selected;
    private ViewGroup rowGroup;
    private ChainSettingsSection section;

    interface ValueValidator {
        boolean validate(String value);
    }

    public ChainSettingsRow(String key) {
        // The key doubles as the displayed name, as used for the standard deviation presets.
        this(key, key);
    }

    public ChainSettingsRow(OptionChainFilter filter) {
        this(filter.getKey(), filter.getLabel());
    }

    public ChainSettingsRow(String key, String name) {
        this(key, name, false, 1, null, false);
    }

    /**
     * The name becomes "true" or "false". For the check box row in the display section it is
     * "true", so a stored value "true" matches it by name in ChainSettingsSection.applyValues and
     * selects it.
     */
    public ChainSettingsRow(String key, boolean checkable) {
        this(key, String.valueOf(checkable), false, 1, null, checkable);
    }

    public ChainSettingsRow(String key, String name, boolean detailed, int inputType, ValueValidator validator, boolean checkable) {
        super(key, name, detailed);
        this.inputType = inputType;
        this.validator = validator;
        this.checkable = checkable;
    }

    /**
     * Must be called before refresh or the getters for the views, since those fields are only set
     * here.
     */
    public View createView(final Activity activity, final ChainSettingsSection section) {
        this.section = section;
        ViewGroup inflateRoot = (ViewGroup) activity.getLayoutInflater().inflate(getLayoutResId(), null, false);
        setRowGroup(inflateRoot);
        // For detailed rows the value view is the editor itself, so updateText writes the detail
        // into the EditText.
        valueView = (TextView) rowGroup.findViewById(isDetailed() ? R.id.valueEditor : R.id.value);
        setFocusView(inflateRoot.findViewById(R.id.hidden_focus_requester));
        if (checkable) {
            checkBox = (CheckBox) inflateRoot.findViewById(R.id.expiry_checkbox);
        } else {
            radioButton = (RadioButton) inflateRoot.findViewById(R.id.radioButton);
            invalidIndicator = rowGroup.findViewById(R.id.invalid_indicator);
        }

        if (isDetailed()) {
            editText = (EditText) inflateRoot.findViewById(R.id.valueEditor);
            editText.setInputType(inputType);

            UiUtils.setEnterKeyAction(editText, new UiUtils.EditorActionHandler() {
                @Override
                public void onEditorAction2(EditText view) {
                    // Pressing enter commits the typed text as this row's value and redraws all
                    // rows of the section.
                    section.selectRowWithValue(ChainSettingsRow.this, view.getText().toString());
                    section.refreshRows();
                }
            }, R.id.valueEditor, inflateRoot.findViewById(R.id.hidden_focus_requester));

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    final EditText et = (EditText) v;
                    final String value = et.getText().toString();
                    if (hasFocus) {
                        // Gaining focus selects this row: with its text as the value when that
                        // text is non-empty and valid, otherwise without a value and without a UI
                        // update.
                        if (AppLog.isNotEmpty(value) && isValid(value)) {
                            section.selectRowWithValue(ChainSettingsRow.this, value);
                        } else {
                            section.selectRow(ChainSettingsRow.this, false);
                        }

                        // Runs after the current focus change has been handled.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Editable editable = et.getText();
                                if (editable.length() > 0) {
                                    editable.replace(0, 1, editable.subSequence(0, 1), 0, 1);
                                    et.selectAll();
                                }
                            }
                        });
                    } else {
                        // Losing focus stores the typed text as the detail even if it is invalid;
                        // validity is judged later from the detail.
                        setDetail(value);
                        UiUtils.hideSoftInput(activity, et.getWindowToken());
                    }
                }
            });

            // Touches on the editor are also forwarded to the radio button.
            UiUtils.forwardTouchEvents(editText, new View[]{radioButton});
        } else {
            inflateRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving focus first takes it off any custom editor, which makes that editor
                    // store its text.
                    getFocusView().requestFocus();
                    if (checkable) {
                        boolean isChecked = !checkBox.isChecked();
                        checkBox.setChecked(isChecked);
                        // A check box row's value is the string form of its new state, which
                        // selectRow parses back into the selection.
                        section.selectRowWithValue(ChainSettingsRow.this, String.valueOf(isChecked));
                    } else {
                        section.selectRowWithValue(ChainSettingsRow.this, getDetail());
                        section.refreshRows();
                    }
                }
            });
        }
        refresh();
        return inflateRoot;
    }

    public void refresh() {
        boolean selected = isSelected();
        if (checkable) {
            checkBox.setChecked(selected);
        } else {
            radioButton.setChecked(selected);
        }
        updateText();
        // The marker ends up shown only when the detail is non-empty and fails the validator, e.g.
        // custom strikes "0"; an empty detail shows no marker.
        setInvalidIndicatorVisible(AppLog.isEmpty(getDetail()) || isValueValid());
    }

    public boolean isValueValid() {
        return isValid(getDetail());
    }

    private void updateText() {
        if (isDetailed()) {
            if (getDetail() != null) {
                valueView.setText(getDetail());
            }
        } else {
            if (checkable) {
                if (getDetail() != null) {
                    valueView.setText(getName());
                }
            } else {
                // Plain preset rows show their display text.
                valueView.setText(getDisplayText());
            }
        }
        valueView.setVisibility(View.VISIBLE);
    }

    public boolean isValid(String value) {
        // Rows without a validator accept any value, including null.
        return validator == null || validator.validate(value);
    }

    public EditText getEditText() {
        return editText;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getLayoutResId() {
        return checkable ? R.layout.chain_settings_checkbox_row : R.layout.chain_settings_row;
    }

    public ViewGroup getRowGroup() {
        return rowGroup;
    }

    public void setRowGroup(ViewGroup rowGroup) {
        this.rowGroup = rowGroup;
    }

    private void setInvalidIndicatorVisible(boolean visible) {
        UiUtils.setVisibleOrGone(invalidIndicator, !visible);
    }

    public View getFocusView() {
        return focusView;
    }

    public void setFocusView(View focusView) {
        this.focusView = focusView;
    }

    public boolean isCheckable() {
        return checkable;
    }
}
