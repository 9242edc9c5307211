/*
 * Static facade that forwards handler access, idle checks and task posting to one registered
 * TaskExecutor; setDelegate must run first, since every other call dereferences the delegate.
 */
package app.core;

public class AppServices {
    private static TaskExecutor m_delegate;
    public static boolean enabled;

    public static void setDelegate(TaskExecutor delegate) {
        m_delegate = delegate;
    }

    public static void setHandler(EventHandler handler) {
        m_delegate.setHandler(handler);
    }
    
    public static EventHandler getHandler() {
        return m_delegate.getHandler();
    }

    public static boolean isIdle() {
        return m_delegate.isIdle();
    }

    public static void post(Runnable task) {
        m_delegate.post(task);
    }
}
