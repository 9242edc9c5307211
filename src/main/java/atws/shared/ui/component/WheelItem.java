/*
 * Shows a window of an adapter's items in a vertical LinearLayout inside this FrameLayout and
 * turns vertical drags into steps of the adapter's current index. The adapter owns the current
 * index; refresh rebuilds every item view from it, while scrollBy clamps, stores and redraws
 * before telling the change listener. Text size and padding are read only when item views are
 * created, so call refresh after changing them.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One wheel of a picker: shows the visible items of its adapter around the current one, and steps the
 * current item as it is dragged up or down, telling the change listener.
 */
public class WheelItem extends FrameLayout {
    private final LinearLayout m_layout;
    private WheelDataAdapter m_adapter;
    private ItemChangeListener m_changeListener;
    /**
     * One slot until setVisibleItems sets more; refresh also never shows fewer than one.
     */
    private int m_visibleItems = 1;
    private int m_textSize;
    private int m_extraPadding;
    /**
     * Y at which the last whole step was counted, so a partial drag carries over into the next
     * move event.
     */
    private float m_lastY;

    /** The text view of an item and the view that holds it. */
    public static class ItemHolder {
        private final TextView m_textView;
        private final View m_view;

        public ItemHolder(TextView textView, View view) {
            m_textView = textView;
            m_view = view;
        }

        public TextView getTextView() {
            return m_textView;
        }

        public View getView() {
            return m_view;
        }
    }

    public WheelItem(Context context) {
        super(context);
        m_layout = new LinearLayout(context);
        m_layout.setOrientation(LinearLayout.VERTICAL);
        addView(m_layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Runs from the constructor, so an override runs before the subclass's own field
        // initializers.
        applyResources(context.getResources());
    }

    public LinearLayout getLayout() {
        return m_layout;
    }

    public WheelDataAdapter getAdapter() {
        return m_adapter;
    }

    public void setAdapter(WheelDataAdapter adapter) {
        m_adapter = adapter;
        refresh();
    }

    public void setVisibleItems(int visibleItems) {
        m_visibleItems = Math.max(1, visibleItems);
        refresh();
    }

    public void setChangeListener(ItemChangeListener listener) {
        m_changeListener = listener;
    }

    public void setTextSize(int textSizePx) {
        m_textSize = textSizePx;
    }

    public void setExtraPadding(int extraPadding) {
        m_extraPadding = extraPadding;
    }

    /** Sets the text size and paddings of the items from the resources; subclasses take their own. */
    protected void applyResources(Resources r) {
        // Converts 4 dp to pixels, e.g. 8 px at density 2.0.
        m_extraPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics()));
    }

    /** Makes the view of one item. */
    protected ItemHolder inflateItemView(LayoutInflater layoutInflater) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        return new ItemHolder(textView, textView);
    }

    protected ItemHolder createItem() {
        ItemHolder holder = inflateItemView(LayoutInflater.from(getContext()));
        TextView textView = holder.getTextView();
        // Zero means unset: the view keeps its own text size.
        if (m_textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
        }
        textView.setPadding(textView.getPaddingLeft(), m_extraPadding, textView.getPaddingRight(), m_extraPadding);
        return holder;
    }

    /** Shows the items around the current one again, as the adapter has them now. */
    public void refresh() {
        // Every refresh drops the old item views, so listeners set on them must be set again
        // afterwards.
        m_layout.removeAllViews();
        if (m_adapter == null) {
            return;
        }
        int visible = Math.max(m_visibleItems, 1);
        // E.g. current 7, offset 2, five visible: slots show items 5 to 9, slot 2 selected;
        // indexes outside the items get empty text.
        int first = m_adapter.getCurrent() - m_adapter.getOffset();
        for (int slot = 0; slot < visible; slot++) {
            ItemHolder holder = createItem();
            String text = m_adapter.getItem(first + slot);
            holder.getTextView().setText(text != null ? text : "");
            holder.getView().setSelected(first + slot == m_adapter.getCurrent());
            m_layout.addView(holder.getView());
        }
    }

    /** Moves the current item by the steps given, within the items, and tells the listener. */
    public void scrollBy(int steps) {
        if (m_adapter == null || steps == 0) {
            return;
        }
        int old = m_adapter.getCurrent();
        // E.g. ten items, current 8, steps 5 gives 9; with no items the target is 0.
        int target = Math.max(0, Math.min(m_adapter.getItemCount() - 1, old + steps));
        if (target == old) {
            return;
        }
        m_adapter.setCurrent(target);
        refresh();
        if (m_changeListener != null) {
            // Reports the index the adapter holds after the set, not the computed target.
            m_changeListener.onItemChanged(this, old, m_adapter.getCurrent());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Zero before layout or with no items, and then move events are ignored.
        int rowHeight = m_layout.getChildCount() > 0 ? m_layout.getChildAt(0).getHeight() : 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_lastY = event.getY();
                // Keeps scrolling parents from taking the drag while the wheel is touched.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (rowHeight > 0) {
                    // Dragging up gives positive steps; the cast truncates, e.g. row 40 px, up 95
                    // px gives 2 steps and 15 px carried.
                    int steps = (int) ((m_lastY - event.getY()) / rowHeight);
                    if (steps != 0) {
                        m_lastY -= steps * rowHeight;
                        scrollBy(steps);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
