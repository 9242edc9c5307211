/*
 * Holds the process-wide set of push subscriptions and a list of listeners, reached through the
 * lazily created getInstance singleton. Adding and clearing change the set inside Runnables given
 * to BaseTwsPlatform.post, then notify each listener. Both also lead to refreshActivity. When a
 * provider and an FYI controller exist, refreshActivity shows the controller on the current
 * activity and tells a BulletinsListener activity that push data changed. Dismissing an active
 * subscription marks it read and refreshes the same way.
 */
package atws.shared.raltara.subscription;

import android.app.Activity;

import app.control.Control;
import app.core.AppLog;
import app.core.CallbackList;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.bulletin.BulletinsListener;
import atws.shared.connection.Providers;
import atws.shared.fyi.FyiDialogController;

import com.connection.util.BaseUtils;
import com.raltara.service.PushSubscription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushManager {

    public static interface PushListener {
        public void onAdded(PushSubscription s);
        public void onAllCleared();
    }

    /**
     * This stays null until the first getInstance call creates the single instance.
     */
    private static PushManager instance;

    /**
     * Because this is a HashSet, a subscription equal to one already held is stored only once, and
     * iteration order is unspecified. Callers that need an order sort the copy from
     * getSubscriptions themselves.
     */
    private final Set<PushSubscription> subscriptions = new HashSet<PushSubscription>(1);
    private final CallbackList listeners = new CallbackList();

    /**
     * The set change, the listener calls and refreshActivity run inside one posted Runnable, so
     * listeners already see the subscription in the set. onAdded fires even when an equal
     * subscription was already present, because the result of add is not checked.
     */
    public void addSubscription(final PushSubscription s) {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                subscriptions.add(s);
                listeners.forEachItem(new CallbackList.ItemVisitor() {
                    @Override
                    public void visit(Object item) {
                        ((PushListener) item).onAdded(s);
                    }
                });
                refreshActivity();
            }
        });
    }

    public void clearAll() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                subscriptions.clear();
                listeners.forEachItem(new CallbackList.ItemVisitor() {
                    @Override
                    public void visit(Object item) {
                        ((PushListener) item).onAllCleared();
                    }
                });
            }
        });
        // refreshActivity runs here outside the posted clear, so its own Runnable is queued just
        // after the clear's Runnable.
        refreshActivity();
    }

    public void dismiss(PushSubscription s) {
        // An already-read subscription returns at once, so dismissing it again triggers no
        // refresh.
        if (!s.isActive()) {
            return;
        }
        s.markRead();
        refreshActivity();
    }

    private static void refreshActivity() {
        BaseTwsPlatform.post(new Runnable() {
            @Override
            public void run() {
                // Nothing happens until Providers has a provider that returns a non-null FYI
                // controller. The BulletinsListener call is inside that check too, so without a
                // controller the activity is not told either.
                if (Providers.isProviderSet()) {
                    FyiDialogController fyiController = Providers.getFyiController();
                    if (fyiController != null) {
                        Activity activity = Providers.getCurrentActivity();
                        fyiController.show(activity);

                        if (activity instanceof BulletinsListener) {
                            ((BulletinsListener) activity).onTwsPushUpdated();
                        }
                    }
                }
            }
        });
    }

    public void addListener(PushListener l) {
        // Duplicates are logged and skipped, so each listener gets one call per event.
        if (listeners.contains(l)) {
            AppLog.logAlert("TwsPushMessageHandler: ignored duplicated subscription " + l);
            return;
        }
        listeners.add(l);
    }

    public boolean removeListener(PushListener l) {
        return listeners.remove(l);
    }

    public List<PushSubscription> getSubscriptions() {
        // Returns a copy, so callers can iterate over it or change it without touching the
        // manager's set.
        return new ArrayList<PushSubscription>(subscriptions);
    }

    public int countActive() {
        // While getAllocationHolder returns false, the count is 0 whatever the set holds, so
        // noActiveSubscriptions reports true.
        if (!Control.getInstance().stopAuth().getAllocationHolder()) {
            return 0;
        }

        int count = 0;
        for (PushSubscription sub : subscriptions) {
            if (sub.isActive()) {
                count++;
            }
        }
        return count;
    }

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public boolean noActiveSubscriptions() {
        return countActive() == 0;
    }

    public PushSubscription latestSubscription() {
        List<PushSubscription> subs = getSubscriptions();
        // An empty set returns null here. A set with only read subscriptions also returns null,
        // from the loop below, because only active ones count.
        if (BaseUtils.isEmptyCollection(subs)) {
            return null;
        }

        PushSubscription last = null;
        for (PushSubscription sub : subs) {
            // Keeps the active subscription with the strictly latest date; on a tie, the first one
            // met in the set's order wins. For example, active entries at 09:00 and 10:00 plus an
            // inactive one at 11:00 yield the 10:00 entry.
            if (sub.isActive() && (last == null || sub.getDate().after(last.getDate()))) {
                last = sub;
            }
        }

        return last;
    }
}
