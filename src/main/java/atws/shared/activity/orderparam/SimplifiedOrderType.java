/*
 * Shows limit and market order types as tabs and keeps the selected tab in step with the row's
 * value. setItems narrows the candidate list to LIMIT and MARKET types, plus the optional filter,
 * and rebuilds the tabs only when that set changes, so tab position i always stands for
 * orderTypes.get(i). applyModel turns the quote's order type into one of those entries and selects
 * it with the tab listener suppressed, so loading a model never reports a change. A tab the user
 * taps goes through TabSelectionListener, which sets the value and notifies the row's value
 * listener.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.RowMatcher;
import atws.shared.util.UiUtils;
import app.core.AppLog;
import app.core.Predicate;
import app.order.OrderType;
import app.order.OrderType2;
import app.order.QuoteView;

/**
 * Simplified order entry, order type field.
 * Implements a control to select one of the order types (LMT, MKT) by using UI tabs.
 */
public class SimplifiedOrderType extends ViewVisibilityList {
    /**
     * Fallback used by setSelectedType when the requested type is not in the list; it is found
     * with indexOf, so it relies on OrderType equality.
     */
    private static final OrderType DEFAULT_TYPE = new OrderType(OrderType2.LIMIT.getApiName());

    /**
     * Keeps only LIMIT or MARKET entries; a null entry or a null type code is rejected.
     */
    private final RowMatcher<OrderType> matcher = new RowMatcher<OrderType>() {
        @Override
        public boolean matches(OrderType value) {
            OrderType2 t = value != null ? value.getTypeCode() : null;
            return AppLog.equalsObjects(t, OrderType2.LIMIT) || AppLog.equalsObjects(t, OrderType2.MARKET);
        }
    };

    private final OrderEntryDataHolder dataHolder;
    private final TabLayout tabs;
    /**
     * Index-aligned with the tabs: both are rebuilt together in setItems, and setSelectedType and
     * onTabSelected translate between tab position and type through this list.
     */
    private final List<OrderType> orderTypes = new ArrayList<>();
    private final TabSelectionListener tabListener = new TabSelectionListener();
    /**
     * Applied after the matcher, and only on the next setItems call, so setting it alone does not
     * change the tabs.
     */
    private Predicate filter;

    public void setFilter(Predicate filter) {
        this.filter = filter;
    }

    @Override
    public void applyModel(Object model) {
        // The select() calls inside setSelectedType would otherwise reach onTabSelected and report
        // the loaded value as a user change; resume() at the end re-arms the listener.
        tabListener.suppress();
        QuoteView quote = (QuoteView) model;
        Object price = quote.getOrderType();
        OrderType type = null;
        if (price instanceof OrderType) {
            setSelectedType(PriceCapSpinner.findInList(((OrderType) price), orderTypes));
        } else if (price instanceof OrderType2) {
            OrderType2 type2 = (OrderType2) price;
            // A NONE code leaves type null, which indexOf cannot find, so setSelectedType falls
            // back to DEFAULT_TYPE.
            if (!OrderType2.isNone(type2)) {
                type = new OrderType(type2.getApiName());
            }
            setSelectedType(PriceCapSpinner.findInList(type, orderTypes));
        } else {
            // Other values are matched by their text against API name or display name; an empty
            // text or no match leaves type null.
            String text = null;
            if (price != null && !AppLog.isEmptyText(price.toString())) {
                text = price.toString();
                type = findOrderType(text);
            }

            if (OrderType.isNone(type)) {
                type = null;
            }
            setSelectedType(type);
            // Written after setSelectedType, so when nothing matched, the value view shows the raw
            // model text instead of the fallback's name.
            if (type == null) {
                getValueView().setText(price == null ? "" : price.toString());
            }
        }
        tabListener.resume();
    }

    /**
     * Linear scan, first match wins. It never returns null: with no match it returns a new NONE
     * type, which callers test with isNone.
     */
    protected OrderType findOrderType(String value) {
        OrderType result = null;
        for (OrderType type : orderTypes) {
            OrderType2 otype = type.getTypeCode();
            if (AppLog.equalsText(otype.getApiName(), value) ||
                    AppLog.equalsText(otype.getName(), value)) {
                result = type;
                break;
            }
        }
        if (result == null) {
            // fallback to the NONE type
            return new OrderType(OrderType2.NONE.getApiName());
        }
        return result;
    }

    @Override
    protected void setItems(List list) {
        // A null list re-filters the current types, for example after setFilter.
        if (list == null) {
            list = orderTypes;
        }
        List types = UiUtils.filterList(list, matcher);
        if (filter != null) {
            types = UiUtils.filterListWith(types, filter);
        }
        boolean changed;
        if (AppLog.isEmptyList(types)) {
            changed = !AppLog.isEmptyList(orderTypes);
            if (changed) {
                orderTypes.clear();
            }
        } else {
            // The comparison ignores order and duplicates, so [limit, market] against [market,
            // limit] counts as unchanged and the tabs keep their old order.
            changed = !orderTypes.containsAll(types) || !types.containsAll(orderTypes);
            if (changed) {
                orderTypes.clear();
                for (int k = 0; k < types.size(); k++) {
                    OrderType item = (OrderType) types.get(k);
                    orderTypes.add(item);
                }
            }
        }
        if (changed) {
            // Tabs are added unselected, so no selection event fires here; the selection comes
            // back only on the next setSelectedType or applyModel.
            tabs.removeAllTabs();
            for (int i = 0; i < orderTypes.size(); i++) {
                OrderType ot = orderTypes.get(i);
                String title = ot != null ? ot.getTypeCode().getName() : null;
                tabs.addTab(tabs.newTab().setText(title + " " + AppResources.getString(R.string.ORDER)), false);
            }
        }
    }

    public SimplifiedOrderType(OrderEntryDataHolder orderDataModel, View parent, Activity activity, EditRow.ValueListener listener) {
        super(parent, activity, listener, R.id.order_type_tabs_container, R.id.TextViewSimplifiedOTypeValue);
        this.dataHolder = orderDataModel;
        tabs = (TabLayout) getRowView().findViewById(R.id.order_type_tabs);
        tabs.addOnTabSelectedListener(tabListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The control is never disabled while it holds zero or one type, whatever the caller asks.
        enabled = enabled || AppLog.isEmptyList(orderTypes) || orderTypes.size() == 1;
        super.setEnabled(enabled);
    }

    @Override
    protected void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);
    }

    @Override
    public void refreshVisibility() {
        boolean vis = dataHolder.isAllowed();
        setVisible(vis);
    }

    @Override
    public void setValue(Object value) {
        setSelectedType((OrderType) value);
    }

    /**
     * Selects the type's tab, or DEFAULT_TYPE's tab if the type is absent; if neither is listed,
     * the value and tab stay as they were. Enabled state is then recomputed.
     */
    public void setSelectedType(OrderType o) {
        int pos = orderTypes.indexOf(o);
        if (pos < 0) {
            AppLog.debug(String.format("SimplifiedOrderType.setValue: failed to select %s, using %s", o, DEFAULT_TYPE));
            pos = orderTypes.indexOf(DEFAULT_TYPE);
        }
        if (pos >= 0) {
            super.setValue(orderTypes.get(pos));
            // When reached from onTabSelected, the tab is already selected, so TabLayout reports a
            // reselection, which is ignored, and the call does not loop.
            tabs.getTabAt(pos).select();
        }
        setEnabled(isLabelVisible() || AppLog.isEmptyList(orderTypes) || orderTypes.size() == 1);
    }

    @Override
    protected String formatValue(Object value) {
        return getDisplayText((OrderType) value);
    }

    protected String getDisplayText(OrderType t) {
        return t != null ? t.getTypeCode().getName() : "";
    }

    /**
     * Unknown text becomes a NONE type rather than null.
     */
    @Override
    protected Object parseText(String text) {
        return findOrderType(text);
    }

    @Override
    public Object getValueNow() {
        return getSelectedType();
    }

    public OrderType getSelectedType() {
        return (OrderType) super.getValue();
    }

    private class TabSelectionListener implements TabLayout.OnTabSelectedListener {
        private boolean enabled = true;

        public void suppress() {
            enabled = false;
        }

        public void resume() {
            enabled = true;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (!enabled) return;

            int pos = tab.getPosition();
            // A position past the end of the list gives null. A type that isNone accepts as real
            // is selected and sent to the value listener; otherwise the position and the list are
            // logged as an alert.
            OrderType value = pos < orderTypes.size() ? orderTypes.get(pos) : null;
            if (!OrderType.isNone(value)) {
                setSelectedType(value);
                getListener().onValueChanged(SimplifiedOrderType.this, value);
            } else {
                AppLog.logAlert(String.format("SimplifiedOrderType.onTabReselected: wrong position=%s, data=%s", pos, orderTypes));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }
}
