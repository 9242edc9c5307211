/*
 * Groups rows under a key that doubles as the storage key, and tracks which row is selected and
 * the last value applied. applyValues maps a stored value onto rows by name and falls back to the
 * detailed (custom) row or the check box row. Row listeners enter through selectRowWithValue and
 * selectRow. Once attachView has bound the section to a tab's view, those calls also notify the
 * tab so it can update and show. Validity is judged only from the selected row.
 */
package atws.activity.combo.chainsettings;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppLog;

import atws.app.R;

public class ChainSettingsSection {
    private final String key;
    private final int titleResId;
    private final int rowsResId;
    private final Activity activity;
    private final ChainSettingsRow[] rows;
    private final boolean checkable;
    /**
     * Last non-empty valid value accepted by selectRowWithValue; applyCurrentValue reapplies it.
     */
    private String currentValue;
    private ChainSettingsTab tab;
    private ViewGroup rowsContainer;
    /**
     * Set at the end of attachView; until then selection changes only update row state, not the
     * tab or focus.
     */
    private boolean attached;

    public String getKey() {
        return key;
    }

    /**
     * The first selected row decides: its detail must be non-empty and pass its validator. With no
     * selected row the section counts as valid, e.g. the display section with its check box
     * cleared.
     */
    public boolean isValid() {
        boolean isValid = true;
        for (ChainSettingsRow row : rows) {
            if (row.isSelected()) {
                isValid = AppLog.isNotEmpty(row.getDetail()) && row.isValueValid();
                break;
            }
        }
        return isValid;
    }

    public boolean isCheckable() {
        return checkable;
    }

    ChainSettingsSection(Activity activity, String key, boolean checkable, ChainSettingsRow[] rows) {
        // Integer.MAX_VALUE marks that the section has no title resource and no own container id.
        this(activity, key, checkable, Integer.MAX_VALUE, Integer.MAX_VALUE, rows);
    }

    ChainSettingsSection(Activity activity, String key, boolean checkable, int titleResId, int rowsResId, ChainSettingsRow[] rows) {
        this.key = key;
        this.titleResId = titleResId;
        this.rowsResId = rowsResId;
        this.rows = rows;
        this.activity = activity;
        this.checkable = checkable;
    }

    public void attachView(ViewGroup view, ChainSettingsTab tab) {
        this.tab = tab;
        // With the sentinel, rows go straight into the given view instead of a sub-container.
        rowsContainer = rowsResId != Integer.MAX_VALUE ? (ViewGroup) view.findViewById(rowsResId) : view;

        TextView title = (TextView) rowsContainer.findViewById(R.id.title);
        if (title != null && titleResId != Integer.MAX_VALUE) {
            title.setText(titleResId);
        }

        LinearLayout rowsLayout = (LinearLayout) rowsContainer.findViewById(R.id.rows);

        for (final ChainSettingsRow row : rows) {
            rowsLayout.addView(row.createView(activity, this));
        }
        attached = true;
    }

    /**
     * Returns null when no row is selected or the selected row's detail fails validation.
     */
    public String getSelectedValue() {
        String selectedValue = null;
        ChainSettingsRow selectedRow = getSelectedRow();
        if (selectedRow != null && selectedRow.isValueValid()) {
            selectedValue = selectedRow.getDetail();
        }
        return selectedValue;
    }

    public ChainSettingsRow getSelectedRow() {
        ChainSettingsRow selectedRow = null;
        for (ChainSettingsRow row : rows) {
            if (row.isSelected()) {
                selectedRow = row;
                break;
            }
        }
        return selectedRow;
    }

    /**
     * Example for strikes: a stored "15" matches no row name, so the custom row gets "15" and is
     * selected. If the value equals a preset's name instead, that preset is selected and the
     * custom row only gets its saved detail back. An empty value selects nothing and just restores
     * the custom detail into the editable row.
     */
    public void applyValues(String value, String detail) {
        if (AppLog.isNotEmpty(value)) {
            ChainSettingsRow detailsRow = null;
            ChainSettingsRow checkableRow = null;
            boolean selected = false;
            for (final ChainSettingsRow row : rows) {
                if (row.isDetailed()) {
                    detailsRow = row;
                }

                if (row.isCheckable()) {
                    checkableRow = row;
                }

                if (AppLog.isSame(value, row.getName())) {
                    selectRowWithValue(row, value);
                    selected = true;
                }
            }

            if (detailsRow != null) {
                if (selected) {
                    detailsRow.setDetail(detail);
                } else {
                    // No row name matched, so the value is treated as a custom entry.
                    selectRowWithValue(detailsRow, value);
                }
            }

            if (checkableRow != null) {
                if (!selected) {
                    // The same fallback applies to a check box row, whose value then decides its
                    // checked state in selectRow.
                    selectRowWithValue(checkableRow, value);
                }
            }

        } else if (AppLog.isNotEmpty(detail)) {
            ChainSettingsRow row = getEditableRow();
            if (row != null) {
                row.setDetail(detail);
            }
        }
    }

    public void clearSelection() {
        for (ChainSettingsRow row : rows) {
            row.setSelected(false);
        }
    }

    public void clearCurrentValue() {
        currentValue = null;
    }

    public void refreshRows() {
        for (final ChainSettingsRow row : rows) {
            row.refresh();
        }
    }

    /**
     * The value is always stored as the detail first, even if it is invalid. A valid non-empty
     * value selects the row and is remembered; an empty or invalid value, such as "0" for custom
     * strikes, leaves the row unselected and only asks the tab to select this section.
     */
    public void selectRowWithValue(ChainSettingsRow row, String value) {
        row.setDetail(value);
        if (AppLog.isNotEmpty(value) && row.isValid(value)) {
            selectRow(row, true);
            currentValue = value;
            if (attached && !row.isDetailed()) {
                // Pulls focus off the custom editor when a preset is chosen; detailed rows keep
                // their own focus.
                row.getFocusView().requestFocus();
            }
        } else {
            if (attached) {
                tab.selectRow(this);
            }
        }
    }

    public boolean applyCurrentValue() {
        boolean result = false;
        // Prefers the row whose detail equals the remembered value; otherwise the last detailed
        // row takes it. Returns false when no value has been remembered or no row qualifies.
        ChainSettingsRow row = findRowByValue();
        if (row != null) {
            row.setDetail(currentValue);
            selectRow(row, true);
            if (attached && !row.isDetailed()) {
                row.getFocusView().requestFocus();
            }
            result = true;
        }
        return result;
    }

    private ChainSettingsRow findRowByValue() {
        if (AppLog.isEmpty(currentValue)) {
            return null;
        }
        ChainSettingsRow anyDetailedRow = null;
        for (ChainSettingsRow row : rows) {
            if (row.isDetailed()) {
                anyDetailedRow = row;
            }
            if (AppLog.isSame(row.getDetail(), currentValue)) {
                return row;
            }
        }
        return anyDetailedRow;
    }

    /**
     * The tab is updated before the selection changes and shown again afterwards. A check box row
     * is selected only when its detail parses as true, so "false" or null leaves it unselected.
     */
    public void selectRow(ChainSettingsRow row, boolean updateUI) {
        if (attached) {
            tab.updateRow(this, updateUI);
        }

        if (row.isCheckable()) {
            row.setSelected(Boolean.parseBoolean(row.getDetail()));
        } else {
            row.setSelected(true);
        }
        if (attached) {
            tab.onShow();
        }
    }

    /**
     * Pushes the editor's current text through the normal validation path, but only while the
     * custom row is the selected one.
     */
    public void commitEditedValue() {
        ChainSettingsRow row = getEditableRow();
        if (row != null && row.isSelected()) {
            selectRowWithValue(row, row.getEditText().getText().toString());
        }
    }

    /**
     * Returns the first detailed row, or null for sections made only of presets or check boxes.
     */
    public ChainSettingsRow getEditableRow() {
        for (ChainSettingsRow row : rows) {
            if (row.isDetailed()) {
                return row;
            }
        }
        return null;
    }
}
