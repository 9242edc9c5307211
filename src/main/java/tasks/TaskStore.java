package tasks;

/**
 * The store of the session's tasks: started when the client has logged in and stopped when its
 * connection ends.
 */
public class TaskStore {
    private static final TaskStore s_instance = new TaskStore();

    private boolean m_started;

    public static TaskStore getInstance() {
        return s_instance;
    }

    public synchronized void start() {
        m_started = true;
    }

    public synchronized void stop() {
        m_started = false;
    }
}
