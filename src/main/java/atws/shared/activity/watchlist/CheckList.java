/*
 * Renders a list of checkable items into a LinearLayout, one inflated row per item, and keeps each
 * item's checked flag in step with its CheckBox. Subclasses supply the label and may swap the row
 * layout or react through the onItemChecked and onItemViewBound hooks. populate must run before
 * setSelection, since only populate fills the check box list. getSelection and getCheckedCount
 * read the items, which the check box listeners update.
 */
package atws.shared.activity.watchlist;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import atws.shared.R;
import atws.shared.localization.AppResources;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the value each item wraps and W the item type; items hold their own checked state, so it
 * can be read without the views.
 */
public abstract class CheckList<T, W extends CheckList.CheckItem<T>> {

    /**
     * Held by reference, not copied; the check box listeners write their state back into these
     * same objects.
     */
    private List<W> items;
    /**
     * Parallel to items by index; null until populate runs.
     */
    private List<CheckBox> checkBoxes;

    public List<W> getItems() {
        return items;
    }

    public CheckList(List<W> items) {
        this.items = items;
    }

    public void populate(LinearLayout layout) {
        // Clears the rows of any earlier populate, so repeated calls don't stack duplicate rows.
        layout.removeAllViews();
        checkBoxes = new ArrayList<CheckBox>(items.size());
        for (int i = 0; i < items.size(); i++) {
            final W item = items.get(i);
            View view = View.inflate(layout.getContext(), getItemLayout(), null);

            final CheckBox checkBox = (CheckBox) view.findViewById(AppResources.ViewIds.check_id);
            // The initial state is set before the change listener is attached, so it does not fire
            // onItemChecked.
            checkBox.setChecked(item.isChecked());
            checkBox.setEnabled(!item.isReadOnly());

            String labelText = getLabel(item);

            View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    // Clicking anywhere on the row toggles the box, except for read-only items,
                    // whose box is also disabled.
                    if (!item.isReadOnly()) {
                        checkBox.toggle();
                    }
                }
            };

            checkBox.setText(labelText);
            view.setOnClickListener(clickListener);
            checkBoxes.add(checkBox);
            layout.addView(view);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    item.setChecked(b);
                    onItemChecked(compoundButton, item);
                }
            });
            // Runs after the listener is attached, so a subclass that changes the box here also
            // updates the item and triggers onItemChecked.
            onItemViewBound(view, item);
            item.isReadOnly();
        }
    }

    protected void onItemChecked(CompoundButton compoundButton, W item) {
    }

    protected int getItemLayout() {
        return AppResources.LayoutIds.checklist_item;
    }

    /**
     * Snapshot read from the items, in item order.
     */
    public boolean[] getSelection() {
        boolean[] selection = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            selection[i] = items.get(i).isChecked();
        }
        return selection;
    }

    /**
     * Applies through the check boxes, so each box that changes fires its listener and updates the
     * matching item. A length mismatch is logged and ignored; for example, 3 flags for 4 rows
     * changes nothing.
     */
    public void setSelection(boolean[] selection) {
        if (selection.length != checkBoxes.size()) {
            AppLog.debug("Selection size " + selection.length + " does not match number of items " + checkBoxes.size());
            return;
        }
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setChecked(selection[i]);
        }
    }

    public int getCheckedCount() {
        int count = 0;
        for (W item : getItems()) {
            if (item.isChecked()) {
                count++;
            }
        }
        return count;
    }

    protected void onItemViewBound(View view, W item) {
    }

    protected abstract String getLabel(W item);

    /**
     * Wraps a value with a mutable checked flag and a read-only flag fixed at construction.
     */
    public static class CheckItem<T> {
        private boolean checked;
        private T value;
        private boolean readOnly;

        public T getValue() {
            return value;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public CheckItem(T value, boolean checked, boolean readOnly) {
            this.checked = checked;
            this.value = value;
            this.readOnly = readOnly;
        }
    }
}
