package atws.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;

/**
 * A wheel whose items can be clicked: it shows the given text until it has an adapter, then the adapter's items; clicking
 * an item calls the listener with the item's view.
 */
public class ClickableTextItem extends WheelItem {
    private final ItemHolder m_item;
    private final View.OnClickListener m_clickListener;

    public ClickableTextItem(ViewGroup parentView, View.OnClickListener clickListener, String text) {
        super(parentView.getContext());
        m_clickListener = clickListener;
        m_item = createItem();
        m_item.getView().setOnClickListener(clickListener);
        setText(text);
        getLayout().addView(m_item.getView());
    }

    public void setText(String text) {
        m_item.getTextView().setText(text != null ? text : "");
    }

    public String getText() {
        return m_item.getTextView().getText().toString();
    }

    /** Shows the adapter's items as they are now, each calling the listener when clicked. */
    @Override
    public void refresh() {
        super.refresh();
        if (getLayout().getChildCount() == 0 && m_item.getView().getParent() == null) {
            getLayout().addView(m_item.getView());
        }
        for (int i = 0; i < getLayout().getChildCount(); i++) {
            getLayout().getChildAt(i).setOnClickListener(m_clickListener);
        }
    }
}
