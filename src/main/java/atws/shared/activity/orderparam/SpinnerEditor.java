/*
 * Provides a generic spinner-based order row: the adapter, the item list and the selected item are
 * kept in step as items and values change. Selections made in the spinner update the value view
 * and notify the listener only when the selection actually changes. setItems keeps the previous
 * choice by matching formatted text.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import app.core.AppLog;

/**
 * Parent for all editors with spinner.
 * Parameters:
 *    label - name of the row
 *    spinner - main widget of the row
 *
 */

public abstract class SpinnerEditor<T> extends  EditRow<T> {

    public SpinnerEditor(Activity activity, ArrayList<T> list, View view, int spinner,
            int value, ValueListener listener) {
        super(activity, list, view, spinner, value, listener);
    }

    protected List<T> getItems() {
        return items;
    }

    private Spinner getSpinner() {
        return (Spinner) getEditView();
    }

    protected class ItemAdapter extends ArrayAdapter<T> {
        public ItemAdapter (Context context, int textViewResourceId, int drop_down_item, List<T> objects) {
            // A drop-down item id of 0 selects the default spinner_dropdown text view inside the
            // row layout.
            super(context, textViewResourceId, drop_down_item == 0 ? R.id.spinner_dropdown : drop_down_item, objects);
            setDropDownViewResource(R.layout.multiline_drop_down);
        }

        /**
         * The closed spinner always shows the formatted current value, whatever the position, and
         * uses italics when isRowValid is true.
         */
        @Override public View getView(final int position,final  View convertView,final  ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTypeface(tv.getTypeface(), isRowValid() ?  Typeface.ITALIC : Typeface.NORMAL);
                T value = getValueNow();
                String format = formatValue(value);
                tv.setText(format);
            }
            return v;
        }
    }

    @Override protected void initHost(Activity activity, List<T> initItems) {
        items = initItems;
        // The adapter gets its own copy of the list, while items keeps the caller's list; setValue
        // adds to both.
        adapter = createAdapter(activity, new ArrayList<>(initItems));

        getSpinner().setAdapter(adapter);

        getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                T selected = (T) parent.getItemAtPosition(position);
                if (getValueView() != null) {
                    getValueView().setText(formatValue(selected));
                }
                // Repeated selection of an equal item updates only the value view. A
                // TripleListener also receives the previously selected item, which is null on the
                // first selection.
                if (selectedItem == null || !selectedItem.equals(selected)) {
                    T unselected = selectedItem;
                    selectedItem = selected;
                    ValueListener listener = getListener();
                    if (listener instanceof TripleListener) {
                        ((TripleListener) listener).onTripleChanged(SpinnerEditor.this, selected, unselected);
                    } else {
                        listener.onValueChanged(SpinnerEditor.this, selected);
                    }
                }
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    protected ItemAdapter createAdapter(Activity activity, List<T> initItems) {
        return new ItemAdapter(activity, R.layout.order_spinner_item, 0, initItems);
    }

    protected void updateItems(List<T> items) {
        // A null list leaves the current items in place.
        if (items != null) {
            this.items = items;
        }
    }

    @Override public void setItems(final List<T> items) {
        // The Runnable runs at once on the calling thread.
        new Runnable() {
            @Override public void run() {
                updateItems(items);
                Object current = getSpinner().getSelectedItem();
                String currentText = current == null || current instanceof String ? (String) current : formatValue((T) current);

                // Change notifications are held back while the adapter is refilled and are sent
                // once at the end.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                if (SpinnerEditor.this.items != null && !SpinnerEditor.this.items.isEmpty()) {
                    boolean selected = false;
                    for (T item : SpinnerEditor.this.items) {
                        String formatted = formatValue(item);
                        adapter.add(item);
                        // The previous choice is kept by comparing formatted text: if "LMT" was
                        // shown and a new item formats as "LMT", that first match becomes the
                        // selection.
                        if (!selected && formatted.equals(currentText)) {
                            current = item;
                            showValue(item);
                            selected = true;
                        }
                    }
                    if (selected && current != null) {
                        selectedItem = (T) current;
                        showValue(selectedItem);
                        getSpinner().setSelection(adapter.getPosition(selectedItem));
                    } else if (adapter.getCount() > 0) {
                        // Final chance to select the appropriate item - select the first available one
                        selectedItem = adapter.getItem(0);
                        showValue(selectedItem);
                        getSpinner().setSelection(0);
                    } else {
                        // When the items list is empty or null, the adapter stays empty and the
                        // selected item is left unchanged.
                        selectedItem = null;
                    }
                }
                // The row can only be edited when there is more than one choice.
                setEnabled(adapter.getCount() > 1);
                adapter.notifyDataSetChanged();
            }
        }.run();
    }

    protected boolean containsItem(T item) {
        return items.contains(item);
    }

    @Override public void setValue(T item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        // An item that is not in the list is added to both the list and the adapter, so the
        // spinner can select it.
        if (item != null && !containsItem(item)) {
            items.add(item);
            if (adapter != null) {
                adapter.add(item);
            }
        }
        super.setValue(item);
    }

    @Override protected void updateValueView(T selectedString) {
        int selection = getSpinner().getSelectedItemPosition();

        selectedItem = selectedString;
        // The spinner is moved only when the item is in the adapter and not already selected.
        int item = selectedString == null ? -1 : adapter.getPosition(selectedItem);
        if (item >= 0 && item != selection) {
            getSpinner().setSelection(item);
        }
    }

    @Override public T getValueNow() {
        // While the label is visible, the stored value is used instead of the spinner selection.
        if (isLabelVisible()) {
            return getValue();
        }

        Object orderType = getSpinner().getSelectedItem();

        // A String in the spinner is parsed with parseText and logged as an alert.
        if (orderType instanceof String) {
            orderType = parseText((String) orderType);
            AppLog.logAlert(String.format("OrderParamItemSpinner.getValue: spinner contains String type value '%s'", orderType));
        }

        return (T) orderType;
    }

    @Override public void onReset() {
        super.onReset();
        adapter.notifyDataSetChanged();
    }

    private ArrayAdapter<T> adapter;
    private List<T> items;
    private T selectedItem;
}
