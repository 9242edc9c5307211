package cache;

/**
 * Told by the client of each login; it keeps the time of the last one and how many there were.
 */
public enum SessionTracker {
    INSTANCE;

    private long m_loginTime;
    private int m_logins;

    public synchronized void onLoggedIn() {
        m_loginTime = System.currentTimeMillis();
        m_logins++;
    }
}
