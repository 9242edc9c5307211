/*
 * Trailing amount row: a PriceEditor over the trailing holder layout that also owns the trailing
 * label view shown beside the value. It takes its value from the quote view's highest field, sizes
 * the edit field from the pricing rules, and shows only for trailing order types that are not
 * blocked.
 */
package atws.shared.activity.orderparam;

import android.view.View;

import atws.shared.R;

import app.order.FieldKey;
import app.order.OrderRulesResponse;
import app.order.QuoteView;

public class TrailingAmountItem extends PriceEditor {

    private final View trailingLabel;
    /**
     * The same holder passed to super, kept here for the peg and order type checks.
     */
    private final OrderEntryDataHolder params2;

    @Override
    public FieldKey getFieldKey() {
        return OrderEntryDataHolder.TRAILING_AMOUNT_PARAM;
    }

    @Override
    protected int getFocusViewId() {
        return R.id.hidden_focus_requester_trail;
    }

    public TrailingAmountItem(OrderEntryView orderEntryView, ValueListener valueListener, OrderEntryDataHolder params2) {
        super(params2, orderEntryView, null, orderEntryView.findViewById(R.id.LinearLayoutTrailingHolder), R.id.EditTrailing, R.id.TextViewTrailingValue,
                valueListener, R.id.TrailingDropDown, R.id.TrailingEditor, R.id.TrailingMinus, R.id.TrailingPlus);
        trailingLabel = orderEntryView.findViewById(R.id.trailing_label_holder);
        this.params2 = params2;
    }

    @Override
    public void applyModel(Object modelObject) {
        applyObject(((QuoteView) modelObject).getHighest());
        // Disabled while a peg order is ready.
        setEnabled(!params2.isPegOrderReady());
    }

    @Override
    void setModel(OrderRulesResponse response) {
        super.setModel(response);
        // A null response leaves the field width unchanged.
        if (response != null) {
            // The field is sized from the pricing rules' decimals: more than 4 gives 5 ems,
            // otherwise 4.
            getEditText().setEms(response.pricingRules().getDecimals() > 4 ? 5 : 4);
        }
    }

    @Override
    // hides/shows text Trailing near value
    protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
        // The trailing label follows the value label: it is shown when the flag is true and gone
        // while the editing views are shown.
        trailingLabel.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDismiss() {
        // The row shows only for trailing order types that are not blocked.
        setVisible(params2.isTrailingOrderType() && !params2.isBlocked());
    }

    @Override
    public String toString() {
        return "TrailingAmount[OrderParamItemPrice]";
    }
}
