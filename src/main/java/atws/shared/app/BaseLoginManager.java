package atws.shared.app;

/**
 * Base of the managers that act while the application is in the background: it tracks the
 * paused state and runs their timers on the main handler. A timer is dropped when the application
 * resumes or the state is reset.
 */
public class BaseLoginManager {
    private boolean m_appPaused;
    private Runnable m_scheduled;
    private Runnable m_autoUnsubscribe;

    /**
     * Timers are only meaningful while the application is paused.
     */
    public boolean isDisabled() {
        return !m_appPaused;
    }

    public void onAppPaused() {
        m_appPaused = true;
    }

    public void onAppResumed() {
        m_appPaused = false;
        resetState();
    }

    /**
     * Cancels the pending timers.
     */
    public synchronized void resetState() {
        m_scheduled = null;
        m_autoUnsubscribe = null;
    }

    /**
     * Runs the task after delayMillis unless it is replaced or cancelled before.
     */
    protected synchronized void schedule(long delayMillis, final Runnable task) {
        m_scheduled = new Runnable() {
            @Override
            public void run() {
                synchronized (BaseLoginManager.this) {
                    if (m_scheduled != this) {
                        return;
                    }
                    m_scheduled = null;
                }
                task.run();
            }
        };
        BaseTwsPlatform.postDelayed(m_scheduled, Math.max(0, delayMillis));
    }

    protected synchronized boolean isAutoUnsubscribePending() {
        return m_autoUnsubscribe != null;
    }

    protected synchronized void scheduleAutoUnsubscribe(long delayMillis, final Runnable task) {
        m_autoUnsubscribe = new Runnable() {
            @Override
            public void run() {
                synchronized (BaseLoginManager.this) {
                    if (m_autoUnsubscribe != this) {
                        return;
                    }
                    m_autoUnsubscribe = null;
                }
                task.run();
            }
        };
        BaseTwsPlatform.postDelayed(m_autoUnsubscribe, Math.max(0, delayMillis));
    }

    /**
     * Called when the connection drop delay has passed; subclasses act on it.
     */
    protected void onDropTimeout() {
    }
}
