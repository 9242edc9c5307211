/*
 * Holds one process-wide Listener that subclasses can replace through setListener.
 */
package app.core;

public abstract class ListenerHolder {
    public static interface Listener {}
    
    private static Listener m_listener;
    
    protected static void setListener(Listener listener) {
        m_listener = listener;
    }
}
