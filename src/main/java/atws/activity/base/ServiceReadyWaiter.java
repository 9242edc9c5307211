package atws.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.core.AppLog;

import atws.app.Platform;
import atws.app.TwsApp;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is helper for Activity to run custom code on platform ready instead of onCreate or other activity lifecycle hook.
 * 
 * When you use this class - wrap all your code to Runnable and pass it to runWhenServiceReady. 
 * runOnStart and runOnStop run the start and stop actions of the platform once it is ready.
 */
public class ServiceReadyWaiter {
    /**
     * Runnables which will be executed on platform ready.
     */
    private volatile List<Runnable> pendingActions = new LinkedList<>();

    /**
     * Note that the start action calls activate.
     */
    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            service.activate();
        }
    };

    /**
     * Note that the stop action calls deactivate.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            service.deactivate();
        }
    };

    private BroadcastReceiver serviceReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Service is set before the queue is flushed, so runWhenServiceReady calls made
                // after this point run immediately.
                service = Platform.getInstance();
                if ("atws.app.service.PLATFORM_READY".equals(intent.getAction())) {
                    for (Runnable pendingAction: pendingActions) {
                        // Queued actions are posted to the UI thread, whereas actions run directly
                        // in runWhenServiceReady run on the caller's thread.
                        activity.runOnUiThread(pendingAction);
                    }
                    pendingActions.clear();
                    AppLog.logWithFlag(activity.getClass().getSimpleName() + " on service ready recieved", true);
                }
            } catch (Exception e) {
                AppLog.logError("Error while processing on onBind task", e);
            }finally {
                // One-shot: unregistered even on failure or on an unexpected action.
                TwsApp.getInstance().unregisterReceiver(serviceReadyReceiver);
            }
        }
    };

    private final Activity activity;
    private Platform service;

    /**
     * Constructs serviceReadyWaiter to notify Activity on ready state of TwsApp.
     *
     * @param activity to notify about system ready
     */
    public ServiceReadyWaiter(Activity activity) {
        this.activity = activity;
        // If the platform is already ready, no receiver is registered and actions run immediately.
        if (Platform.isPlatformReady()) {
            service = Platform.getInstance();
        } else {
            Log.i("aTws", "********* Starting activity before system init done********");
            TwsApp.getInstance().registerReceiver(serviceReadyReceiver, new IntentFilter("atws.app.service.PLATFORM_READY"));
        }
    }

    public Platform getService() {
        return service;
    }

    public void runOnStart() {
        runWhenServiceReady(startRunnable);
    }

    public void runOnStop() {
        runWhenServiceReady(stopRunnable);
    }

    /**
     * Runs custom code
     * if activity created after system load - run action immediately
     * if activity created before system load, wait for load complete
     */
    public void runWhenServiceReady(final Runnable runnable) {
        // While service is null the action is deferred; if the ready broadcast never arrives, it
        // never runs.
        if (service != null) {
            runnable.run();
        } else {
            pendingActions.add(runnable);
        }
    }
}
