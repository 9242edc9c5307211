package app.core;

/**
 * A named timer thread: runs its task once after a delay, or every period after the delay when the
 * period is above zero, until it is cancelled.
 */
public class Scheduler extends Thread {
    private final long m_delay;
    private final long m_period;
    private final Runnable m_task;
    private volatile boolean m_cancelled;

    public Scheduler(String name, long delay, long period, Runnable task) {
        super(name);
        m_delay = delay;
        m_period = period;
        m_task = task;
        setDaemon(true);
    }

    /** Creates the timer without starting it. */
    public static Scheduler create(String name, long delay, Runnable task) {
        return new Scheduler(name, delay, 0, task);
    }

    public static Scheduler schedule(String name, long delay, Runnable task) {
        return schedule(name, delay, 0, task);
    }

    public static Scheduler schedule(String name, long delay, long period, Runnable task) {
        Scheduler scheduler = new Scheduler(name, delay, period, task);
        scheduler.start();
        return scheduler;
    }

    public void cancel() {
        m_cancelled = true;
        interrupt();
    }

    public boolean isCancelled() {
        return m_cancelled;
    }

    @Override
    public void run() {
        try {
            if (m_delay > 0) {
                Thread.sleep(m_delay);
            }
            while (!m_cancelled) {
                try {
                    m_task.run();
                } catch (Throwable e) {
                    AppLog.logError("scheduled task " + getName() + " failed", e);
                }
                if (m_period <= 0) {
                    break;
                }
                Thread.sleep(m_period);
            }
        } catch (InterruptedException e) {
            // cancelled
        }
    }
}
