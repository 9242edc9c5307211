/*
 * Supplies shared comparators for table sort columns. Each one compares two values of its own type
 * by natural order. A value of that type compares greater than a value of any other type or null.
 * Two values that are both not of that type compare equal.
 */
package atws.shared.ui.table.sorting;

public abstract class SortComparator {

    /**
     * Both comparators keep no fields, so one shared instance can serve every column.
     */
    public static SortComparator stringComparator = new StringComparator();

    public static SortComparator doubleComparator = new DoubleComparator();

    public static class StringComparator extends SortComparator {
        public int compare(Object value1, Object value2) {
            if (value1 instanceof String) {
                if (value2 instanceof String) {
                    return ((String) value1).compareTo((String) value2);
                } else {
                    // Example: compare("a", 5.0) returns 1 and compare(5.0, "a") returns -1, so
                    // strings sort after non-strings when ascending.
                    return 1;
                }
            } else {
                if (value2 instanceof String) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }

    public static class DoubleComparator extends SortComparator {
        public int compare(Object value1, Object value2) {
            if (value1 instanceof Double) {
                if (value2 instanceof Double) {
                    return ((Double) value1).compareTo((Double) value2);
                } else {
                    return 1;
                }
            } else {
                if (value2 instanceof Double) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }

    public abstract int compare(Object value1, Object value2);
}
