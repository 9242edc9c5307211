package atws.shared.activity.base;

/**
 * Receives the data shown in an expanded table row.
 */
public interface ExpandedRowListener<T> {
    void onExpandedRowDataUpdate(T data);
}
