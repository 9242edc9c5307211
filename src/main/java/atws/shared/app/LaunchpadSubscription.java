/*
 * Keeps one shared subscription to Trade Launchpad updates and fans each update out to any number
 * of registered listeners. The forwarding listener caches the latest update before dispatching it,
 * so a newly added listener immediately receives the last known values. While subscribed, an
 * account change drops the subscription and creates it again, re-reading whether the portfolio is
 * FX. Unsubscribing clears the cache.
 */
package atws.shared.app;

import account.Account;
import account.AccountChangeListener;
import atws.shared.persistent.ApplicationSettings;
import app.control.Control;
import app.core.AppLog;
import app.fix.UpdateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class encapsulates common code for subscribing to Trade Launchpad.
 */
public class LaunchpadSubscription {
    /**
     * Created on the first getInstance call.
     */
    private static LaunchpadSubscription instance;

    /**
     * Last update values, replayed to new listeners; they are null or false until the first update
     * arrives and again after unsubscribing.
     */
    private String cachedFirst;
    private String cachedSecond;
    private String cachedThird;
    private String cachedFourth;
    private boolean cachedFlag = false;
    private boolean subscribedFlag;

    /**
     * Copy-on-write, so listeners can be added or removed while an update is being dispatched.
     */
    private final List<UpdateListener> listeners = new CopyOnWriteArrayList<UpdateListener>();

    private final UpdateListener forwardingListener = new UpdateListener() {
        @Override
        public void onUpdate(String orderId, String contractId, String obid, String price, boolean isAsk) {
            cachedFirst = orderId;
            cachedSecond = contractId;
            cachedThird = obid;
            cachedFourth = price;
            cachedFlag = isAsk;
            for (UpdateListener listener : listeners) {
                listener.onUpdate(orderId, contractId, obid, price, isAsk);
            }
        }

        @Override
        public void onNotice(String notice) {
            for (UpdateListener listener : listeners) {
                listener.onNotice(notice);
            }
        }
    };

    /**
     * Resubscribing re-reads isFxPortfolio, so the new account's FX mode is used.
     */
    private final AccountChangeListener subscriptionListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account newAccount) {
            unsubscribeFromLaunchpad();
            subscribeToLaunchpad();
        }
    };

    /**
     * Resubscribes only when currently subscribed; the cache is cleared in between.
     */
    public void refresh() {
        if (subscribedFlag) {
            unsubscribeFromLaunchpad();
            subscribeToLaunchpad();
        }
    }

    public static LaunchpadSubscription getInstance() {
        if (instance == null) {
            instance = new LaunchpadSubscription();
        }
        return instance;
    }

    /**
     * The account listener is added only on this path, not by refresh or by account-change
     * resubscription.
     */
    public void subscribe() {
        if (!subscribedFlag) {
            Control control = Control.getInstance();
            control.addAccountListener(subscriptionListener);
            subscribeToLaunchpad();
        } else {
            AppLog.debug("TradeLaunchpad already subscribed");
        }
    }

    public void ensureSubscribed() {
        if (!subscribedFlag) {
            subscribe();
        }
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
        // Replays the cached update at once, which may be all nulls and false if nothing has
        // arrived yet.
        listener.onUpdate(cachedFirst, cachedSecond, cachedThird, cachedFourth, cachedFlag);
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Also removes the account listener, so account changes no longer resubscribe; registered
     * UpdateListeners stay in the list.
     */
    public void unsubscribe() {
        unsubscribeFromLaunchpad();
        Control control = Control.getInstance();
        control.removeAccountListener(subscriptionListener);
    }

    private void subscribeToLaunchpad() {
        Control control = Control.getInstance();
        boolean fxAccount = ApplicationSettings.instance.isFxPortfolio();
        control.addUpdateListener(forwardingListener, fxAccount);
        subscribedFlag = true;
    }

    private void unsubscribeFromLaunchpad() {
        Control control = Control.getInstance();
        boolean isFxAccount = ApplicationSettings.instance.isFxPortfolio();
        // Passes null where subscribeToLaunchpad passes the forwarding listener, for the current
        // FX mode, then resets the cache and the flag.
        control.addUpdateListener((UpdateListener) null, isFxAccount);

        cachedFirst = null;
        cachedSecond = null;
        cachedThird = null;
        cachedFourth = null;
        cachedFlag = false;
        subscribedFlag = false;
    }

    /**
     * Clears only the flag and leaves the cache and registrations as they are. The next subscribe
     * or ensureSubscribed call then goes through the full subscribe path again, which adds the
     * account listener.
     */
    public void markUnsubscribed() {
        subscribedFlag = false;
    }
}
