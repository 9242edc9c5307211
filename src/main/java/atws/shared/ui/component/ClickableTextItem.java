package atws.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;

/**
 * A wheel that shows a single text item instead of the adapter's items; clicking the item calls the listener.
 */
public class ClickableTextItem extends WheelItem {
    private final ItemHolder m_item;

    public ClickableTextItem(ViewGroup parentView, View.OnClickListener clickListener, String text) {
        super(parentView.getContext());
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

    /** The single item stays as it is whatever the adapter holds. */
    @Override
    public void refresh() {
    }
}
