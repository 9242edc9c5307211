/*
 * Fixed reporting periods, each with an integer code and a template label. fromCode resolves a
 * code against a table that excludes UNKNOWN and returns UNKNOWN when nothing matches. Codes 5 and
 * 6 belong to no period.
 */
package alerts2;

import text.TextTemplates;

public class Period {

    public static final Period UNKNOWN = new Period(new Integer(-1), TextTemplates.getTemplate(TextTemplates.PERIOD_UNKNOWN));
    public static final Period DAILY = new Period(new Integer(0), TextTemplates.getTemplate(TextTemplates.PERIOD_DAILY));
    public static final Period WEEKLY = new Period(new Integer(1), TextTemplates.getTemplate(TextTemplates.PERIOD_WEEKLY));
    public static final Period MONTHLY = new Period(new Integer(2), TextTemplates.getTemplate(TextTemplates.PERIOD_MONTHLY));
    public static final Period QUARTERLY = new Period(new Integer(3), TextTemplates.getTemplate(TextTemplates.PERIOD_QUARTERLY));
    public static final Period YEARLY = new Period(new Integer(4), TextTemplates.getTemplate(TextTemplates.PERIOD_YEARLY));
    public static final Period ALL_TIME = new Period(new Integer(7), TextTemplates.getTemplate(TextTemplates.PERIOD_ALL_TIME));
    public static final Period INTRADAY = new Period(new Integer(8), TextTemplates.getTemplate(TextTemplates.PERIOD_INTRADAY));

    /**
     * Excludes UNKNOWN and is not in code order: WEEKLY (1) comes after YEARLY (4).
     */
    private static final Period[] VALUES = {DAILY, MONTHLY, QUARTERLY, YEARLY,
                                    WEEKLY, ALL_TIME, INTRADAY};

    private final Integer code;
    private final String label;

    private Period(Integer code, String label) {
        this.code = code;
        this.label = label;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Matching uses equals, so null and any unlisted code, such as 5, give UNKNOWN. So does -1,
     * because UNKNOWN itself is not in VALUES.
     */
    public static Period fromCode(Integer code) {
        for (int i = 0; i < VALUES.length; i++) {
            if (VALUES[i].getCode().equals(code)) return VALUES[i];
        }
        return UNKNOWN;
    }

    /**
     * values and getSelectableValues return the same shared array.
     */
    public static Period[] values() {
        return VALUES;
    }

    /** The periods offered for choice: all but UNKNOWN. */
    public static Period[] getSelectableValues() {
        return VALUES;
    }

    public String toString() {
        return getLabel();
    }
}
