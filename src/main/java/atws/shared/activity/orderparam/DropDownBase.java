/*
 * Generic combo-box row that keeps a source item list, a filtered adapter and a drop-down editor,
 * all sharing the current selection. initHost copies the items into the adapter and selects the
 * current value or the first entry; setItems rebuilds the adapter through the optional filter and
 * selects again. When the row is read-only, disabled, or has at most one item and an accepted
 * value, plain value text replaces the editable view. The popup host sends formatting, parsing and
 * show/dismiss events back to this row.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import app.control.Control;
import app.order.PriceRules;
import app.order.OrderRulesResponse;
import app.core.AppLog;
import app.core.Predicate;

/**
 * Implements combo box logic (drop down list).
 */
public abstract class DropDownBase<T> extends EditRow<T> {
    static final int dropItemMinWidth = AppResources.getDimensionPixels(R.dimen.wheel_for_drop_item_min_width);
    static final int dropRightMargin = AppResources.getDimensionPixels(R.dimen.dialog_drop_dwn_right_margin);
    /**
     * The wide variant spans 80 pixels horizontally (from -60 to 20) instead of 40, so it reaches
     * further to the left of the anchor.
     */
    static final Rect DEFAULT_TOUCH_RECT = new Rect(-20, -20, 20, 20);
    static final Rect WIDE_TOUCH_RECT = new Rect(-60, -20, 20, 20);
    private OrderRulesResponse m_rules;
    private Predicate m_filter;
    private ArrayAdapter<T> m_adapter;
    private DropDownEditor<T> m_editor;
    /**
     * Extra item appended after the filtered items; it is kept until clearPendingItem.
     */
    private T m_pending;
    private List<T> m_items;
    private T m_selected;
    private final TextView m_textView;

    public DropDownBase(final ViewHost viewHost, List<T> items, View content, int editID, int valueID, int labelID,
            ValueListener valueListener) {
        super(viewHost.getActivity(), items, content, editID, valueID, valueListener, viewHost);
        // Integer.MAX_VALUE as labelID means the row has no label view, and the field stays null.
        m_textView = labelID != Integer.MAX_VALUE ? (TextView) content.findViewById(labelID) : null;
        // This relies on createHost having already assigned m_editor by this point; if it is still
        // null, this line throws a NullPointerException.
        m_editor.getSelectedView();
    }

    protected void setRules(OrderRulesResponse rules) {
        m_rules = rules;
    }

    void setFilter(Predicate filter) {
        m_filter = filter;
    }

    protected DropDownEditor<T> getEditor() {
        return m_editor;
    }

    protected List<T> getItems() {
        return m_items;
    }

    Predicate getFilter() {
        return m_filter;
    }

    @Override
    protected OrderRulesResponse getOrderRules() {
        return m_rules;
    }

    protected ArrayAdapter<T> getAdapter() {
        return m_adapter;
    }

    @Override
    protected ClickDialogController createHost(Activity activity) {
        m_editor = createEditor(createHostImpl(activity));
        return m_editor;
    }

    protected DropDownEditor<T> createEditor(DropDownHostImpl host) {
        return new DropDownEditorImpl(host);
    }

    protected DropDownHostImpl createHostImpl(Activity activity) {
        return new DropDownHostImpl(activity);
    }

    protected DropDownEditor.ItemAdapter<T> createItemAdapter(Activity activity, List<T> items, DropDownEditor<T> view) {
        return new DropDownEditor.ItemAdapter<T>(activity, R.layout.order_entry_spinner_item_new, items, view);
    }

    @Override
    protected void initHost(final Activity activity, final List<T> items) {
        m_items = items;
        // The adapter gets its own copy of the list, so clearing and filtering the adapter in
        // setItems leaves m_items untouched.
        m_adapter = createItemAdapter(activity, new ArrayList(items), m_editor);
        T value = getValueNow();
        if (value != null) {
            m_editor.setSelected(value);
        } else {
            m_editor.selectPosition(0);
        }
    }

    protected void onSelectionChanged(T prev, T selected) {
        ValueListener listener = getListener();
        if (listener instanceof TripleListener) {
            ((TripleListener) listener).onTripleChanged(this, selected, prev);
        } else {
            listener.onValueChanged(this, selected);
        }

        // Plain text is shown when the row is read-only (label visible), or when the selection is
        // in the adapter and the adapter holds at most one item, leaving nothing to choose.
        boolean needUpdate = isLabelVisible() || allowsEmpty() && isValueAccepted(selected);
        if (needUpdate) {
            getValueView().setText(formatValue(selected));
            onEnabledChanged(true);
        }
    }

    protected void setItemList(List<T> items) {
        if (items != null) {
            m_items = items;
        }
    }

    @Override
    public void setItems(final List<T> items) {
        // The Runnable runs immediately on the calling thread, so the rebuild is synchronous.
        new Runnable() {
            @Override
            public void run() {
                setItemList(items);
                T currentValue = m_editor.getSelected();
                m_adapter.setNotifyOnChange(false);
                m_adapter.clear();
                // Worked example: items [A, B, C], a filter that rejects B, and current selection
                // B give adapter [A, C]. B is not found, so A is selected at position 0. With
                // current selection C, C stays selected at position 1. A null or empty list leaves
                // the adapter empty and m_selected unchanged.
                if (m_items != null && !m_items.isEmpty()) {
                    boolean currentFound = false;
                    for (T item : m_items) {
                        if (m_filter == null || m_filter.test(item)) {
                            m_adapter.add(item);
                            if (!currentFound && AppLog.isSameValue(currentValue, item)) {
                                currentFound = true;
                                showValue(item);
                            }
                        }
                    }
                    if (currentFound && currentValue != null) {
                        m_selected = currentValue;
                        showValue(m_selected);
                        m_editor.selectPosition(m_adapter.getPosition(m_selected));
                    } else if (m_adapter.getCount() > 0) {
                        m_selected = m_adapter.getItem(0);
                        showValue(m_selected);
                        m_editor.selectPosition(0);
                    } else {
                        m_selected = null;
                    }
                }
                // The pending item is added after filtering, so it is listed even if the filter
                // would reject it.
                addPendingItem();
                refreshLabel();
                m_adapter.notifyDataSetChanged();
            }
        }.run();
    }

    void setPendingItem(T item) {
        // Only the first pending item is kept; later calls are ignored until clearPendingItem
        // resets the field.
        if (m_pending == null) {
            m_pending = item;
            addPendingItem();
        }
    }

    void clearPendingItem() {
        m_pending = null;
    }

    private void addPendingItem() {
        if (Control.getInstance().stopAuth().isAllowed() && m_pending != null) {
            m_adapter.add(m_pending);
        }
    }

    protected boolean containsItem(T value) {
        return m_items.contains(value);
    }

    /**
     * A value missing from m_items is appended to the source list, not to the adapter, before the
     * base class stores it. A null value is stored without changing the list.
     */
    @Override public void setValue(T value) {
        if (m_items == null) {
            m_items = new ArrayList<T>();
        }
        if (value != null && !containsItem(value)) {
            m_items.add(value);
        }

        super.setValue(value);

        boolean needUpdate = isLabelVisible() || isValueAccepted(value) && allowsEmpty();

        onEnabledChanged(needUpdate);
    }

    @Override public boolean isValueAccepted(T ctrl) {
        // A value is accepted only if the filtered adapter contains it.
        return m_adapter.getPosition(ctrl) >= 0;
    }

    @Override
    protected void updateValueView(T selected) {
        int prevSpinnerPos = m_editor.getSelectedPosition();
        m_selected = selected;
        // Null maps to position -1. selectPosition is called only when the position actually
        // moves; otherwise only the displayed text is refreshed.
        int newSpinnerPos = selected == null ? -1 : m_adapter.getPosition(m_selected);
        if (newSpinnerPos != prevSpinnerPos) {
            m_editor.selectPosition(newSpinnerPos);
        } else {
            m_editor.updateText();
        }
        refreshLabel();
    }

    @Override public T getValueNow() {
        T result = m_editor.getSelected();
        T value = getValue();
        // A read-only row with no editor selection falls back to the stored value from getValue.
        return isLabelVisible() && result == null ? value : result;
    }

    @Override
    public void onReset() {
        super.onReset();
        m_adapter.notifyDataSetChanged();
        UiUtils.setBoldStyle(m_textView, isRowValid());
    }

    @Override
    protected void refreshVisibility() {
        super.refreshVisibility();
        boolean needUpdate = isLabelVisible() || isValueAccepted(getValueNow()) && allowsEmpty();
        onEnabledChanged(needUpdate);
    }

    @Override
    public void setEnabled(boolean enabledState) {
        super.setEnabled(enabledState);
        // A disabled row also shows plain value text instead of the editor.
        boolean needUpdate = isLabelVisible() || !enabledState || isValueAccepted(getValueNow()) && allowsEmpty();
        onEnabledChanged(needUpdate);
    }

    @Override
    protected void onEnabledChanged(boolean showView) {
        // When showView is true, the editable view is hidden, the value text is shown and clicks
        // on the editor are blocked; false does the opposite.
        getEditView().setVisibility(showView ? View.GONE : View.VISIBLE);
        getValueView().setVisibility(showView ? View.VISIBLE : View.GONE);
        if (m_editor != null) {
            m_editor.setClickDisabled(showView);
        }
    }

    @Override
    public void setVisible(boolean f) {
        super.setVisible(f);
        if (f) {
            refreshEditor();
        }
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        refreshEditor();
    }

    protected void refreshEditor() {
        m_editor.updateText();
    }

    public void syncSelection() {
        // The editor selection is set from the current value, or to position 0 when there is none,
        // and is then stored with rememberSelection.
        if (getValueNow() != null) {
            m_editor.setSelected(getValueNow());
        } else {
            m_editor.selectPosition(0);
        }
        m_editor.rememberSelection();
    }

    @Override
    protected String getErrorMessage() {
        OrderRulesResponse rules = getOrderRules();
        PriceRules orderRules = rules != null ? rules.getPriceRules() : null;
        String errorText = orderRules != null ? orderRules.getErrorText() : null;
        // Error text from the order rules' price rules takes precedence. With no rules, no price
        // rules or empty text, the base message is used.
        if(AppLog.isNotEmpty(errorText)) {
            return errorText;
        }else {
            return super.getErrorMessage();
        }
    }

    protected boolean allowsEmpty() {
        // Example: 0 or 1 adapter items give true, 2 or more give false. A single-choice list is
        // therefore shown as plain text once its value is accepted.
        return m_adapter.getCount() <= 1;
    }

    /**
     * By default each of these hooks only logs that the call is unsupported, and getPresetName
     * returns an empty string.
     */
    protected void openIBot() {
        logUnsupported("openIBotActivity");
    }

    protected void openPreset() {
        logUnsupported("openPresetEditor");
    }

    protected String getPresetName() {
        logUnsupported("getOrderPresetName");
        return "";
    }

    protected void openDecisionMaker() {
        logUnsupported("openDecisionMakerEditor");
    }

    private void logUnsupported(final String name) {
        AppLog.info(String.format("%s isn't supported by %s", name, getClass().getName()));
    }

    /**
     * The item that stands for a text not in the list; by default the parsed text.
     */
    protected T parseItem(String name) {
        return parseText(name);
    }

    /**
     * Popup host that answers the drop-down editor from this row: anchor view, adapter, label,
     * touch areas and item text. onShown, onDismissed, getEmptyText and onCleared are routed to
     * the overridable hooks above.
     */
    protected class DropDownHostImpl extends DialogHost implements DropDownEditor.DropDownHost<T> {
        public DropDownHostImpl(Activity activity) {
            super(activity);
        }

        @Override
        public View getTargetView() {
            return getEditView();
        }

        @Override
        public ViewGroup getContainer() {
            return getViewHost().getContainer();
        }

        @Override
        public ArrayAdapter<T> getAdapter() {
            return m_adapter;
        }

        @Override
        public boolean isEnabled() {
            return isRowValid();
        }

        @Override
        public TextView getTextView() {
            return m_textView;
        }

        public Activity getHostActivity() {
            return getViewHost().getActivity();
        }

        @Override
        public Rect getTouchRect() {
            return DEFAULT_TOUCH_RECT;
        }

        @Override
        public Rect getAnchorRect() {
            return WIDE_TOUCH_RECT;
        }

        @Override
        public String formatItem(T item) {
            return formatValue(item);
        }

        @Override
        public T parseItem(String text) {
            return DropDownBase.this.parseItem(text);
        }

        @Override
        public void onShown() {
            openIBot();
        }

        @Override
        public void onDismissed() {
            openPreset();
        }

        @Override
        public String getEmptyText() {
            return getPresetName();
        }

        @Override
        public void onCleared() {
            openDecisionMaker();
        }

        @Override
        public float measureItem(TextPaint paint, T item) {
            // Width is measured on the formatted text, the same text the list displays.
            return paint.measureText(formatItem(item));
        }
    }

    /**
     * Requests row focus before the dialog opens and on each selection change, then notifies the
     * row and refreshes the text and the label.
     */
    protected class DropDownEditorImpl extends DropDownEditor<T> {
        public DropDownEditorImpl(DropDownHostImpl impl) {
            super(impl);
        }

        @Override
        protected void openDialog(Activity activity, View anchor) {
            requestRowFocus();
            super.openDialog(activity, anchor);
        }

        @Override
        protected void onSelectionChanged(T prev, T selected) {
            requestRowFocus();
            DropDownBase.this.onSelectionChanged(prev, selected);
            updateText();
            refreshLabel();
        }
    }
}
