/*
 * Runs StatefulItems one at a time in insertion order. enqueue adds an item and tries to start the
 * head; an item's complete calls dequeue, which removes it and starts the new head. The list is
 * guarded by a private lock, and start is called only after the lock is released.
 */
package app.core;

public class StatefulItemQueue {

    private final ObjectList items = new ObjectList();
    private final Object lock = new Object();

    public void enqueue(StatefulItem item) {
        synchronized (lock) {
            if (items.indexOf(item) != -1) {
                AppLog.logAlert("Attempt to add duplicate to StatefullItemsQueue !:" + item);
            } else {
                item.setQueue(this);
                items.add(item);
            }
        }
        startNext();
    }

    public void startNext() {
        StatefulItem next = null;
        synchronized (lock) {
            next = (StatefulItem) (items.size() > 0 ? items.get(0) : null);
            // The head is started only when its flags are empty, so repeated startNext calls leave
            // an already-started head alone.
            if (next != null && !next.isEmpty()) {
                next = null;
            }
        }
        if (next != null) {
            next.start();
        }
    }

    public void dequeue(StatefulItem item) {
        synchronized (lock) {
            int index = items.indexOf(item);
            // Completion is expected at the head; any other index is logged, and the item is
            // removed anyway.
            if (index != 0) {
                AppLog.logAlert("Done StatefullItemsQueue item index!==0. index=" + index + " " + item);
            }
            items.remove(item);
        }
        startNext();
    }

    public void clear() {
        synchronized (lock) {
            // Items are dropped without being completed, and their queue references stay set.
            items.removeAllElements();
            AppLog.info("StatefullItemsQueue cleared!");
        }
    }

}
