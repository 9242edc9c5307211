/*
 * Enumerates allocation methods, each pairing a one-character key with a display label taken from
 * TextTemplates. It offers lookups by key or by label, plus the list a user may choose from.
 */
package account;

import text.TextTemplates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.core.AppLog.equalsIgnoreEmpty;

public enum AllocationMethod {
    EqualQuantity('E', TextTemplates.get(TextTemplates.EQUAL_QUANTITY)),
    AvailableEquity('A', TextTemplates.get(TextTemplates.AVAILABLE_EQUITY)),
    NetLiq('N', TextTemplates.get(TextTemplates.NET_LIQ)),
    PctChange('P', TextTemplates.get(TextTemplates.PCT_CHANGE)),
    INVALID('\uDBFF', TextTemplates.get(TextTemplates.INVALID));

    private final char key;

    public char getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    private final String label;

    AllocationMethod(char key, String label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public String toString() {
        return getLabel() + "(" + getKey() + ")";
    }

    /**
     * Returns the first constant whose label matches through equalsIgnoreEmpty, or null when none
     * does.
     */
    public static AllocationMethod fromLabel(String lbl) {
        for (AllocationMethod method : values()) {
            if (equalsIgnoreEmpty(method.getLabel(), lbl)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns null for an unmatched key, and AllocationProperties then stores that null as the
     * account's method.
     */
    public static AllocationMethod fromKey(char key) {
        for (AllocationMethod method : values()) {
            if (method.getKey() == key) {
                return method;
            }
        }
        return null;
    }

    /**
     * Copies values() in declaration order and drops INVALID, giving EqualQuantity,
     * AvailableEquity, NetLiq and PctChange.
     */
    public static List<AllocationMethod> getSelectable() {
        List<AllocationMethod> result = new ArrayList<>(Arrays.asList(values()));
        result.remove(INVALID);
        return result;
    }
}
