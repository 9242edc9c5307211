/*
 * Edits the relative offset price of trailing orders, binding the offset row's views to the
 * REL_OFFSET_PARAM field and taking its value from the quote's nominal.
 */
package atws.shared.activity.orderparam;

import atws.shared.R;
import app.order.FieldKey;
import app.order.QuoteView;

public class RelOffsetEditor extends PriceEditor {
    public RelOffsetEditor(OrderEntryView view, ValueListener listener, OrderEntryDataHolder orderDataHolder) {
        super(orderDataHolder, view, null, view.findViewById(R.id.LinearLayoutRelOffsetHolder),
                R.id.EditRelOffset, R.id.TextViewRelOffsetValue, listener, R.id.RelOffsetDropDown,
                R.id.RelOffsetEditor, R.id.RelOffsetMinus,
                R.id.RelOffsetPlus);
    }

    @Override public FieldKey getFieldKey() {
        return OrderEntryDataHolder.REL_OFFSET_PARAM;
    }

    @Override protected int getFocusViewId() {
        return R.id.hidden_focus_requester_rel_offset;
    }

    @Override public void applyModel(Object data) {
        QuoteView quoteView = (QuoteView) data;
        applyObject(quoteView.getNominal());
    }

    @Override public void onDismiss() {
        OrderEntryDataHolder holder = getParams();
        // After the drop-down closes, the row stays visible only for trailing order types whose
        // preset is not blocked.
        setVisible(holder.isTrailingOrderType() && !holder.isPresetBlocked());
    }
}
