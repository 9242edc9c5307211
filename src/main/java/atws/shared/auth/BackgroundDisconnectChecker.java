/*
 * Watches the active network on a background thread after start, and through isDisconnected
 * reports whether it was seen not connected while the app was in front. start replaces any running
 * checker and stop interrupts and drops it. start, isDisconnected and the inner part of stop all
 * synchronize on this object, so they can be called from different threads.
 */
package atws.shared.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.PrefixedLogger;

import atws.shared.app.BaseTwsPlatform;

import com.connection.thread.DumpableThread;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polls the active network on a worker thread (at most 250 steps of 200 or 500 ms) and remembers whether
 * a disconnect was seen while the app was active.
 */
public class BackgroundDisconnectChecker {

    private static final PrefixedLogger log = new PrefixedLogger( "BgDisconnect: " );

    /**
     * Null while stopped; isDisconnected then reports false even if the dropped thread had seen a
     * disconnect.
     */
    private NetworkCheckThread checkerThread;

    public void start( final Context context ) {
        synchronized( this ) {
            // Stops the previous thread first, so only one checker thread is tracked at a time.
            stop();
            checkerThread = new NetworkCheckThread( context );
            checkerThread.start();
        }
    }

    public void stop() {
        // Checked again under the lock, so two concurrent stop calls interrupt a thread only once.
        // An interrupt during sleep ends the loop through the catch; otherwise the loop condition
        // sees it.
        if( checkerThread != null ) {
            synchronized( this ) {
                if( checkerThread != null ) {
                    log.logWithFlag( "requested to stop BackgroundDisconnectChecker. interrupting IsNetworkConnectedThread...", true );
                    checkerThread.interrupt();
                    checkerThread = null;
                }
            }
        }
    }

    public boolean isDisconnected() {
        synchronized( this ) {
            return checkerThread != null && checkerThread.isDisconnected();
        }
    }

    private class NetworkCheckThread extends DumpableThread {
        /**
         * Set only when a disconnect is seen in the foreground, and read from other threads
         * through isDisconnected.
         */
        private AtomicBoolean disconnectDetected = new AtomicBoolean();
        private final Context context;

        public NetworkCheckThread( final Context context ) {
            super( "isNetworkConnected thread" );
            this.context = context;
        }

        @Override public void execute() {
            log.logWithFlag( "isNetworkConnected thread started", true );
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            int step = 0;

            // With no disconnect seen, the loop ends after 11 steps of 200 ms and 239 of 500 ms,
            // about 122 seconds in total.
            while( isAlive() && isRunning() && !isInterrupted() && step < 250 ) {
                log.logWithFlag( "running isNetworkConnected thread: step " + step, true );
                final boolean isForeground = BaseTwsPlatform.isCurrentActive();
                final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // No active network at all ends the check without setting the flag, so
                // isDisconnected stays false in that case.
                if( networkInfo == null ) {
                    log.logWithFlag( "  NO NETWORKS - all disconnected. stop check and exit", true );
                    break;
                }
                final boolean connected = networkInfo.isConnected();
                final NetworkInfo.State networkState = networkInfo.getState();
                final NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                if( !connected && isForeground ) {
                    log.logWithFlag( " networkInfo=" + networkInfo, true );
                    log.logWithFlag( "  isConnected=" + connected + "; networkState=" + networkState + "; detailedState=" + detailedState, true );
                    disconnectDetected.set( true );
                    log.logWithFlag( "   DETECTED DISCONNECT IN BACKGROUND. stop check and exit thread", true );
                    break;
                }
                // Steps 0 through 10 wait 200 ms and every later step waits 500 ms.
                long delay = step > 10 ? 500 : 200; //first 10 iterations i will have 2 sec
                try {
                    Thread.sleep( delay );
                    step++;
                } catch( InterruptedException ex ) {
                    log.logWithFlag( "isNetworkConnected thread interrupted", true );
                    break;
                }
            }
            log.logWithFlag( "isNetworkConnected thread finished", true );
        }

        public boolean isDisconnected() {
            return disconnectDetected.get();
        }
    }
}
