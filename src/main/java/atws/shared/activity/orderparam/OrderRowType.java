/*
 * Sorts drop-down rows by comparing their displayed text with the labels of special entries; the
 * codes double as adapter view types.
 */
package atws.shared.activity.orderparam;

import app.core.AppLog;
import app.order.OrderType2;
import app.order.TimeInForce;

enum OrderRowType {
    NORMAL(0, ""),
    IBOT_KEY(1, OrderType2.IBOT.getName()),
    TIF_ORTH(2, TimeInForce.ORTH.getDisplayName()),
    EDIT_PRESET(3, OrderType2.EDIT_PRESET.getName()),
    DECISION_MAKER(4, DecisionMakerRow.NONE.getName()),
    MIDPRICE(5, OrderType2.MIDPRICE.getName()),
    TIF_USE_ALGO(6, TimeInForce.USE_ALGO.getDisplayName());

    /**
     * Codes are 0..6 in declaration order, and ItemAdapter reports values().length as the view
     * type count, so new entries must keep the codes below that count.
     */
    private final int code;
    private final String label;

    OrderRowType(int code, String text) {
        this.code = code;
        label = text;
    }

    int getCode() {
        return code;
    }

    String getLabel() {
        return label;
    }

    /**
     * Scans in declaration order and returns the first match; text that matches no label falls
     * back to NORMAL.
     */
    static OrderRowType fromLabel(String label) {
        for (OrderRowType row : values()) {
            if (AppLog.sameText(row.getLabel(), label)) {
                return row;
            }
        }
        return NORMAL;
    }
}
