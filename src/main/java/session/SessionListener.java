package session;

/**
 * Told when the session changes: connected or disconnected.
 */
public interface SessionListener {
    void onSessionChanged();
}
