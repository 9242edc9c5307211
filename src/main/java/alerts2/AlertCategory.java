/*
 * Fixed set of alert categories, each with an id, a label, a description and an enabled flag. Most
 * labels come from text templates; the two MTA categories use literal strings. values() exposes
 * only a default subset of four. fromId and fromLabel search a separate table of all nine
 * categories, so hidden categories can still be resolved from stored ids or labels.
 */
package alerts2;

import text.TextTemplates;

public class AlertCategory {

    public static AlertCategory MAIN = new AlertCategory(1, TextTemplates.getTemplate(TextTemplates.CATEGORY_MAIN_LABEL), TextTemplates.getTemplate(TextTemplates.CATEGORY_MAIN_DESCRIPTION), true);

    public static AlertCategory SECONDARY = new AlertCategory(2, TextTemplates.getTemplate(TextTemplates.CATEGORY_SECONDARY), TextTemplates.getTemplate(TextTemplates.CATEGORY_SECONDARY), false);

    public static AlertCategory TERTIARY = new AlertCategory(3, TextTemplates.getTemplate(TextTemplates.CATEGORY_TERTIARY), TextTemplates.getTemplate(TextTemplates.CATEGORY_TERTIARY), true);

    public static AlertCategory QUATERNARY = new AlertCategory(4, TextTemplates.getTemplate(TextTemplates.CATEGORY_QUATERNARY), TextTemplates.getTemplate(TextTemplates.CATEGORY_QUATERNARY), true);

    public static AlertCategory QUINARY = new AlertCategory(5, TextTemplates.getTemplate(TextTemplates.CATEGORY_QUINARY_LABEL), TextTemplates.getTemplate(TextTemplates.CATEGORY_QUINARY_DESCRIPTION), true);

    public static AlertCategory SENARY = new AlertCategory(6, TextTemplates.getTemplate(TextTemplates.CATEGORY_SENARY), TextTemplates.getTemplate(TextTemplates.CATEGORY_SENARY), false);

    public static AlertCategory SEPTENARY = new AlertCategory(7, TextTemplates.getTemplate(TextTemplates.CATEGORY_SEPTENARY), TextTemplates.getTemplate(TextTemplates.CATEGORY_SEPTENARY), false);

    public static AlertCategory MTA_POSITION = new AlertCategory(8, "MTA position", "MTA position", false);

    public static AlertCategory MTA_ACCOUNT = new AlertCategory(9, "MTA account", "MTA Daily PNL", false);

    /**
     * Lookup table for fromId and fromLabel. It holds all nine categories, not in id order. A
     * search therefore scans up to nine entries before giving up with null.
     */
    private static AlertCategory[] ALL_CATEGORIES = {MAIN, SECONDARY, TERTIARY, QUINARY, QUATERNARY, SENARY, MTA_ACCOUNT, MTA_POSITION, SEPTENARY};

    /**
     * Returned by values(). Only these four categories, all with enabled set to true, form the
     * standard list. SECONDARY, SENARY, SEPTENARY and both MTA categories are reachable only
     * through fromId or fromLabel.
     */
    private static AlertCategory[] DEFAULT_CATEGORIES = {MAIN, QUINARY, QUATERNARY, TERTIARY};

    /** Alert category id. */
    private final int id;
    /** Alert category label. */
    private final String label;
    /** Alert category description. */
    private final String description;
    /** Alert category enabled flag. */
    private final boolean enabled;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reads the same enabled field as isEnabled, so the two always agree.
     */
    public boolean isSupported() {
        return enabled;
    }

    private AlertCategory(int id, String label, String description, boolean enabled) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.enabled = enabled;
    }

    /**
     * Returns the shared static array itself, in the order MAIN, QUINARY, QUATERNARY, TERTIARY.
     */
    public static AlertCategory[] values() {
        return DEFAULT_CATEGORIES;
    }

    /**
     * Linear scan that returns the first category with a matching id. An id that none uses, such
     * as 10, gives null.
     */
    public static AlertCategory fromId(int id) {
        for (int i = 0; i < ALL_CATEGORIES.length; i++) {
            if (ALL_CATEGORIES[i].getId() == id) {
                return ALL_CATEGORIES[i];
            }
        }

        return null;
    }

    /**
     * Matching uses equals on each label, so it is case-sensitive. A null argument finds no match
     * and returns null.
     */
    public static AlertCategory fromLabel(String label) {
        for (int i = 0; i < ALL_CATEGORIES.length; i++) {
            if (ALL_CATEGORIES[i].getLabel().equals(label)) {
                return ALL_CATEGORIES[i];
            }
        }

        return null;
    }

    /**
     * The label doubles as the display string.
     */
    public String toString() {
        return getLabel();
    }

}
