/*
 * Runs posted Runnables on one dedicated worker thread. post appends to the pending vector under
 * m_lock and wakes the thread; the thread waits on that lock while nothing is pending, swaps the
 * pending and running vectors, then runs the running batch outside m_lock but under the queue's
 * own lock, so callers can keep posting while a batch runs. runPending lets a caller drain both
 * vectors on its own thread. Subclasses must call startThread before posted tasks are run by the
 * worker.
 */
package app.core;

import com.connection.thread.DumpableThread;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Thread with queue of Runnable objects.
 */
public class EventDispatcher {
    private TaskQueue m_eventQueue = new TaskQueue();
    private final Object m_lock = new Object();
    private final Thread m_thread;

    protected EventDispatcher(String name) {
        m_thread = new DispatcherThread( name);
    }

    protected Object getLock() {
        return m_lock;
    }
    
    public final void post(Runnable task) {
        synchronized (m_lock) {
            m_eventQueue.add( task);
            m_lock.notify();
        }
    }

    protected void startThread() {
        m_thread.start();
    }

    protected Object getQueueLock() {
        return m_eventQueue.getLock();
    }
    
    /**
     * Runs the current running batch first, then whatever is pending, on the calling thread, so
     * earlier posts run before later ones.
     */
    protected void runPending() {
        m_eventQueue.drain();
    }

    protected void interruptThread() {
        m_thread.interrupt();
    }
    
    private static class TaskQueue {
        private Vector<Runnable> m_pendingTasks = new Vector<Runnable>();
        private Vector<Runnable> m_runningTasks = new Vector<Runnable>();
        private final Object m_lock = new Object();
        Object getLock() {
            return m_lock;
        }
        /**
         * Exchanges the two vectors instead of copying: the filled pending batch becomes the
         * running one and the emptied running vector takes new posts; the caller holds m_lock.
         */
        void swap() {
            Vector<Runnable> signals = m_pendingTasks;
            m_pendingTasks = m_runningTasks;
            m_runningTasks = signals;
        }
        void add(Runnable task) {
            m_pendingTasks.addElement( task );
        }
        void drain() {
            drainRunning();
            runAll( m_pendingTasks);
        }
        void drainRunning() {
            synchronized (m_lock) {
                runAll( m_runningTasks);
            }
        }

        /**
         * Runs tasks in order and logs any that takes over 500 ms; the vector is emptied only
         * after the whole batch, so an exception from a task leaves that task and the rest in
         * place.
         */
        private void runAll(Vector<Runnable> tasks) {
            if (!tasks.isEmpty()) {
                Enumeration<Runnable> eventEnum = tasks.elements();
                while (eventEnum.hasMoreElements()) {
                    Runnable task = eventEnum.nextElement();
                    long startTime = System.currentTimeMillis();
                    task.run();
                    long runTime = System.currentTimeMillis() - startTime;
                    if (runTime > 500) {
                        AppLog.logWithFlag("....Task executed in " + runTime + " ms.... " + task, true);
                    }
                }
                tasks.removeAllElements();
            }
        }
    }

    public boolean isCurrentThread() {
        return m_thread == Thread.currentThread();
    }
    
    protected void onThreadError(Thread thread, Throwable error) {
    }

    private class DispatcherThread extends DumpableThread {
        private DispatcherThread(String name) { 
            super( name); 
        }

        @Override
        public void execute() { 
            // Loops while the thread is alive and isRunning holds; an interrupt during the wait
            // breaks out of the labeled loop and ends the thread.
            ExitException: while (isAlive() && isRunning()) {
                synchronized (m_lock) {
                    try {
                        // A post made before this check is not lost, because pending is tested
                        // under the same lock that post notifies on.
                        if (m_eventQueue.m_pendingTasks.size() == 0) {
                            m_lock.wait();
                        }
                        m_eventQueue.swap();
                    } catch (InterruptedException e) {
                        break ExitException;
                    }
                }
                // Runs outside m_lock, so post is not blocked by a slow task.
                m_eventQueue.drainRunning();
            }
        }
        
        @Override
        protected void onError(Throwable error) {
            // Forwards thread errors to the onThreadError hook, which does nothing unless a
            // subclass overrides it.
            onThreadError(this, error);
        }
    }
}
