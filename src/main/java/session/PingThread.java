package session;

import app.control.Control;
import app.core.AppLog;
import app.core.Scheduler;
import app.core.StringUtils;
import com.connection.thread.DumpableThread;
import handlers.MessageListener;
import messages.MessageProxy;


/**
 * Sends ping messages when the session is quiet
 */
public class PingThread extends DumpableThread {

    private volatile Scheduler pongTimer;
    private final long pingInterval;
    private final long pongTimeout;

    public PingThread(long pingInterval, long pongTimeout, String name) {
        super(name);
        this.pingInterval = pingInterval;
        this.pongTimeout = pongTimeout;
    }

    /**
     * Interrupts the loop and any pending pong waiter. pongTimer is read once into a local because
     * the waiter and the response listener can set it to null from other threads.
     */
    public void destroy() {
        AppLog.debug("destroying PingThread");
        if (isAlive()) {
            interrupt();
        } else {
            AppLog.debug(" pingThread is not alive");
        }

        Scheduler timer = pongTimer;
        if (timer != null) {
            if (timer.isAlive()) {
                timer.interrupt();
                AppLog.debug(" interrupted pongTimer");
            }
        }
    }

    @Override
    public void execute() {
        if (AppLog.isEnabled()) AppLog.info("PingThread Started");

        long sleepTime = pingInterval;

        /*
         * The logic is
         * 1. Sleep
         * 2. Wake up and see if the interval expired since the last received message
         * 3. If a message came in meanwhile, sleep for the rest of the interval
         * 4. If the interval is expired, send a ping and start the pong waiter.
         * 5. The pong waiter is cancelled when the response comes
         * 6. If the response is missed, the waiter will interrupt the pingThread
         */
        while (isAlive() && isRunning() && sleepFor(sleepTime)) {
            // The heartbeat is taken as the time of the last received message, so any incoming
            // message postpones the next ping.
            long lastMsgTime = Control.getInstance().getHeartbeat();

            long delay = System.currentTimeMillis() - lastMsgTime;

            // For example, with a 30000 ms interval and a message 12000 ms ago, the loop sleeps
            // another 18000 ms.
            if (delay >= pingInterval) {

                AppLog.debug(StringUtils.concat("PingThread  last message was received ",
                        Long.toString(delay), "ms ago, - sending ping"));

                // The waiter must be scheduled before the request goes out. Otherwise a fast
                // response would find pongTimer still null and could not cancel it.
                pongTimer = Scheduler.schedule("pong waiter", pongTimeout, new Runnable() {
                    @Override
                    public void run() {
                        if (isAlive()) {
                            // Cleared before interrupting, so destroy() will not interrupt this
                            // waiter again.
                            pongTimer = null;
                            AppLog.logAlert(StringUtils.concat("no ping response received from server in ",
                                    Long.toString(pongTimeout), " ms. Dropping connection..."));

                            // we are running in the context of a timing thread
                            // make sure to not interrupt that
                            interrupt();
                            Control control = Control.getInstance();
                            control.markDisconnected("ping missed", true);
                        } else {
                            AppLog.debug("pongTimer is not alive");
                        }
                    }
                });

                sendHeartbeatRequest();

                sleepTime = pingInterval;

            } else {
                // try again when the time is up
                sleepTime = pingInterval - delay;
            }
        }

        if (AppLog.isEnabled()) AppLog.info("PingThread Terminated");
    }

    private void sendHeartbeatRequest() {
        SessionStatus request = SessionStatus.createTestRequest();

        // send the request and provide a listener to cancel the waiter if we get the response
        Control.getInstance().sendWithListener(request, new MessageListener() {
            @Override
            public void onMessage(MessageProxy message) {
                AppLog.debug(StringUtils.concat("heartbeat response: ", message));
                // A response that arrives after the waiter has fired or been cancelled finds null
                // and is only logged.
                Scheduler timer = pongTimer;
                if (timer != null) {
                    timer.interrupt();
                    pongTimer = null;
                } else {
                    AppLog.logAlert("timer is not set yet");
                }
            }
        });
    }

    /**
     * Returns false when interrupted, which ends the loop. The interrupt flag is set again so that
     * later checks still see it.
     */
    public boolean sleepFor(long interval) {
        try {
            sleep(interval);
        } catch (InterruptedException iex) {
            if (AppLog.isEnabled()) AppLog.info("PingThread Interrupted");
            interrupt();
            return false;
        }
        return true;
    }

}
