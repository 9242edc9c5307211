package handlers;

/**
 * Marks a listener that takes the status messages of its type as they come, rather than the reply
 * to one request: the dispatcher registers it as a processor and never files it by request id.
 */
public interface StatusListener {
}
