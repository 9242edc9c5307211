package atws.activity.webdrv;

/**
 * WebApp callback listener
 */
public interface WebAppListener {
    /**
     * Called when the web app raises an event.
     */
    void onWebAppEvent();
}
