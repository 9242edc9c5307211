/*
 * Shows an alert's conditions as a vertical list of inflated rows, one row per ConditionParcel,
 * inside the editor's ViewGroup. The inner ConditionRows class keeps the parcel list and the child
 * views in step, so index i of one is index i of the other. The outer editor adds, replaces and
 * removes rows, then notifies its value listener. Tapping a row opens a separate condition editor
 * activity, and tapping a row's delete icon goes through the AlertFormBase listener. The
 * checkedRows indices mark rows edited locally: model refreshes leave them alone and onReset shows
 * them in italics.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import alerts2.AlertCategory;
import alerts2.AlertInfo;
import app.core.ObjectList;
import atws.shared.localization.AppResources;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.EditRow.ValueListener;
import atws.shared.connection.Providers;
import atws.shared.connection.PushItem;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;
import app.control.Control;

public class AlertConditionsEditor extends EditRow<ConditionParcel> {

    /**
     * Created only in initHost and has no field initializer, so a value assigned while the
     * superclass constructor runs is kept; the constructor below dereferences it right after
     * super, so it relies on that call having happened.
     */
    private ConditionRows rows;
    /**
     * Indices of rows replaced through setConditionAt. Its initializer runs only after the
     * superclass constructor returns, so any earlier refreshRows call sees null here, which it
     * treats like an empty list.
     */
    private List<Integer> checkedRows = new ArrayList<>();

    public AlertConditionsEditor(Activity activity, ArrayList<ConditionParcel> items, View view, int fieldId, ValueListener valueListener, AlertFormBase listener) {
        super(activity, items, view, fieldId, Integer.MAX_VALUE, valueListener);
        rows.setListener(listener);
    }
    public List<Integer> getCheckedRows() {
        return checkedRows;
    }

    public void setCheckedRows(List<Integer> rows) {
        checkedRows = rows;
    }

    protected int getRowLayoutId() {
        return AppResources.LayoutIds.alert_condition_row;
    }

    private ViewGroup getContainer() {
        return (ViewGroup) getEditView();
    }

    /**
     * Counts the parcels ConditionRows holds, which is the same as the number of row views it has
     * added.
     */
    public int getConditionCount() {
        return rows.getConditions().size();
    }

    /**
     * True only for a non-empty list whose every condition passes hasOnlyDefaultConditions.
     */
    public boolean hasValidConditions() {
        return rows.getConditions().size() > 0 && rows.hasOnlyDefaultConditions();
    }

    /**
     * Unwraps each parcel's condition into a new ObjectList in row order, so position in the list
     * matches the on-screen row index.
     */
    public ObjectList toConditionList() {
        ObjectList list = new ObjectList();
        for (ConditionParcel parcel : rows.getConditions()) {
            list.add(parcel.getCondition());
        }
        return list;
    }

    /**
     * The row list's editable flag follows validity rather than setEditable; it decides whether
     * the editor activity opens in edit mode and whether delete icons are shown.
     */
    @Override
    public void setValid(boolean b) {
        super.setValid(b);
        rows.setEditable(b);
    }

    @Override
    public void setEditable(boolean editable) {
        // Leaving edit mode drops the record of locally edited rows, so the next refresh may
        // overwrite any row and nothing stays italic.
        if (!editable) {
            checkedRows.clear();
        }
        super.setEditable(editable);
    }

    @Override
    protected String formatValue(ConditionParcel parcel) {
        return AlertInfo.describe(parcel.getCondition());
    }

    @Override
    public void onReset() {
        rows.highlightRows(checkedRows, isValid());
        super.onReset();
    }

    @Override
    protected void initHost(Activity activity, List<ConditionParcel> list) {
        // The edit view is the container the row views are added to, so it must be a ViewGroup
        // (see getContainer).
        rows = new ConditionRows(getContainer(), activity, this.isValid(), getRowLayoutId());
        setItems(list);
    }

    @Override
    protected void setItems(List<ConditionParcel> dropdowns) {
        rows.refreshRows(dropdowns, checkedRows);
    }

    @Override
    protected void refreshVisibility() {
        rows.setClickLocked(isLabelVisible());
    }

    @Override
    public void applyModel(Object model) {
        // The model must be an AlertInfo; a null condition list becomes an empty parcel list.
        setItems(toParcels(((AlertInfo) model).getConditions()));
    }

    private static ArrayList<ConditionParcel> toParcels(ObjectList conditions) {
        ArrayList<ConditionParcel> parcels = new ArrayList<>();
        if (conditions != null) {
            for (Object cond : conditions) {
                parcels.add(new ConditionParcel((AlertInfo.Condition) cond));
            }
        }
        return parcels;
    }

    @Override
    protected ConditionParcel parseText(String value) {
        // This editor carries a list of conditions rather than one parsed value, so parseText and
        // getValue both return null.
        return null;
    }

    /**
     * Like parseText, there is no single value to return, so callers get null here as well.
     */
    @Override
    public ConditionParcel getValue() {
        return null;
    }

    @Override
    public ConditionParcel getValueNow() {
        return null;
    }

    /**
     * Rows draw their own text in ConditionRows.bindText, so this and showValue have nothing to
     * update.
     */
    @Override
    protected void updateValueView(ConditionParcel value) {
    }

    /**
     * A non-null conjunction is stored as the logic bind on the row that was last until now,
     * linking it to the new row.
     */
    public void addCondition(ConditionParcel parcel, String conjunction) {
        rows.addRow(parcel, conjunction);
        getListener().onValueChanged(1, null);
    }

    public void setConditionAt(int row, ConditionParcel parcel) {
        // Passing null removes the row instead, but the index is still added to checkedRows below.
        rows.updateRow(row, parcel);
        if (!checkedRows.contains(row)) {
            checkedRows.add(row);
        }
        getListener().onValueChanged(2, null);
    }

    public void removeCondition(int row) {
        // Removing a row moves every later row up by one, so stored indices above it drop by one
        // to keep pointing at the same rows. Example: checked [1, 3, 4], remove 3 → [1, 4] → [1,
        // 3].
        rows.removeRow(row);
        checkedRows.remove(Integer.valueOf(row));
        for (int i = 0; i < checkedRows.size(); i++) {
            if (checkedRows.get(i) > row) {
                checkedRows.set(i, checkedRows.get(i) - 1);
            }
        }
        // Each kind of change (add, set, remove) reports a different first argument to the
        // listener.
        getListener().onValueChanged(3, null);
    }
    @Override
    protected void showValue(ConditionParcel value) {}

    /**
     * Owns the parcel list and the matching child views of the container; every mutation changes
     * both at the same index so indexOf on the list gives the view position.
     */
    private static class ConditionRows {

        private boolean editable;
        /**
         * Layout inflated for each row; it must contain the condition text view, the separator and
         * the delete icon looked up below.
         */
        private final int rowLayoutId;
        private ViewGroup container;
        private LayoutInflater inflater;
        private Activity activity;
        private List<ConditionParcel> conditions;
        /**
         * Set after construction through setListener; delete-icon clicks call it, so it must be
         * set before any row can be deleted.
         */
        private AlertFormBase listener;
        private boolean clickLocked;

        private ConditionRows(ViewGroup container, Activity activity, boolean editable, int rowLayoutId) {
            this.container = container;
            inflater = LayoutInflater.from(activity);
            this.activity = activity;
            this.conditions = new ArrayList<>();
            this.editable = editable;
            this.rowLayoutId = rowLayoutId;
        }

        private List<ConditionParcel> getConditions() {
            return conditions;
        }

        private void setEditable(boolean editable) {
            this.editable = editable;
        }

        private void setClickLocked(boolean clickLocked) {
            this.clickLocked = clickLocked;
        }

        /**
         * Returns false if any condition has logic bind "a" or has a category other than QUINARY;
         * QUATERNARY is also allowed, but only when the config enables it.
         */
        private boolean hasOnlyDefaultConditions() {
            boolean hasQuaternary = Control.getInstance().getConfig().hasQuaternary();
            for (ConditionParcel parcel : conditions) {
                if ("a".equals(parcel.getCondition().getLogicBind())) {
                    return false;
                }
                int category = parcel.getCondition().getCategoryId();
                if (category != AlertCategory.QUINARY.getId()) {
                    if (!(hasQuaternary && category == AlertCategory.QUATERNARY.getId())) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * The list entry and the child view are removed at the same index to keep them aligned.
         */
        private void removeRow(int index) {
            container.getChildAt(index);
            conditions.remove(index);
            container.removeViewAt(index);

            // The new last row has no following row, so its logic bind is set to "n" and its text
            // is redrawn to show that.
            int rowCount = conditions.size();
            if (rowCount > 0) {
                int lastRow = rowCount - 1;
                ConditionParcel lastCond = conditions.get(lastRow);
                View lastRowView = container.getChildAt(lastRow);
                lastCond.getCondition().setLogicBind("n");
                bindText(lastRowView, lastCond);
            }
        }

        private void setListener(AlertFormBase listener) {
            this.listener = listener;
        }

        private void addRow(final ConditionParcel condition, String conjunction) {
            // Each row's tag holds its parcel, so the shared click listener can find which
            // condition was tapped.
            final View row = inflater.inflate(rowLayoutId, null);
            bindText(row, condition);
            row.setTag(condition);
            row.setOnClickListener(rowClickListener);
            int rowCount = conditions.size();
            // The first row hides its separator; later rows keep theirs.
            if (rowCount > 0) {
                if (conjunction != null) {
                    int lastRow = rowCount - 1;
                    ConditionParcel lastCond = conditions.get(lastRow);
                    View lastRowView = container.getChildAt(lastRow);
                    lastCond.getCondition().setLogicBind(conjunction);
                    bindText(lastRowView, lastCond);
                }
            } else {
                row.findViewById(AppResources.ViewIds.separator).setVisibility(View.GONE);
            }
            conditions.add(condition);
            container.addView(row);

            // The delete button is shown or hidden by the inverse of the current editable flag,
            // fixed when the row is added.
            UiUtils.setVisibleOrGone(bindDeleteButton(condition, row), !editable);
        }

        private void updateRow(int rowIdx, ConditionParcel condition) {
            // A null parcel means the row is to be removed, not replaced.
            if (condition == null) {
                removeRow(rowIdx);
            } else {
                conditions.set(rowIdx, condition);
                View row = container.getChildAt(rowIdx);
                row.setTag(condition);
                bindText(row, condition);
                // The delete handler is rebound because the old one captured the previous parcel,
                // and its index lookup would fail for the new one.
                bindDeleteButton(condition, row);
            }
        }

        private void bindText(View row, ConditionParcel condition) {
            TextView textView = row.findViewById(AppResources.ViewIds.text_view_condition);
            textView.setText(conditionText(condition));
        }

        private ImageButton bindDeleteButton(final ConditionParcel condition, View row) {
            ImageButton button = row.findViewById(AppResources.ViewIds.delete_icon);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is looked up at click time rather than captured, so it stays right
                    // after earlier rows have been removed.
                    int idx = conditions.indexOf(condition);
                    listener.onRemove(idx);
                    listener.onChanged();
                }
            });
            return button;
        }

        private String conditionText(ConditionParcel parcel) {
            return AlertInfo.describe(parcel.getCondition());
        }

        /**
         * With no checked rows, everything is rebuilt from items without conjunctions. Otherwise
         * existing rows are updated in place, skipping checked indices so local edits survive;
         * this path reads items by the current row count and does not add or trim rows.
         */
        private void refreshRows(List<ConditionParcel> items, List<Integer> rows) {
            if (rows == null || rows.isEmpty()) {
                clearRows();
                if (items != null) {
                    for (ConditionParcel parcel : items) {
                        addRow(parcel, null);
                    }
                }
            } else {
                for (int i = 0; i < conditions.size(); i++) {
                    if (!rows.contains(i)) {
                        updateRow(i, items.get(i));
                    }
                }
            }
        }

        /**
         * Each child is unregistered from the activity's context menu before the views are
         * dropped.
         */
        private void clearRows() {
            conditions.clear();
            int childs = container.getChildCount();
            for (int idx = 0; idx < childs; idx++) {
                activity.unregisterForContextMenu(container.getChildAt(idx));
            }
            container.removeAllViews();
        }

        private void highlightRows(List<Integer> rows, boolean valid) {
            final int rowCount = container.getChildCount();
            for (int idx = 0; idx < rowCount; idx++) {
                TextView nameTxt = container.getChildAt(idx).findViewById(AppResources.ViewIds.text_view_condition);
                // Typeface.create keeps the current family and changes only the style. Example:
                // checked [0, 2] and valid gives italic rows 0 and 2 and normal row 1.
                nameTxt.setTypeface(Typeface.create(nameTxt.getTypeface(), (rows.contains(idx) && valid) ? Typeface.ITALIC : Typeface.NORMAL));
            }
        }

        /**
         * The parcel, its row index and the edit flag go into the intent. The activity starts only
         * when the condition's category id maps to a supported AlertCategory, so a null parcel or
         * an unknown category does nothing.
         */
        private void openEditor(ConditionParcel condition, int idx) {

            Intent intent = new Intent(this.activity, Providers.getNavigation().getConditionEditorActivity());
            intent.putExtra("CONDITION_PARCELABLE", condition);
            intent.putExtra("CONDITION_INDEX", idx);
            intent.putExtra("EDIT_MODE", editable);
            AlertCategory category = condition != null ? AlertCategory.fromId(condition.getCondition().getCategoryId()) : null;
            if (category != null && category.isSupported()) {
                PushItem item = Providers.getPushItem(this.activity);
                // When a PushItem is available it launches the intent; otherwise the activity
                // starts it for a result, and both use the EDIT_CONDITION request code.
                if (item != null) {
                    item.launch(intent, RequestCodes.EDIT_CONDITION);
                } else {
                    this.activity.startActivityForResult(intent, RequestCodes.EDIT_CONDITION);
                }
            }
        }

        // Ignores clicks while locked or within two seconds of the previous one.
        private View.OnClickListener rowClickListener = new View.OnClickListener() {
            // One listener instance is shared by every row, so this two-second window covers taps
            // on different rows, not just repeats on one.
            private final long interval = TimeUnit.SECONDS.toMillis(2);
            private long lastClick = 0;

            @Override
            public void onClick(View view) {
                if (clickLocked || (System.currentTimeMillis() - lastClick) <= interval) {
                    return;
                }
                // The time is recorded only for clicks that get through, so ignored taps do not
                // extend the window.
                lastClick = System.currentTimeMillis();
                ConditionParcel parcel = (ConditionParcel) view.getTag();
                int idx = conditions.indexOf(parcel);
                openEditor(parcel, idx);
            }
        };
    }
}
