package alerts;

/**
 * Notified when a scanner starts and when it stops.
 */
public interface ScannerLifecycleListener {

    void onStarted();

    void onStopped();
}
