package core;

import atws.shared.app.WorkerThread;

/**
 * Core resources shared by the screens.
 */
public class CoreHelper {

    private CoreHelper() {
    }

    /**
     * Releases the background worker: pending work is run and the thread stops. A fresh worker is
     * started at once, so the screens that come later find one running.
     */
    public static void release() {
        WorkerThread.shutdown();
        WorkerThread.initialize();
    }
}
