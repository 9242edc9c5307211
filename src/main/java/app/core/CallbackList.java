/*
 * A copy-on-write list whose forEachItem passes each element to a visitor. Iteration runs over a
 * snapshot, so visitors may modify the list.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("serial")
public class CallbackList<T> extends CopyOnWriteArrayList<T> {


    public void forEachItem(ItemVisitor<T> visitor) {
        for (T item : this) {
            visitor.visit(item);
        }
    }

    public static interface ItemVisitor<T> {
        void visit(T item);
    }


}
