package atws.shared.activity.base;

import android.app.Activity;

import app.core.AppLog;

import atws.activity.base.ActivityHost;

/**
 * Base subscription with a key and a parameter. Calls onSubscribedActive when it is active,
 * unless it is already running with an equal key.
 */
public abstract class KeyParamSubscription<T extends Activity, Key, Param> {

    private Key m_key;
    private Param m_param;

    private boolean m_active;

    /**
     * true while subscribed with the current key.
     */
    private boolean m_running;

    public Key getKey() {
        return m_key;
    }

    public Param getParam() {
        return m_param;
    }

    public void setKeyAndParam(Key key, Param param) {
        m_key = key;
        m_param = param;
    }

    public boolean isRunning() {
        return m_running;
    }

    public abstract void onSubscribe(T activity);

    /**
     * Stores the key and parameter and subscribes if active; ignores a null key.
     */
    public void subscribe(Key key, Param param) {
        if (key == null) {
            return;
        }

        if (AppLog.areEqual(key, m_key) && m_running) {
            return;
        }

        m_key = key;
        m_param = param;
        if (m_active) {
            m_running = true;
            onSubscribedActive();
        }
    }

    /**
     * unsubscribe in case if subscribed before
     */
    public void unsubscribe(Key key) {
        unsubscribeInternal(key, false);
    }

    /**
     * unsubscribeInternal for a key known only as an Object.
     */
    public void unsubscribeObject(Object key, boolean keyIsObsolete) {
        unsubscribeInternal((Key) key, keyIsObsolete);
    }

    public void unsubscribeInternal(Key key, boolean keyIsObsolete) {
        if (keyIsObsolete) {
            m_key = null;
            m_param = null;
        }

        if (!m_running) {
            return;
        }

        if (!keyIsObsolete && !AppLog.areEqual(key, m_key)) {
            AppLog.logAlert("Attempt to unsubscribe with wrong key! Curr:" + m_key + " uns:" + key);
        }

        onUnsubscribe(key);

        m_running = false;
    }

    public void onFragmentAttached(ActivityHost fragment) {
    }

    public void onFragmentDetached(ActivityHost fragment) {

    }

    protected abstract void onUnsubscribe(Key key);

    /**
     * Here caller should do the actual subscribe call
     */
    protected abstract void onSubscribedActive();

    public abstract void onBind(T activity);

    public void resume() {
        m_active = true;
        subscribe(m_key, m_param);
    }

    public void pause() {
        m_active = false;
        unsubscribe(m_key);
    }
}
