/*
 * Callback for events carrying an ObjectComparator; sort forwards rows and comparator to handle.
 */
package app.core;

import java.util.List;

public interface EventHandler {
    public void handle(Object eventSource, ObjectComparator eventData);

    default void sort(List rows, ObjectComparator comparator) {
        handle(rows, comparator);
    }
}
