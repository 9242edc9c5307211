package app.order;

/**
 * Lists the kinds of order edits, with static predicates that group them.
 */
public enum OrderChangeType {
    INITIAL,
    INITIAL_LIMIT,
    ORDER_TYPE_CHANGE,
    ATTACH_PROFIT_TAKER,
    ATTACH_STOP_LOSS,
    SIDE_CHANGE,
    PRICE_CAP_CHANGE,
    PRICE_CAP_CHANGE_AND_SAVE;

    /**
     * Every kind except the two initial kinds and SIDE_CHANGE counts as repricing, so a newly
     * added constant is repricing by default. A null argument also returns true.
     */
    public static boolean isRepricing(final OrderChangeType orderChangeType) {
        return orderChangeType != INITIAL && orderChangeType != INITIAL_LIMIT && orderChangeType != SIDE_CHANGE;
    }

    public static boolean isAttachOrder(final OrderChangeType orderChangeType) {
        return orderChangeType == ATTACH_PROFIT_TAKER || orderChangeType == ATTACH_STOP_LOSS;
    }

    public static boolean isPriceCapChange(final OrderChangeType orderChangeType) {
        return orderChangeType == PRICE_CAP_CHANGE || orderChangeType == PRICE_CAP_CHANGE_AND_SAVE;
    }
}
