package app.core;

/**
 * counts number of retries and if it reaches limit - resets the counter
 */
public class RetryCounter {

    private final long windowMillis;
    private long lastEventTime;
    private int count;
    private final int limit;
    private Runnable callback;

    public int getCount() {
        return count;
    }

    /**
     * @param inLimit
     *            max number of tries
     * @param window
     *            window in milliseconds - if events interval is more then window we'll start the counter from the begin
     *            0 for infinite counting
     */
    public RetryCounter(final int inLimit, Runnable inCallback, final long window) {
        windowMillis = window;
        limit = inLimit;
        callback = inCallback;
    }

    /**
     * registers event and resets the counter if the limit is reached
     */
    public void registerEvent() {
        long now = System.currentTimeMillis();
        if (windowMillis != 0 && lastEventTime > 0 && now - lastEventTime > windowMillis) {
            count = 0;
        }

        count++;
        if (count >= limit) {
            lastEventTime = 0;
            count = 0;
            if (callback != null) {
                callback.run();
            }
        } else {
            //'limit' update is an event
            lastEventTime = now;
        }
    }
}
