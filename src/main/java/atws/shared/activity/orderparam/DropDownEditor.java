/*
 * Drop-down value editor on top of ClickDialogController; the host supplies the adapter, the label
 * TextView, and the formatting, parsing and measuring of items. Opening the dialog shows an
 * AlertDialog with a single-choice list, sized by measureWidth and placed next to the anchor by
 * UiUtils. Picking a row updates the label and calls onSelectionChanged only when the item differs
 * from lastSelected. selected is what the label shows; lastSelected is the baseline for change
 * detection and moves only through rememberSelection or a changed click. ItemAdapter draws the
 * rows, highlights the selected one and sorts rows into OrderRowType view types.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import atws.shared.localization.AppResources;
import atws.shared.R;
import atws.shared.util.ExpandedTouchDelegate;
import atws.shared.util.UiUtils;

public abstract class DropDownEditor<T> extends ClickDialogController {
    private T selected;
    private T lastSelected;
    private final DropDownHost<T> host;
    /**
     * Sized to the label text dimension and used only for measuring row widths in measureWidth.
     */
    private final TextPaint textPaint = new TextPaint();

    /**
     * Takes a raw DropDownHost and stores it as DropDownHost<T>, so the item type is not checked
     * here.
     */
    public DropDownEditor(DropDownHost host) {
        super(host);
        this.host = host;
        textPaint.setTextSize(AppResources.getDimension(R.dimen.order_entry_label_value_text_size));
    }

    public T getSelected() {
        return selected;
    }

    protected TextPaint getTextPaint() {
        return textPaint;
    }

    protected DropDownHost<T> getHost() {
        return host;
    }

    protected ArrayAdapter<T> getListAdapter() {
        return host.getAdapter();
    }

    /**
     * Returns nothing; when the host has a label, it attaches the click listener and refreshes the
     * label text.
     */
    public void getSelectedView() {
        TextView label = host.getTextView();
        if (label != null) {
            attachListener(label);
            updateText();
        }
    }

    /**
     * Pre-checks the adapter position of selected; getPosition gives -1 when the item is not in
     * the list, and then no row is checked.
     */
    protected void configureBuilder(AlertDialog.Builder builder) {
        ArrayAdapter<T> adapter = getListAdapter();
        builder.setSingleChoiceItems(adapter, adapter.getPosition(selected), dialogClickListener);
    }

    /**
     * which is the row index. Example: with lastSelected "DAY", a click on "GTC" calls
     * onSelectionChanged("DAY", "GTC"); a second click on "GTC" sets the same value again without
     * a callback. The label style then follows host.isEnabled().
     */
    @Override
    protected void onButtonClick(int which) {
        ArrayAdapter<T> adapter = getListAdapter();
        T item = adapter.getItem(which);
        setSelected(item);
        if (lastSelected == null || !lastSelected.equals(item)) {
            T prev = lastSelected;
            lastSelected = item;
            onSelectionChanged(prev, item);
        }
        TextView label = host.getTextView();
        UiUtils.setBoldStyle(label, host.isEnabled());
    }

    /**
     * Empty by default; subclasses override it to react to user changes only.
     */
    protected void onSelectionChanged(T oldValue, T newValue) {

    }

    /**
     * Any position outside 0..count-1, such as -1, selects host.parseItem(" "). The baseline is
     * then updated, so this programmatic choice never fires onSelectionChanged.
     */
    public void selectPosition(int position) {
        ArrayAdapter<T> adapter = getListAdapter();
        selected = position >= 0 && position < adapter.getCount() ? adapter.getItem(position) :
                host.parseItem(" ");
        updateText();
        rememberSelection();
    }

    /**
     * -1 when selected is not in the adapter; ItemAdapter uses this to highlight rows.
     */
    int getSelectedPosition() {
        ArrayAdapter<T> adapter = getListAdapter();
        return adapter.getPosition(selected);
    }

    /**
     * Leaves lastSelected unchanged, so the next click is compared against the earlier baseline.
     */
    public void setSelected(T item) {
        selected = item;
        updateText();
    }

    protected void rememberSelection() {
        lastSelected = selected;
    }

    public void updateText() {
        TextView label = host.getTextView();
        if (label != null) {
            label.setText(host.formatItem(selected));
        }
    }

    @Override
    protected void setClickDisabled(boolean disabled) {
        TextView label = host.getTextView();
        if (label != null) {
            // The label is hidden while clicks are disabled and its own listener removed, so only
            // one view handles the tap.
            label.setVisibility(disabled ? View.GONE : View.VISIBLE);
            if (disabled) {
                label.setOnClickListener(null);
            } else {
                attachListener(label);
            }
        }
        // The parent receives the flag only after the label visibility and listener have been
        // updated.
        super.setClickDisabled(disabled);
    }

    /**
     * Measures the widest row. ItemAdapter measures special rows as empty text, so only normal
     * rows count. Width = widest * 1.2 + 4 * left gap, never below dropItemMinWidth. Example:
     * widest 100 px and gap 8 px give 120 + 32 = 152 px, unless the minimum is larger.
     */
    protected int measureWidth() {
        ArrayAdapter<T> adapter = getListAdapter();
        float w = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            float current = adapter instanceof ItemAdapter ?
                    ((ItemAdapter) adapter).measureItemAt(textPaint, i) :
                    host.measureItem(textPaint, adapter.getItem(i));
            w = Math.max(w, current);
        }
        return Math.max((int) (w * 1.2 + AppResources.getDimensionPixels(R.dimen.order_entry_drop_down_item_left_gap) * 4),
                DropDownBase.dropItemMinWidth);
    }

    @Override
    public ExpandedTouchDelegate getTouchDelegate() {
        // Only when the parent provides a delegate is the label given the host's anchor rect as an
        // extra touch area; without a label or rect, the delegate is returned unchanged.
        ExpandedTouchDelegate delegate = super.getTouchDelegate();
        if (delegate != null) {
            TextView label = host.getTextView();
            if (label != null) {
                Rect clickable = host.getAnchorRect();
                if (clickable != null) {
                    delegate.addTouchArea(label, clickable);
                }
            }
        }
        return delegate;
    }

    @Override
    protected void openDialog(Activity activity, View attach) {
        // The dialog is shown before its list and window are adjusted. The list loses padding,
        // fading edges and dividers, and its parent gets a transparent background.
        AlertDialog.Builder builder = UiUtils.createAlertBuilder(attach.getContext());
        builder.setCancelable(true);
        configureBuilder(builder);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        ListView list = dialog.getListView();
        list.setPadding(0, 0, 0, 0);
        list.setFadingEdgeLength(0);
        list.setDivider(null);
        // Any touch on the window's decor view dismisses the dialog; returning false lets the
        // touch still reach the views below.
        View.OnTouchListener popupTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissDialog();
                return false;
            }
        };
        ((View) list.getParent()).setBackgroundDrawable(new ColorDrawable(AppResources.getColor(android.R.color.transparent)));

        Window window = dialog.getWindow();
        window.getDecorView().setOnTouchListener(popupTouchListener);
        UiUtils.positionPopupWindow(window, attach, measureWidth(), host.getContainer(), DropDownBase.dropRightMargin);
        // Before Lollipop, the window frame is chosen to match the dark or light theme.
        if (!UiUtils.isLollipopOrLater()) {
            window.setBackgroundDrawableResource(UiUtils.isDarkTheme() ? android.R.drawable.dialog_holo_dark_frame :
                    android.R.drawable.dialog_holo_light_frame);
        }
        // The dialog is handed to the parent, which then owns its dismissal.
        setDialog(dialog);
    }

    /**
     * This and the hooks below forward to the host unchanged.
     */
    protected void onShown() {
        host.onShown();
    }

    protected void onDismissed() {
        host.onDismissed();
    }

    protected String getEmptyText() {
        return host.getEmptyText();
    }

    protected void onCleared() {
        host.onCleared();
    }

    /**
     * Supplies everything item-specific; parseItem is used only to build the blank value for an
     * out-of-range selectPosition.
     */
    public interface DropDownHost<T> extends ClickDialogController.ClickDialogHost {
        T parseItem(String text);

        String formatItem(T t);

        float measureItem(TextPaint paint, T item);

        ArrayAdapter<T> getAdapter();

        TextView getTextView();

        Rect getAnchorRect();

        boolean isEnabled();

        void onShown();

        void onDismissed();

        String getEmptyText();

        void onCleared();
    }

    public static class ItemAdapter<T> extends ArrayAdapter<T> {
        private final DropDownEditor<T> owner;
        private final LayoutInflater inflater;

        public ItemAdapter(Context context, int resource, List<T> objects, DropDownEditor<T> owner) {
            this(context, resource, 0, objects, owner);
        }

        public ItemAdapter(Context context, int resource, int textViewResourceId, List<T> objects, DropDownEditor<T> owner) {
            super(context, resource, textViewResourceId, objects);
            this.owner = owner;
            inflater = LayoutInflater.from(context);
        }

        protected DropDownEditor<T> getOwner() {
            return owner;
        }

        protected LayoutInflater getInflater() {
            return inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The text from host.formatItem replaces the adapter's default text when the row view
            // is a TextView.
            String text = owner.host.formatItem(getItem(position));
            View rv = super.getView(position, convertView, parent);
            if (rv instanceof TextView) {
                ((TextView) rv).setText(text);
            }
            applyRowStyle(position, rv, true);
            return rv;
        }

        /**
         * With isPop true, non-selected rows are reset to transparent, because a recycled
         * convertView may still carry the gray highlight.
         */
        protected void applyRowStyle(int position, View view, boolean isPop) {
            if (position == owner.getSelectedPosition()) {
                view.setBackgroundColor(AppResources.getColor(R.color.semi_transparent_gray));
            } else if (isPop) {
                view.setBackgroundColor(AppResources.getColor(android.R.color.transparent));
            }
        }

        /**
         * The row type is found by matching the formatted text to an OrderRowType label; the codes
         * 0..6 stay below getViewTypeCount, which Android requires of view types.
         */
        @Override
        public int getItemViewType(int position) {
            OrderRowType type = OrderRowType.fromLabel(owner.host.formatItem(getItem(position)));
            return type.getCode();
        }

        @Override
        public int getViewTypeCount() {
            return OrderRowType.values().length;
        }

        /**
         * Special rows give empty text, so they measure zero width in measureItemAt.
         */
        public String getTextAt(int row) {
            String row2 = "";
            if (getItemViewType(row) == OrderRowType.NORMAL.getCode()) {
                row2 = owner.host.formatItem(getItem(row));
            }
            return row2;
        }

        public float measureItemAt(TextPaint paint, int pos) {
            String row = getTextAt(pos);
            return paint.measureText(row);
        }
    }
}
