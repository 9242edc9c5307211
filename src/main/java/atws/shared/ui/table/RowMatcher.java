package atws.shared.ui.table;

/**
 * Tells whether a row (or any item of a list) is one that a search or a filter is after.
 */
public interface RowMatcher<T> {
    boolean matches(T row);
}
