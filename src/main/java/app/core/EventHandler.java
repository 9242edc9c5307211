package app.core;

public interface EventHandler {
    public void handle(Object eventSource, ObjectComparator eventData);
}
