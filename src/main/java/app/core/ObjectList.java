/*
 * Vector subclass that adds constructors, a linear predicate search, a sort shortcut and a
 * null-tolerant addAll.
 */
package app.core;

import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

public class ObjectList<E> extends Vector<E> {

    public ObjectList() {
        super();
    }

    public ObjectList(int capacity) {
        super(capacity);
    }

    public ObjectList(Collection<? extends E> items) {
        super(items);
    }

    /**
     * Presizes the list to the array length and adds items in order; a null array throws
     * NullPointerException.
     */
    public ObjectList(E[] items) {
        super(items.length);
        for (E item : items) {
            add(item);
        }
    }

    /** @return the index of the first element that the predicate accepts, or -1 */
    public int findIndex(Predicate<? super E> predicate) {
        for (int i = 0; i < size(); i++) {
            if (predicate.test(get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Sorts the list by the comparator. */
    public void setComparator(Comparator<? super E> comparator) {
        // Keeps no comparator: the list is sorted once, now, and elements added later are not
        // placed in order.
        sort(comparator);
    }

    public void appendAll(Collection<? extends E> items) {
        // A null collection does nothing, where Vector.addAll would throw NullPointerException.
        if (items != null) {
            addAll(items);
        }
    }
}
