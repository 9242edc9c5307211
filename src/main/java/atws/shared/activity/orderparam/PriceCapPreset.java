/*
 * Immutable price-cap setting made of a value, an extra value and a modifier. Its equality treats
 * null as empty text and compares extra values as numbers.
 */
package atws.shared.activity.orderparam;

import app.core.AppLog;

public class PriceCapPreset {

    private final String value;
    private final String extraValue;
    private final String modifier;

    public String getValue() {
        return value;
    }

    public String getExtraValue() {
        return extraValue;
    }

    public String getModifier() {
        return modifier;
    }

    public PriceCapPreset(String value, String extraValue, String modifier) {
        this.value = value;
        this.extraValue = extraValue;
        this.modifier = modifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PriceCapPreset)) {
            return false;
        }

        PriceCapPreset other = (PriceCapPreset) obj;

        // Value and modifier compare as text, with null treated as empty. The extra value compares
        // numerically, so "1.50" equals "1.5".
        if (!AppLog.nullToEmpty(value).equals(AppLog.nullToEmpty(other.getValue())) ||
                !AppLog.nullToEmpty(modifier).equals(AppLog.nullToEmpty(other.getModifier())) ||
                !valuesEqual(extraValue, other.getExtraValue())) {
            return false;
        }

        return true;
    }

    /**
     * Two non-empty strings are equal only if both parse as doubles with the same value; an
     * unparsable string makes them unequal, so "abc" against "abc" is false. Two empty or null
     * strings are equal, and one empty with one non-empty is unequal.
     */
    private boolean valuesEqual(String l, String r) {
        if (AppLog.isNotEmpty(l) && AppLog.isNotEmpty(r)) {
            try {
                return Double.parseDouble(l) == Double.parseDouble(r);
            } catch (NumberFormatException ex) {
                return false;
            }
        } else if (AppLog.isEmpty(l) && AppLog.isEmpty(r)) {
            return true;
        }
        return false;
    }
}
