package atws.shared.activity.base;

import android.app.Activity;

import atws.activity.base.ActivityHost;

/**
 * Screen subscription that hands the activity, the fragment and its own subscribe state on to a
 * keyed delegate subscription (a chart, an expanded row), made once by createDelegate.
 */
public abstract class DelegatingActivityHelper<T extends Activity, Key, Param> extends ActivityStateBinder<T> {

    private KeyParamSubscription<T, Key, Param> m_delegate;

    public DelegatingActivityHelper(SubscriptionKey key) {
        super(key);
    }

    public DelegatingActivityHelper(Activity activity) {
        super(activity);
    }

    protected abstract KeyParamSubscription<T, Key, Param> createDelegate();

    public KeyParamSubscription<T, Key, Param> getDelegate() {
        if (m_delegate == null) {
            m_delegate = createDelegate();
        }
        return m_delegate;
    }

    public T activity() {
        return getActivity();
    }

    /**
     * Shows the current state again on the bound activity, e.g. after a state was released.
     */
    public void refreshState() {
        scheduleCheck();
    }

    @Override
    protected void onBindActivity(T activity) {
        onActivityAttached(activity);
    }

    @Override
    protected void onUnbindActivity(T activity) {
        onActivityDetached(activity);
    }

    @Override
    protected void unregisterActivity(T activity) {
        if (activity != null) {
            onActivityPause(activity);
            onActivityDestroy(activity);
        }
        super.unregisterActivity(activity);
    }

    /**
     * The activity is bound: the delegate takes it.
     */
    protected void onActivityAttached(Activity activity) {
        getDelegate().onSubscribe((T) activity);
    }

    /**
     * The activity is unbound: the delegate lets it go.
     */
    protected void onActivityDetached(Activity activity) {
        getDelegate().onBind((T) activity);
    }

    /**
     * The subscription is being destroyed for the activity; called before onActivityDestroy.
     */
    protected void onActivityPause(Activity activity) {
    }

    protected void onActivityDestroy(Activity activity) {
    }

    @Override
    protected void onAttachBase(ActivityHost host) {
        getDelegate().onFragmentAttached(host);
    }

    @Override
    protected void onUnbindBaseHook(ActivityHost host) {
        getDelegate().onFragmentDetached(host);
    }

    @Override
    protected void onSubscribed() {
        getDelegate().resume();
    }

    @Override
    protected void onUnsubscribe() {
        getDelegate().pause();
    }
}
