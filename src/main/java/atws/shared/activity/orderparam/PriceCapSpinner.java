/*
 * Drop-down row for choosing an order type, built on DropDownBase with a custom adapter that draws
 * special rows for an edit-preset entry, a more-options entry and a mid-price entry. Typed or
 * model values are matched to list items by type code or name; unknown values fall back to a NONE
 * type or to the raw text. Helper methods add or remove the edit-preset entry according to the
 * price rules, and show the learn-more button and company logo only while MIDPRICE is selected.
 * Subclasses supply resolveValue, onItemSelected and onLearnMoreClicked.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;
import app.order.PriceRules;
import app.order.OrderType;
import app.order.OrderType2;
import app.order.QuoteView;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class PriceCapSpinner extends DropDownBase<OrderType> {

    /**
     * Shared entry appended to the list when a preset needs confirming. Its labels are read once,
     * when the class is loaded.
     */
    public static final OrderType editPresetItem = new OrderType(OrderType2.EDIT_PRESET.getApiName());
    public static final String editPresetLabel = AppResources.getString(AppResources.StringIds.EDIT_PRESET);
    public static final String editPresetFormat = AppResources.getString(AppResources.StringIds.EDIT_PRESET_X);

    private View m_learnMoreButton;
    private ImageView companyLogo;

    public PriceCapSpinner(ViewHost host, ArrayList<OrderType> items, View rowView, int controlViewId, int valueId, int labelId, EditRow.ValueListener listener) {
        super(host, items, rowView, controlViewId, valueId, labelId, listener);
    }

    public PriceCapSpinner(ViewHost host, ArrayList<OrderType> items, View rowView, EditRow.ValueListener listener) {
        super(host, items, rowView, AppResources.ViewIds.SpinnerOType, AppResources.ViewIds.TextViewOTypeValue, AppResources.ViewIds.SpinnerOrdTypeLabel, listener);
    }

    @Override
    public void onInit() {
        super.onInit();
        m_learnMoreButton = getRowView().findViewById(AppResources.ViewIds.learn_more_btn);
        // The label becomes a second learn-more click target only when the row layout contains a
        // learn-more button.
        if (m_learnMoreButton != null) {
            m_learnMoreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onLearnMoreClicked(getValueNow());
                }
            });
            getLabelView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onLearnMoreClicked(getValueNow());
                }
            });
        }
        companyLogo = (ImageView) getRowView().findViewById(AppResources.ViewIds.company_logo);
    }

    @Override
    protected void onSelectionChanged(OrderType prevItem, OrderType newItem) {
        super.onSelectionChanged(prevItem, newItem);
        onItemSelected(newItem);
    }

    /**
     * The base version only requests focus for the row; overrides receive the current item, which
     * may be null.
     */
    protected void onLearnMoreClicked(OrderType item) {
        requestRowFocus();
    }

    @Override
    protected OrderType parseText(String v) {
        // Matches the text against each item's API name, then its display name. If nothing
        // matches, the result is a fresh NONE order type rather than null, which applyModel then
        // turns into null.
        for (OrderType item : getItems()) {
            OrderType2 t = item.getTypeCode();
            if (AppLog.isSameString(t.getApiName(), v) ||
                    AppLog.isSameString(t.getName(), v)) {
                return item;
            }
        }
        return new OrderType(OrderType2.NONE.getApiName());
    }

    @Override
    public OrderType getValueNow() {
        // When the base class reports no current value, the stored value from getValue is used
        // instead.
        OrderType retval = super.getValueNow();
        if (retval == null) {
            retval = getValue();
        }
        return retval;
    }

    @Override
    protected boolean containsItem(OrderType item) {
        // Compares type codes only, so two OrderType objects with the same code count as the same
        // item.
        for (OrderType i : getItems()) {
            if (i.getTypeCode() == item.getTypeCode()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String formatValue(OrderType item) {
        return item != null ? item.getTypeCode().getName() : "";
    }

    @Override
    public void applyModel(Object model) {
        // Three cases. An OrderType is swapped for the equal list item. An OrderType2 becomes a
        // new OrderType, with NONE becoming null, and is then resolved. Anything else is parsed
        // from its text: a string matching no item parses to NONE, becomes null, and the raw
        // string is shown in the value view. With the default resolveValue the value is null, so
        // the selection is cleared and the text is empty.
        Object value = resolveValue((QuoteView) model);
        if (value instanceof OrderType) {
            assignValue(resolveItem((OrderType) value));
        } else if (value instanceof OrderType2) {
            OrderType2 t2 = (OrderType2) value;
            assignValue(resolveItem(OrderType2.isNone(t2) ? null : new OrderType(t2.getApiName())));
        } else {
            OrderType item = null;
            if (value != null && !AppLog.isEmpty(value.toString())) {
                item = parseText(value.toString());
            }
            if (OrderType.isNone(item)) {
                item = null;
            }
            assignValue(item);
            if (item == null) {
                getValueView().setText(value == null ? "" : value.toString());
            }
        }
    }

    protected Object resolveValue(QuoteView view) {
        return null;
    }

    public void onItemSelected(OrderType item) {
    }

    private OrderType resolveItem(OrderType item) {
        return findInList(item, getItems());
    }

    /**
     * Returns the list's own instance that equals item, so the selection refers to an adapter
     * entry. A null item, an empty list or no match returns item unchanged.
     */
    static OrderType findInList(OrderType item, List<OrderType> list) {
        int n = item != null && !AppLog.isEmptyList(list) ? list.indexOf(item) : -1;
        return n >= 0 ? list.get(n) : item;
    }

    @Override
    public void setItems(List items) {
        OrderType current = getValueNow();
        // A selected non-simple type that is missing from the new list is appended to it, so
        // replacing the items keeps the selection. The caller's list itself is changed.
        if (current != null && !current.getTypeCode().isSimple() && items != null && !items.contains(current)) {
            items.add(current);
        }
        super.setItems(items);
    }

    @Override
    protected int getFocusViewId() {
        return AppResources.ViewIds.hidden_focus_requester;
    }

    @Override
    protected OrderType parseItem(String value) {
        return new OrderType(value);
    }

    @Override
    protected DropDownEditor.ItemAdapter<OrderType> createItemAdapter(Activity activity, List<OrderType> list, DropDownEditor<OrderType> owner) {
        return new PriceCapSpinnerAdapter(activity, AppResources.LayoutIds.order_entry_spinner_item_new, list, owner);
    }

    /**
     * The edit-preset entry is wanted only when the preset is not simple and the price rules
     * exist, report invalid fields and have isPnsFlag set. It is added or removed only when its
     * presence must change, so repeated calls don't add it twice. The editor text is then
     * refreshed.
     */
    protected void updateEditPresetItem(boolean isSimplePreset) {
        boolean hasEditPreset = getAdapter().getPosition(editPresetItem) > -1;

        PriceRules rules = null;
        if (getOrderRules() != null) {
            rules = getOrderRules().getPriceRules();
        }

        boolean confirm = !isSimplePreset &&
                rules != null &&
                !rules.getInvalidFields().isEmpty() &&
                rules.isPnsFlag();
        if (confirm && !hasEditPreset) {
            getAdapter().add(editPresetItem);
        } else if (!confirm && hasEditPreset) {
            getAdapter().remove(editPresetItem);
        }
        getEditor().updateText();
    }

    protected void updateLearnMoreButton() {
        // The label is enabled in the same case as the button is visible, matching the learn-more
        // click handler attached to it.
        boolean isVisible = getValueNow() != null && AppLog.isSameObject(getValueNow().getTypeCode(), OrderType2.MIDPRICE);
        UiUtils.setVisibleOrGone(m_learnMoreButton, isVisible);
        getLabelView().setEnabled(isVisible);
    }

    protected void updateCompanyLogo() {
        boolean isVisible = getValueNow() != null && AppLog.isSameObject(getValueNow().getTypeCode(), OrderType2.MIDPRICE);
        UiUtils.setVisibleOrGone(companyLogo, isVisible);
    }

    @Override
    protected String getPresetName() {
        PriceRules rules = null;
        if (getOrderRules() != null) {
            rules = getOrderRules().getPriceRules();
        }
        return rules != null ? rules.getProductName() : "";
    }

    /**
     * Chooses a layout for each row from getItemViewType. The special rows get their own layouts
     * and click handlers, and all other rows use the base adapter's view.
     */
    private static class PriceCapSpinnerAdapter extends DropDownEditor.ItemAdapter<OrderType> {

        public PriceCapSpinnerAdapter(Context context,
                                          int resource,
                                          List<OrderType> objects,
                                          DropDownEditor<OrderType> owner) {
            super(context, resource, objects, owner);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int rowId = getItemViewType(position);
            View view;
            // Recycled views are reused as they are, but the click listener is set again on every
            // bind; the more-options button calls the owner's onShown.
            if (rowId == OrderRowType.IBOT_KEY.getCode()) {
                view = convertView;
                if (view == null) {
                    view = getInflater().inflate(AppResources.LayoutIds.order_entry_ask_ibot_spinner_item, null);
                }
                view.findViewById(AppResources.ViewIds.ask_ibot_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        getOwner().onShown();
                    }
                });
            } else if (rowId == OrderRowType.EDIT_PRESET.getCode()) {
                view = convertView;
                if (view == null) {
                    view = getInflater().inflate(AppResources.LayoutIds.order_entry_spinner_item_with_separator, null);
                }
                TextView textView = (TextView) view.findViewById(AppResources.ViewIds.text1);
                textView.setText(getTextAt(position));
                // Clicking the edit-preset row calls the owner's onDismissed.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOwner().onDismissed();
                    }
                });
            } else if (rowId == OrderRowType.MIDPRICE.getCode()) {
                view = convertView;
                if (view == null) {
                    view = getInflater().inflate(AppResources.LayoutIds.mid_price, null);
                    // Padding is applied only when the mid-price layout is first inflated, so
                    // recycled views keep it without recomputing.
                    int padding = AppResources.getDimensionPixels(AppResources.DimenIds.order_entry_drop_down_item_top_bottom_gap);
                    view.findViewById(AppResources.ViewIds.midPriceTextView).setPadding(0, padding, 0, padding);
                    int leftPadding = AppResources.getDimensionPixels(AppResources.DimenIds.general_big_gap);
                    view.setPadding(leftPadding, 0, 0, 0);
                }
                applyRowStyle(position, view, true);
            } else {
                view = super.getView(position, convertView, parent);
            }

            return view;
        }

        @Override
        public String getTextAt(int position) {
            String label = null;
            int rowId = getItemViewType(position);
            if (rowId == OrderRowType.EDIT_PRESET.getCode()) {
                // Uses the owner's empty text as the name in the edit-preset format when it is
                // non-empty, else the plain edit-preset label.
                String name = getOwner().getEmptyText();
                label = AppLog.isNotEmpty(name) ? String.format(editPresetFormat, name) : editPresetLabel;
            } else if (rowId == OrderRowType.IBOT_KEY.getCode()) {
                // Only the first line of the more-options text is shown.
                label = AppResources.getString(AppResources.StringIds.MORE_OPTIONS_ON_IBOT).split("\n")[0];
            } else {
                label = super.getTextAt(position);
            }

            return label;
        }
    }
}
