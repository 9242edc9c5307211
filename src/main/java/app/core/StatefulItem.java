/*
 * Calls onStart or onComplete only when addIfAbsent returns true for flag 1 or flag 2. After
 * onComplete, the item tells the queue given via setQueue to dequeue it, which starts the next
 * item.
 */
package app.core;

import com.connection.util.BitFlags;

public abstract class StatefulItem extends BitFlags {

    private StatefulItemQueue queue;

    void setQueue(StatefulItemQueue q) {
        queue = q;
    }

    public void start() {
        if (addIfAbsent(1L)) {
            onStart();
        }
    }

    public void complete() {
        if (addIfAbsent(2L)) {
            onComplete();
            StatefulItemQueue q = queue;
            if (q != null) {
                q.dequeue(this);
            }
        }
    }

    protected abstract void onStart();

    protected abstract void onComplete();
}
