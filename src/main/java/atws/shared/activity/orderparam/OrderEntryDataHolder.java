package atws.shared.activity.orderparam;

import app.order.FieldKey;

import messages.fields.MessageFields;

/**
 * Holds the order entry rows of one order entry screen and the state they share.
 */
public class OrderEntryDataHolder {

    public static final String YES_TEXT = "Yes";
    public static final String NO_TEXT = "No";

    public static final FieldKey NO_PARAM = new FieldKey(0);
    public static final FieldKey QUANTITY_PARAM = new FieldKey(MessageFields.SIZE.getTag());
    public static final FieldKey LIMIT_PRICE_PARAM = new FieldKey(MessageFields.LIMIT_PRICE.getTag());
    public static final FieldKey STOP_PRICE_PARAM = new FieldKey(MessageFields.STOP_PRICE.getTag());
    public static final FieldKey DISPLAY_SIZE_PARAM = new FieldKey(MessageFields.DISPLAY_SIZE.getTag());
    public static final FieldKey LMT_OFFSET_PARAM = new FieldKey(MessageFields.LIMIT_PRICE_OFFSET.getTag());
    public static final FieldKey REL_OFFSET_PARAM = new FieldKey(MessageFields.OFFSET_AMOUNT.getTag());
    public static final FieldKey REL_PRC_OFFSET_PARAM = new FieldKey(MessageFields.OFFSET_PERCENT.getTag());
    public static final FieldKey TRAILING_AMOUNT_PARAM = new FieldKey(MessageFields.TRAILING_AMOUNT.getTag());
    public static final FieldKey TRIGGER_PRICE_PARAM = new FieldKey(MessageFields.TRIGGER_METHOD.getTag());
    public static final FieldKey PRICE_CAP_PARAM = new FieldKey(MessageFields.USE_PRICE_MANAGEMENT_ALGO.getTag());
    public static final FieldKey MANUAL_ORDER_TIME_PARAM = new FieldKey(MessageFields.MANUAL_ORDER_TIME.getTag());

    private final OrderEntryView m_view;

    public OrderEntryDataHolder(OrderEntryView view) {
        m_view = view;
    }

    public static class TifConflictHolder {
    }

    public static class PresetAppliedHolder {
    }
}
