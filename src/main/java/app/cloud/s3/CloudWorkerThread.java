/*
 * Provides one lazily created, process-wide worker thread. Jobs are posted to it through execute,
 * and a crash of the thread is logged.
 */
package app.cloud.s3;

import app.core.AppLog;
import app.core.EventDispatcher;

public class CloudWorkerThread extends EventDispatcher {
  private volatile static CloudWorkerThread instance;

  private CloudWorkerThread() {
    super("CloudStorageWorkerThread");
    startThread();
  }

  public static CloudWorkerThread getInstance() {
    // Double-checked locking: the volatile field lets the fast path skip the lock, and the lock
    // ensures only one thread is ever created and started.
    if (instance != null) {
      return instance;
    }
    synchronized (CloudWorkerThread.class) {
      if (instance == null) {
        instance = new CloudWorkerThread();
      }
    }
    return instance;
  }

  public void execute(Runnable r) {
    post(r);
  }

  @Override
  protected void onThreadError(Thread thread, Throwable throwable) {
    AppLog.logError("Cloud Worker craashed", throwable);
  }
}
