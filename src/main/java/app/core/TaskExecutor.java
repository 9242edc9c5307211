/*
 * Contract for posting Runnables, reporting idleness and holding an EventHandler.
 */
package app.core;

public interface TaskExecutor {
    public EventHandler getHandler();
    public void setHandler(EventHandler handler);
    public void post(Runnable runnable);
    public boolean isIdle();
}
