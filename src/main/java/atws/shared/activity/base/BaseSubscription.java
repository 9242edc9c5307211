/*
 * Keeps a tree of subscriptions tied to an Android activity or fragment host, and drives
 * subscribe, bind, save, restore and destroy through that tree. setSubscribed updates the
 * subscribed flag, runs the onSubscribed/onUnsubscribe hooks and pushes the same value to every
 * child. The activity bind and unbind calls recurse into m_children; the fragment bind and unbind
 * calls act on this node alone. A subscription outlives its host only when saved: saving registers
 * top-level nodes with the activity provider and sets m_saved, and the destroy calls tear down
 * only nodes that are neither saved nor bound. Subclasses supply the hooks and may veto
 * subscribing through shouldSubscribe and canSubscribe.
 */
package atws.shared.activity.base;

import android.app.Activity;

import app.core.AppLog;
import app.control.Control;

import account.Account;

import atws.activity.base.ActivityHost;
import atws.shared.connection.Providers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseSubscription<T extends Activity> {
    /**
     * True once setSubscribed(true) passes its checks; it is also set by the not-logged-in branch,
     * which accepts the request without calling onSubscribed.
     */
    private boolean m_subscribed;
    private T m_activity;
    private ActivityHost<T> m_fragment;
    /**
     * Set by the save calls and cleared by every bind and by onRestore; while it is true, the
     * destroy calls leave this subscription alive.
     */
    private boolean m_saved;
    private final SubscriptionKey m_key;
    private BaseSubscription<T> m_parent;
    /**
     * Copy-on-write, so the recursive loops iterate a snapshot: destroyForFragment removes a child
     * from its parent's list while the parent may still be walking it.
     */
    private List<BaseSubscription<T>> m_children = new CopyOnWriteArrayList<BaseSubscription<T>>();
    private boolean m_dialogShown;
    /**
     * Set by addChild; attached children are not registered with the activity provider on save,
     * because their parent carries them.
     */
    private boolean m_attached = false;
    /**
     * While set, the next setSubscribed(true) is dropped and the flag is cleared, so only the call
     * after that one subscribes.
     */
    private boolean m_pendingSubscribe;

    public BaseSubscription(Activity activity) {
        m_key = keyOf(activity);
    }

    public BaseSubscription(SubscriptionKey activityKey) {
        m_key = activityKey;
    }

    public boolean isSaved() {
        return m_saved;
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public ActivityHost getFragment() {
        return m_fragment;
    }

    public void requestSubscribe() {
        setPendingSubscribe(true);
    }

    public void setPendingSubscribe(boolean value) {
        m_pendingSubscribe = value;
    }

    /**
     * The activity is unbound. Subscriptions answer here or under subscribe2.
     */
    protected void onUnbind(T activity) {
        subscribe2(activity);
    }

    protected void subscribe2(T activity) {
    }

    public List<BaseSubscription<T>> getChildren() {
        return m_children;
    }

    /**
     * Override to specify whether the subscription should become active.
     */
    public boolean shouldSubscribe() {
        return true;
    }

    public SubscriptionKey getKey() {
        return m_key;
    }

    public RetentionMode getRetention() {
        return RetentionMode.NORMAL;
    }

    /**
     * Prefers the directly bound activity and falls back to the fragment host's activity; returns
     * null when neither is bound. The cast is unchecked.
     */
    public T getActivity() {
        Activity result = m_activity;
        if (result == null && m_fragment != null) {
            result = m_fragment.getActivity();
        }
        return (T) result;
    }

    /**
     * Builds the key from the activity class name and the int extra under atws.intent.counter. An
     * extra of 3 gives (name, 3); a missing extra reads as -1 and gives the name-only key, whose
     * counter is Integer.MAX_VALUE.
     */
    public static SubscriptionKey keyOf(Activity activity) {
        int counter = activity.getIntent().getIntExtra("atws.intent.counter", -1);
        String name = activity.getClass().getName();
        return counter == -1 ? new SubscriptionKey(name) : new SubscriptionKey(name, counter);
    }

    protected void unregisterActivity(T activity) {
        Providers.getActivityProvider().removeActivity(this);
    }

    protected void unregisterFragment(ActivityHost fragment) {
        Providers.getActivityProvider().removeActivity(this);
    }

    /**
     * The base node only forwards the flag down the tree.
     */
    public void setChildrenActive(boolean active) {
        for (BaseSubscription<T> childSubscription : m_children) {
            childSubscription.setChildrenActive(active);
        }
    }

    public void refresh() {
        for (BaseSubscription<T> childSubscription : m_children) {
            childSubscription.refresh();
        }
    }

    /**
     * Runs onUnsubscribe then onSubscribed on each node without touching m_subscribed and without
     * the pending, login or shouldSubscribe checks of setSubscribed.
     */
    public void resubscribeAll() {
        onUnsubscribe();
        onSubscribed();
        for (BaseSubscription<T> childSubscription : m_children) {
            childSubscription.resubscribeAll();
        }
    }

    /**
     * Subscribes or unsubscribes this subscription and propagates the state to the children.
     * @param value - true to subscribe, false to unsubscribe
     */
    public final void setSubscribed(boolean value) {
        if (Control.isAuthenticating()) {
            AppLog.warn(" BaseSubscription.setSubscribed(subscribe=" + value + ") on " + this);
        }
        // A subscribe that arrives while m_pendingSubscribe is set is consumed here and has no
        // other effect.
        if (value && m_pendingSubscribe) {
            AppLog.logWithFlag("ignored SubscribeRequest for " + this, true);
            m_pendingSubscribe = false;
            return;
        }

        final boolean wasSubscribed = m_subscribed;
        // When logged out and canSubscribe is false, the flag is set and the children are told to
        // subscribe, but onSubscribed is not called; a later setSubscribed(false) still calls
        // onUnsubscribe.
        if (value && !Control.getInstance().isLoggedIn() && !canSubscribe()) {
            m_subscribed = value;

            propagateSubscribed(value);

            AppLog.info(String.format("BaseSubscription.setSubscribed: \"%s\" ignored subscribe since app isn't logged in", this));
            return;
        }

        // Children are unsubscribed before this node and subscribed after it, so on teardown
        // children are released first and on setup the parent is set up first.
        if (!value && wasSubscribed) {
            propagateSubscribed(value);
        }

        // The flag is raised before onSubscribed and lowered after onUnsubscribe, so isSubscribed
        // reads true inside both hooks. If shouldSubscribe returns false, the flag stays false.
        if (value && !m_subscribed && shouldSubscribe()) {
            m_subscribed = value;
            onSubscribed();
        } else if (!value && m_subscribed) {
            onUnsubscribe();
            m_subscribed = value;
        }

        // Runs whenever this node was not subscribed before, including when shouldSubscribe
        // declined above.
        if (!wasSubscribed && value) {
            propagateSubscribed(value);
        }

        // Follows the requested change, not m_subscribed: with value true and wasSubscribed false
        // it passes true even if shouldSubscribe kept the flag false.
        if (value != wasSubscribed) {
            onSubscriptionChanged(!wasSubscribed & value);
        }

    }

    /**
     * Whether subscribing is allowed while the app isn't logged in.
     */
    protected boolean canSubscribe() {
        return true;
    }

    /**
     * Each child runs its own setSubscribed, so the pending, login and shouldSubscribe checks
     * apply per child, and the recursion reaches grandchildren.
     */
    private void propagateSubscribed(boolean value) {
        for (BaseSubscription<T> childSubscription : m_children) {
            childSubscription.setSubscribed(value);
        }
    }

    protected abstract void onSubscribed();

    protected abstract void onUnsubscribe();

    protected void onSubscriptionChanged(boolean subscribe) {

    }

    protected abstract void onBind(T activity);


    protected void onFragmentAttached(ActivityHost fragment) {
    }

    protected void onFragmentDetached(ActivityHost fragment) {

    }

    /**
     * Identifies a subscription by activity class name plus launch counter; Integer.MAX_VALUE
     * means no counter.
     */
    public static class SubscriptionKey {
        public static SubscriptionKey EMPTY_KEY = new SubscriptionKey(SubscriptionKey.class.getName());

        private final String m_name;
        private final int m_counter;

        public int getCounter() {
            return m_counter;
        }

        public String getName() {
            return m_name;
        }

        public SubscriptionKey(SubscriptionKey source) {
            this.m_name = source.m_name;
            this.m_counter = source.m_counter;
        }

        public SubscriptionKey(String name, int counter) {
            m_name = name;
            m_counter = counter;
        }

        public SubscriptionKey(String name) {
            this(name, Integer.MAX_VALUE);
        }


        /**
         * Mixes the counter and the name with the usual 31 multiplier, matching the two fields
         * compared in equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + m_counter;
            result = prime * result + m_name.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires an exact class match, so a subclass key never equals a base key with the
            // same fields.
            if (getClass() != obj.getClass()) {
                return false;
            }
            SubscriptionKey other = (SubscriptionKey) obj;
            if (m_counter != other.m_counter) {
                return false;
            }
            return AppLog.areEqual(m_name, other.m_name);
        }

        @Override
        public String toString() {
            // Hides the counter when it is the no-counter value: a key built from the name a.B
            // alone prints Key:a.B followed by an empty counter.
            return "Hash:" + hashCode() + " " + "Key:" + m_name + " : " + (m_counter == Integer.MAX_VALUE ? "" : m_counter);
        }
    }

    /**
     * Shared do-nothing subscription under the empty key; its hooks are empty, so subscribing or
     * binding it only changes its own fields.
     */
    public static BaseSubscription<Activity> NULL_SUBSCRIPTION = new BaseSubscription<Activity>(SubscriptionKey.EMPTY_KEY) {
        @Override
        protected void onUnbind(Activity activity) {

        }

        @Override
        protected void onSubscribed() {

        }

        @Override
        protected void onUnsubscribe() {

        }

        @Override
        protected void onBind(Activity activity) {

        }

        public String toString() {
            return "NULL subscription";
        }
    };

    /**
     * The callers name the empty subscription in these ways too; the released-key marker of the
     * subscription manager is also the empty subscription.
     */
    public static final BaseSubscription<Activity> NONE = NULL_SUBSCRIPTION;
    public static final BaseSubscription<Activity> NO_SUBSCRIPTION = NULL_SUBSCRIPTION;
    public static final BaseSubscription<Activity> EMPTY_SUBSCRIPTION = NULL_SUBSCRIPTION;
    public static final BaseSubscription<Activity> running = NULL_SUBSCRIPTION;

    public enum RetentionMode {
        KEEP_FOREVER, UNSUBSCRIBE_ON_DISCONNECT, NORMAL;

        /**
         * True for NORMAL and UNSUBSCRIBE_ON_DISCONNECT. All three public queries below return
         * this, so KEEP_FOREVER answers false to each of them.
         */
        private boolean isUnsubscribable() {
            return this == NORMAL || this == UNSUBSCRIBE_ON_DISCONNECT;
        }

        public boolean keepsAlive() {
            return isUnsubscribable();
        }

        public boolean dropsOnDisconnect() {
            return isUnsubscribable();
        }

        public boolean dropsOnLogout() {
            return isUnsubscribable();
        }

        public boolean isNormal() {
            return this == NORMAL;
        }
    }

    /**
     * Unbinds whichever host is bound, the activity taking precedence; the fragment path does not
     * reach the children.
     */
    public void restore() {
        if (m_activity != null) {
            unbindActivity(m_activity);
        } else if (m_fragment != null) {
            unbindFragment(m_fragment);
        }
    }


    /**
     * A null argument means the currently bound activity. Nothing happens unless the argument is
     * the bound instance, so an old activity cannot unbind a newer one. The field is cleared
     * before onUnbind, and the children are unbound with the same instance.
     */
    public final void unbindActivity(T activity) {
        if (activity == null) {
            activity = m_activity;
        }
        if (m_activity == activity && activity != null) {
            m_activity = null;
            onUnbind(activity);
            for (BaseSubscription<T> childSubscription : m_children) {
                childSubscription.unbindActivity(activity);
            }
        }
    }

    /**
     * Uses the same matching rule as unbindActivity, but detaches only this node; the children
     * keep their fragment.
     */
    public final void unbindFragment(ActivityHost fragment) {
        if (fragment == null) {
            fragment = m_fragment;
        }
        if (m_fragment == fragment && fragment != null) {
            m_fragment = null;
            onFragmentDetached(fragment);
        }
    }

    /**
     * When recreated, calls destroyForActivity with null; with m_saved just cleared, this node is
     * torn down if no activity is bound. The children then receive the same call.
     */
    public final void onRestore(boolean recreated) {
        m_saved = false;
        if (recreated) {
            destroyForActivity((T) null);
        }
        for (BaseSubscription<T> childSubscription : m_children) {
            childSubscription.onRestore(recreated);
        }
    }

    /**
     * Clears the saved mark because the host owns the subscription again; onBind sees the new
     * activity before the children are bound.
     */
    public final void bindActivity(T activity) {
        m_saved = false;
        m_activity = activity;
        onBind(m_activity);
        for (BaseSubscription<T> childSubscription : m_children) {
            childSubscription.bindActivity(activity);
        }
    }

    public final void bindFragment(ActivityHost fragment) {
        if (Control.isAuthenticating()) {
            AppLog.warn(" BaseSubscription.doBind(fragment=" + fragment + ")");
        }
        m_saved = false;
        this.m_fragment = fragment;
        onFragmentAttached(m_fragment);
    }

    /**
     * Acts only for the bound activity. Top-level nodes register with the activity provider so
     * they outlive the activity; attached children are only marked as saved.
     */
    public final void saveForActivity(T activity) {
        if (m_activity == activity) {
            if (!m_attached) {
                Providers.getActivityProvider().addActivity(this);
            }
            m_saved = true;
            for (BaseSubscription<T> childSubscription : m_children) {
                childSubscription.saveForActivity(activity);
            }
        }
    }

    public final void saveForFragment(ActivityHost fragment) {
        if (Control.isAuthenticating()) {
            AppLog.warn(" BaseSubscription.doSave() m_fragment=" + this.m_fragment);
        }
        if (m_fragment == fragment) {
            if (!m_attached) {
                Providers.getActivityProvider().addActivity(this);
            }
            m_saved = true;
            for (BaseSubscription<T> childSubscription : m_children) {
                childSubscription.saveForFragment(fragment);
            }
        }
    }

    /**
     * Tears down only when the node is not saved and not bound. setSubscribed(false) already
     * unsubscribes the children; the node then unregisters, and the recursion unregisters each
     * child.
     */
    public final void destroyForActivity(T activity) {
        if (!m_saved && m_activity == null) {
            setSubscribed(false);
            unregisterActivity(activity);
            AppLog.info("Subscription: destroyed " + this);
            for (BaseSubscription<T> childSubscription : m_children) {
                childSubscription.destroyForActivity(activity);
            }
        }
    }

    /**
     * In addition to the steps of the activity version, a destroyed node leaves its parent's list;
     * the copy-on-write list keeps the parent's running loop valid.
     */
    public final void destroyForFragment(ActivityHost fragment) {
        if (Control.isAuthenticating()) {
            AppLog.warn(" BaseSubscription.destroyIfNeeded() m_saved=" + m_saved + "; m_fragment=" + this.m_fragment);
        }
        if (!m_saved && m_fragment == null) {
            setSubscribed(false);
            unregisterFragment(fragment);
            AppLog.info("Subscription: destroyed " + this);
            for (BaseSubscription<T> childSubscription : m_children) {
                childSubscription.destroyForFragment(fragment);
            }
            if (m_parent != null) {
                m_parent.removeChild(this);
                m_parent = null;
            }
        }
    }

    /**
     * contains compares with equals and skips duplicates; the child is still marked attached and
     * reparented even when it is already present.
     */
    public final void addChild(BaseSubscription<T> child) {
        child.m_attached = true;
        child.m_parent = this;
        if (!m_children.contains(child)) {
            m_children.add(child);
        }
    }

    public final void removeChild(BaseSubscription<T> child) {
        m_children.remove(child);
    }

    /**
     * Shows the dialog at most once per subscription, and only when an activity is reachable and
     * the account passes Account.isVisibleAccount; nothing in this class resets m_dialogShown.
     */
    public void showErrorDialog(Account account) {
        final T activity = getActivity();
        if (activity != null && !m_dialogShown) {
            if (Account.isVisibleAccount(account)) {
                activity.showDialog(163);
                m_dialogShown = true;
            }
        }
    }

    @Override
    public String toString() {
        return m_key + " " + super.toString();
    }
}
