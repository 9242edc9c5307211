/*
 * Editor row for the allocation percentage-change value, built on the price editor with its own
 * view ids. It applies the default order rules once at construction and ignores later rule
 * updates. It shows the quote's change limit, accepts only rounded whole numbers, and is visible
 * only while allocation is enabled with the percentage-change method.
 */
package atws.shared.activity.orderparam;

import account.AllocationMethod;
import atws.shared.R;
import app.control.PriceRule;
import app.order.OrderRulesResponse;
import app.order.QuoteView;

public class AllocationPctChangeEditor extends PriceEditor {

    private final OrderRulesResponse defaultRules;
    private PriceRule priceRule;
    private final OrderEntryDataHolder holder;
    public AllocationPctChangeEditor(OrderEntryView view, EditRow.ValueListener vl, final OrderEntryDataHolder dataHolder) {
        super(dataHolder, view, null, view.findViewById(R.id.order_entry_allocation_pct_change_holder), R.id.EditAllocationPctChange,
                R.id.TextViewAllocationPctChangeValue, vl, R.id.AllocationPctChangeDropDown, R.id.AllocationPctChangeEditor, R.id.AllocationPctChangeMinus,
                R.id.AllocationPctChangePlus);
        defaultRules = OrderRulesResponse.createDefault();
        holder = dataHolder;
        // This calls the superclass directly because this class's own setModel is empty, so this
        // is the only point where rules reach the base editor.
        super.setModel(defaultRules);
    }

    @Override
    public void applyModel(Object data) {
        QuoteView quoteView = (QuoteView) data;
        applyObject(quoteView.getChangeLimit());
    }

    @Override
    public void onDismiss() {
        setVisible(holder.isAllocationEnabled() && holder.getAllocationMethod() == AllocationMethod.PctChange);
    }

    @Override
    void setModel(OrderRulesResponse rules) {
    }

    @Override
    protected PriceRule getPriceRules() {
        // The rule is built on the first call and cached, so later calls return the same modified
        // copy.
        if (priceRule == null) {
            priceRule = PriceRule.copyOf(super.getPriceRules());
            priceRule.setWholeNumbersOnly(true);
            priceRule.setRounded(true);
        }
        return priceRule;
    }

    @Override
    public String toString() {
        return "OrderParamItemPctChange[" + "double" + "]";
    }
}
