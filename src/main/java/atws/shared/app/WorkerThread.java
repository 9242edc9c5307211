/*
 * Holds one background EventDispatcher thread: initialize() creates and starts it once, submit()
 * posts tasks to it, and shutdown() drains pending work, interrupts the thread and clears the
 * instance so initialize() can run again. Errors on the thread go to the process's default
 * uncaught-exception handler.
 */
package atws.shared.app;

import app.core.AppLog;
import app.core.EventDispatcher;

public class WorkerThread extends EventDispatcher {
    private static WorkerThread instance;

    public static WorkerThread getInstance() {
        return instance;
    }

    private WorkerThread() {
        super(" WorkerThread");
    }

    public static void initialize() {
        // A second initialize only logs an alert and keeps the running instance.
        if (getInstance() != null) {
            AppLog.logAlert("Worker sub-system is already initialized!");
            return;
        }
        instance = new WorkerThread();
        instance.startThread();
    }

    public void submit(Runnable r) {
        post(r);
    }

    public void drain() {
        runPending();
    }

    public static void shutdown() {
        if (instance != null) {
            instance.drain();
            instance.interruptThread();
            instance = null;
        }
    }

    @Override
    protected void onThreadError(Thread thread, Throwable th) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(thread, th);
    }
}
