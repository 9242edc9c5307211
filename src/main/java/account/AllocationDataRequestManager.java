/*
 * Tracks on-demand allocation data requests keyed by request type and account, and runs the
 * Runnable listeners registered for a key when matching data arrives. subscribe,
 * onAccountDataUpdate and clear post their work to the Control dispatcher, while unsubscribe and
 * unsubscribeKey change the shared map on the caller's thread. Each key moves from Initialized to
 * Requested when its message is sent, and to Received when an update matches it. Later subscribers
 * to a received key are run at once. An unmatched update named "A" drops per-account keys and
 * sends the remaining requests again.
 */
package account;

import app.control.Control;
import app.core.CallbackList;
import app.core.Scheduler;
import app.core.SimulationToggle;
import com.connection.connect.OutgoingMessage;
import handlers.MessageListener;
import com.connection.connect.Sendable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import static app.core.AppLog.areEqual;
import static app.core.AppLog.info;
import static app.core.AppLog.isEmpty;
import static app.core.AppLog.isEnabled;
import static app.core.AppLog.logAlert;
import static app.core.AppLog.logWithFlag;
import static java.lang.String.format;

/**
 * Service to request allocation data on-demand as requested by potential clients.<br>
 *
 * Notifies subscribed listeners when the requested data is received
 */
public class AllocationDataRequestManager {

    /**
     * Stored RequestKey instances carry the live request state. Equality ignores that state, so
     * every lookup has to return to the stored instance (see findOrCreateKey).
     */
    private final Map<RequestKey, CallbackList<Runnable>> requestListeners = new ConcurrentHashMap<>();

    /**
     * When switched on, each outgoing request is handed to Scheduler with the toggle's value
     * (constructed as 5 * 1000) as its delay, instead of being sent at once.
     */
    public final static SimulationToggle.ValuedToggle SIMULATE_ALLOCATIONS_DELAY =
            new SimulationToggle.ValuedToggle("Simulate Allocations Data Response Delay", null, 5 * 1000L);

    private static Control getSettings() {
        return Control.getInstance();
    }

    /**
     * Runs on the caller's thread and drops the whole listener list for the key. A null account
     * means ALL_ACCOUNT. The result is true only when an entry was actually removed.
     */
    public boolean unsubscribeKey(RequestType type, Account account) {
        if (account == null) {
            account = Account.ALL_ACCOUNT;
        }

        boolean result = false;
        RequestKey key = findOrCreateKey(type, account, false);
        if (key != null) {
            result = requestListeners.remove(key) != null;
        }
        return result;
    }

    public void subscribe(RequestType type, Runnable listener) {
        subscribe(type, Account.ALL_ACCOUNT, listener);
    }

    public void subscribe(RequestType type, Account account, Runnable listener) {
        subscribe(type, account, listener, null);
    }

    /**
     * The work runs later on the dispatcher, so the callback result arrives asynchronously. The
     * callback gets true once a request is sent or scheduled, and false when offline or when no
     * message applies to the type and account. It is not invoked when the key is already Requested
     * or Received.
     */
    public void subscribe(RequestType type, Account account, Runnable listener, Callback callback) {
        Control settings = getSettings();
        settings.runOnDispatcher(new Runnable() {
            @Override
            public void run() {
                RequestKey key = findOrCreateKey(type, account != null ? account : Account.ALL_ACCOUNT, true);
                if (key == null) {
                    callback.onResult(false);
                    return;
                }

                CallbackList<Runnable> listeners = requestListeners.get(key);
                if (listeners == null) {
                    listeners = new CallbackList<Runnable>();
                    requestListeners.put(key, listeners);
                }

                // A null listener is accepted so the re-request path can trigger a send without
                // registering anything. A listener that is already present is not added twice.
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                }

                // Data already arrived, so only the new listener runs now, even if it was
                // registered before. No request is sent and no callback follows.
                if (key.state == RequestState.Received) {
                    if (listener != null) {
                        CallbackList<Runnable> newListenerOnly = new CallbackList<Runnable>();
                        newListenerOnly.add(listener);
                        notifyListeners(newListenerOnly);
                    }
                } else if (key.state == RequestState.Initialized) {
                    Control control = getSettings();
                    // Offline: the whole entry is removed, so listeners added earlier to this key
                    // are dropped as well.
                    if (!control.isConnected()) {
                        requestListeners.remove(key);
                        if (callback != null) {
                            callback.onResult(false);
                        }
                        return;
                    }

                    Sendable requestMessage = null;
                    if (key.type == RequestType.GLOBAL_MODELS) {
                        requestMessage = AccountOnDemandRequest.createModelRequest();
                    } else if (key.type == RequestType.GROUPS_PROFILES) {
                        requestMessage = new AccountOnDemandGroup();
                    } else if (key.type == RequestType.SUB_ACCOUNTS) {
                        // Sub-account requests need a concrete, visible account. Otherwise no
                        // message is built and the key is removed below.
                        if (account != null && !Account.isAllAccount(account) && account.isVisible()) {
                            requestMessage = AccountOnDemandRequest.createAccountRequest(account.getAllocationId());
                        }
                    } else if (key.type == RequestType.SUB_MODELS) {
                        // Sub-model requests need a concrete account and an order manager that
                        // allows sub-models.
                        if (account != null && !Account.isAllAccount(account) && control.getOrderManager().allowsSubModels()) {
                            requestMessage = AccountOnDemandRequest.createModelRequestFor(account.getAllocationId());
                        }
                    }

                    if (requestMessage != null) {
                        // The key is marked Requested before sending, so later subscribers to it
                        // only join the listener list instead of sending again. With the delay
                        // toggle on, the state changes now while the message goes out later.
                        key.setState(RequestState.Requested);
                        if (SIMULATE_ALLOCATIONS_DELAY.isCurrentlyOn()) {
                            final Sendable toBeSent = requestMessage;
                            Scheduler.schedule("AllocationDataRequestManager.notifyDataUpdate pacer",
                                    SIMULATE_ALLOCATIONS_DELAY.getValue(),
                                    new TimerTask() {
                                        @Override
                                        public void run() {
                                            control.sendMessage((OutgoingMessage) toBeSent, (MessageListener) null);
                                        }
                                    });
                        } else {
                            control.sendMessage((OutgoingMessage) requestMessage, (MessageListener) null);
                        }
                        if (callback != null) {
                            callback.onResult(true);
                        }
                        return;
                    }
                    // Removing the entry also drops any listener added above in this call.
                    requestListeners.remove(key);//if request not sent, remove key

                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }
        });
    }


    /**
     * Find existing or create new equivalent request to be used as a key
     * @param type of data requested
     * @param account associated with a data request
     * @param shouldCreateNew if true, returns a new key when no existing one is found
     * @return reference to an existing or newly created key, null if none found and none created
     */
    private RequestKey findOrCreateKey(RequestType type, Account account, boolean shouldCreateNew) {
        // Example: a fresh key (SUB_MODELS, acct) equals a stored Requested key, so the loop
        // returns the stored instance. Calling setState on the fresh copy would never reach the
        // map.
        RequestKey key = new RequestKey(type, account);

        if (requestListeners.keySet().contains(key)) {
            for (RequestKey k : requestListeners.keySet()) {
                if (areEqual(k, key)) {
                    return k;
                }
            }
        }

        return shouldCreateNew ? key : null;
    }

    /**
     * Entry point for incoming allocation data. Handling moves to the same dispatcher that
     * subscribe uses.
     */
    void onAccountDataUpdate(final AllocationDataHolder holder) {
        Control settings = getSettings();
        settings.runOnDispatcher(new Runnable() {
            @Override
            public void run() {
                handleAccountDataUpdate(holder);
            }
        });
    }

    private void handleAccountDataUpdate(AllocationDataHolder dataUpdate) {
        Account parent;
        RequestKey key = null;
        String name = dataUpdate.getAllocationName();
        String groupCode = dataUpdate.getGroupCode();

        // Model names are checked first, so a name that both isModelKey and isModelOrAccountKey
        // accept is treated as a model update. An empty group code means global models keyed by
        // ALL_ACCOUNT. A resolved group code means that parent's sub-models.
        if (AccountOnDemandRequest.isModelKey(name)) {
            parent = resolveAccount(groupCode);

            if (isEmpty(groupCode) || parent != null) {
                RequestType type = isEmpty(groupCode) ? RequestType.GLOBAL_MODELS : RequestType.SUB_MODELS;
                // Lookup only: an update that no one subscribed to yields a null key.
                key = findOrCreateKey(type, parent, false);
            } else {
                logAlert(format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account" +
                        "'%s' for update %s", groupCode, dataUpdate));
            }

        } else if (AccountOnDemandGroup.isGroupKey(name)) {
            key = findOrCreateKey(RequestType.GROUPS_PROFILES, Account.ALL_ACCOUNT, false);

        } else if (AccountOnDemandRequest.isModelOrAccountKey(name)) {
            parent = resolveAccount(groupCode);

            if (!isEmpty(groupCode) && parent == null) {
                logAlert(format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account" +
                        "'%s' for update %s", groupCode, dataUpdate));
            }

            // An unresolved parent is logged, but the lookup still runs with a null account.
            key = findOrCreateKey(RequestType.SUB_ACCOUNTS, parent, false);
        }


        if (key != null) {
            // Setting Received makes later subscribers run immediately. The state is set even when
            // no listeners remain.
            key.setState(RequestState.Received);
            CallbackList<Runnable> listeners = requestListeners.get(key);
            if (!isEmpty(listeners)) {
                notifyListeners(listeners);
            } else {
                logWithFlag(format("AllocationDataRequestManager.onAccountDataUpdated ignoring" +
                        " '%s' since no actual listeners.", dataUpdate), true);
            }
        } else if (areEqual("A", name)) {
            clearNonGlobalKeys();

            List<RequestKey> reRequest = new ArrayList<RequestKey>(requestListeners.keySet());
            for (RequestKey itemToRequest : reRequest) {
                itemToRequest.setState(RequestState.Initialized);
                subscribe(itemToRequest.type, itemToRequest.account, null);
            }

            if (!isEmpty(reRequest) && isEnabled()) {
                info(format("AllocationDataRequestManager.onAccountDataUpdated-relogin re-requested %s", reRequest));
            }
        } else {
            logWithFlag(format("AllocationDataRequestManager.onAccountDataUpdated ignoring %s", dataUpdate), true);
        }
    }

    /**
     * An empty code maps to ALL_ACCOUNT. Otherwise it tries a lookup by key or name, then
     * findAllocation, and returns null when both fail.
     */
    private static Account resolveAccount(String groupCode) {
        if (isEmpty(groupCode)) {
            return Account.ALL_ACCOUNT;
        }
        Account result = AllocationDataHolder.findAllocationByKeyOrName(groupCode);

        if (result == null) {
            result = AllocationDataHolder.findAllocation(groupCode);
        }
        return result;
    }

    /**
     * Runs each listener synchronously on the calling thread, which is the dispatcher for every
     * caller in this class.
     */
    private static void notifyListeners(CallbackList<Runnable> l) {
        l.forEachItem(new CallbackList.ItemVisitor<Runnable>() {
            @Override
            public void visit(Runnable item) {
                item.run();
            }
        });
    }

    /**
     * Removes the listener from every key's list. Keys stay in the map even when their lists
     * become empty, so their state is kept. Returns true if the listener was found under at least
     * one key.
     */
    public boolean unsubscribe(Runnable listener) {
        boolean result = false;

        for (CallbackList<Runnable> listeners : requestListeners.values()) {
            if (listeners.remove(listener)) {
                result = true;
            }
        }

        if (isEnabled()) {
            StringBuilder sb = new StringBuilder();
            int c = 0;
            for (RequestKey k : requestListeners.keySet()) {
                CallbackList<Runnable> v = requestListeners.get(k);
                if (!isEmpty(v)) {
                    c += v.size();
                    sb.append(k + "=" + v);
                }
            }

            info(format("AllocationDataRequestManager.unSubscribe current listeners(%s):", c) + sb.toString());
        }

        return result;
    }

    /**
     * Keeps only keys whose account equals ALL_ACCOUNT. Every other key is removed together with
     * its listeners.
     */
    private void clearNonGlobalKeys() {
        List<RequestKey> forRemove = new ArrayList<>();
        for (RequestKey key : requestListeners.keySet()) {
            if (!areEqual(key.getAccount(), Account.ALL_ACCOUNT)) {
                forRemove.add(key);
            }
        }
        for (RequestKey key : forRemove) {
            requestListeners.remove(key);
        }
    }

    /**
     * Drops every key and listener on the dispatcher. Updates that arrive afterwards find no key.
     */
    public void clear() {
        getSettings().runOnDispatcher(new Runnable() {
            @Override
            public void run() {
                requestListeners.clear();
            }
        });
    }

    public enum RequestType { GLOBAL_MODELS, GROUPS_PROFILES, SUB_ACCOUNTS, SUB_MODELS }

    /**
     * Initialized means no request sent, Requested means sent or scheduled, and Received means
     * matching data was handled. The re-request path resets keys to Initialized.
     */
    private enum RequestState { Initialized, Requested, Received }

    public interface Callback {
        void onResult(boolean success);
    }

    /**
     * Map key whose identity is type plus account. The state field is mutable and excluded from
     * equals and hashCode, so changing it never moves the key in the map.
     */
    private static class RequestKey {
        private final RequestType type;
        private final Account account;
        private RequestState state;


        private RequestKey(RequestType type, Account account) {
            this.state = RequestState.Initialized;
            this.type = type;
            this.account = account;
        }

        public Account getAccount() {
            return account;
        }

        private void setState(RequestState state) {
            this.state = state;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RequestKey threeTuple = (RequestKey) o;

            return !(type != threeTuple.type || !areEqual(account, threeTuple.account));
        }

        @Override
        public int hashCode() {
            // Consistent with equals only while accounts that areEqual share the same
            // getAllocationOrCode value. A null account contributes 0.
            return type.hashCode() + (account != null ? account.getAllocationOrCode().hashCode() : 0);
        }

        @Override
        public String toString() {
            return type + "-" + (account != null ? account.toString() : "");
        }
    }

}
