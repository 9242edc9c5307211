/*
 * Lets book trader screens transmit once per state change: doTransmit calls transmitImpl only
 * while no transmit is pending, and the logic's onStateChanged clears the flag later.
 */
package atws.activity.booktrader;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

/**
 * BaseBookTraderActivity for booktrader Activity
 */
public abstract class BaseBookTraderActivity<T extends BaseSubscription<?>> extends BaseActivity<T> {
    /**
     * Acquire lock to avoid having double requests.
     * On state change - release lock.
     */
    private boolean m_transmitLock;

    public abstract void transmitImpl(int parentSourceId);

    public void doTransmit(int parentSourceId) {
        // Calls made while the flag is held, such as a double tap, are dropped rather than queued.
        if (!m_transmitLock) {
            m_transmitLock = true;
            transmitImpl(parentSourceId);
        }
    }

    public void clearTransmitLock() {
        m_transmitLock = false;
    }

    @Override
    protected void onResumeGuarded() {
        ((BaseBookTraderLogic) getSubscription()).refreshIfChanged();
        super.onResumeGuarded();
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }
}
