package atws.shared.activity.alerts;

import android.app.Activity;

import atws.shared.activity.base.ActivityStateBinder;

/**
 * Alert state kept by an alert subscription: while subscribed it loads its alert, on unsubscribe
 * it drops what it shows.
 */
public abstract class BaseAlertState {

    private final ActivityStateBinder<?> m_controller;
    private boolean m_subscribed;

    protected BaseAlertState(ActivityStateBinder<?> controller) {
        m_controller = controller;
    }

    public ActivityStateBinder<?> getController() {
        return m_controller;
    }

    public Activity getActivity() {
        return m_controller.getActivity();
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public abstract void loadAlert();

    public void subscribe() {
        m_subscribed = true;
        loadAlert();
    }

    public void unsubscribe() {
        m_subscribed = false;
        cleanup();
    }

    public void cleanup() {
    }

    /**
     * Takes the state off the screen if it is the one shown.
     */
    protected void releaseState(ActivityStateBinder.AbstractState state) {
        if (state != null) {
            state.releaseCurrent();
        }
    }
}
