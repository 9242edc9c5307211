/*
 * Combo entries for stop order types, each tied to an OrderType2; INVALID stands for the
 * unselected default and is left out of getSelectable.
 */
package app.order;

import app.core.AppLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import text.TextTemplates;

/**
 * Wrapper helper for combos values.
 */
public enum StopType {
    STOP(OrderType2.STOP),
    STOP_LIMIT(OrderType2.STOP_LIMIT),
    INVALID(OrderType2.NONE) {
        @Override
        public String getLabel() {
            return TextTemplates.getString(TextTemplates.COMBO_DEFAULT);
        }
    };
    private StopType(OrderType2 stopType) {
        orderType = stopType;
    }

    public String getLabel() {
        // The label is the order type's name; for STOP this is the template text held by
        // OrderType2.STOP.
        return orderType.getName();
    }

    public OrderType2 getOrderType() {
        return orderType;
    }

    private final OrderType2 orderType;

    public static StopType fromLabel(String label) {
        StopType result = null;
        // Null or empty labels give null, as does text that matches no entry.
        if (!AppLog.isEmpty(label)) {
            for (StopType stopType : values()) {
                OrderType2 orderType = stopType.getOrderType();
                // Matches either the api name or the label: "STOP_LIMIT" and STOP_LIMIT's label
                // both give STOP_LIMIT.
                if (orderType.getApiName().equals(label) || stopType.getLabel().equals(label)) {
                    result = stopType;
                    break;
                }
            }
        }
        return result;
    }
    public static List<StopType> getSelectable() {
        // Returns a new mutable list on each call, holding STOP and STOP_LIMIT.
        List<StopType> result = new ArrayList<StopType>(Arrays.asList(values()));
        result.remove(INVALID);
        return result;
    }
}
