/*
 * Shared singleton EventHandler whose handle method ignores every event.
 */
package app.core;

public class ChartLine implements EventHandler {
    public static final ChartLine INSTANCE = new ChartLine();
    
    @Override
    public void handle(Object sender, ObjectComparator eventData) {}
}
