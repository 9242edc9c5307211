package alerts;

/**
 * Notified when the cloud scanner list has loaded and when loading it failed.
 */
public interface ScannerLifecycleListener {

    void onLoaded();

    void onLoadFailed();
}
