// Stand-in for android.arch.lifecycle.LiveData (android.arch.lifecycle:livedata-core, not served by Maven Central),
// with the members that the served support libraries call: a value holder that tells the observers of owners
// at least STARTED of each new value.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class LiveData<T> {

    private static final Object NOT_SET = new Object();
    private static final int START_VERSION = -1;

    private final LinkedHashMap<Observer<? super T>, LifecycleBoundObserver> mObservers = new LinkedHashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mActiveCount = 0;
    private Object mData = NOT_SET;
    private int mVersion = START_VERSION;

    /**
     * Adds the observer for the life of the owner: it is told of values while the owner is at least
     * STARTED and removed when the owner is destroyed.
     */
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        if (mObservers.containsKey(observer)) {
            if (mObservers.get(observer).mOwner != owner) {
                throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
            }
            return;
        }
        LifecycleBoundObserver wrapper = new LifecycleBoundObserver(owner, observer);
        mObservers.put(observer, wrapper);
        owner.getLifecycle().addObserver(wrapper);
    }

    public void removeObserver(Observer<? super T> observer) {
        LifecycleBoundObserver removed = mObservers.remove(observer);
        if (removed == null) {
            return;
        }
        removed.mOwner.getLifecycle().removeObserver(removed);
        removed.activeStateChanged(false);
    }

    /**
     * Sets the value on the main thread from any thread.
     */
    protected void postValue(final T value) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    protected void setValue(T value) {
        mVersion++;
        mData = value;
        for (LifecycleBoundObserver wrapper : new ArrayList<>(mObservers.values())) {
            considerNotify(wrapper);
        }
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        Object data = mData;
        return data != NOT_SET ? (T) data : null;
    }

    /**
     * Called when the number of active observers goes from 0 to 1.
     */
    protected void onActive() {
    }

    /**
     * Called when the number of active observers goes from 1 to 0.
     */
    protected void onInactive() {
    }

    public boolean hasActiveObservers() {
        return mActiveCount > 0;
    }

    @SuppressWarnings("unchecked")
    private void considerNotify(LifecycleBoundObserver wrapper) {
        if (!wrapper.mActive || !mObservers.containsKey(wrapper.mObserver)) {
            return;
        }
        if (!wrapper.shouldBeActive()) {
            wrapper.activeStateChanged(false);
            return;
        }
        if (wrapper.mLastVersion >= mVersion) {
            return;
        }
        wrapper.mLastVersion = mVersion;
        wrapper.mObserver.onChanged((T) mData);
    }

    private class LifecycleBoundObserver implements GenericLifecycleObserver {
        final LifecycleOwner mOwner;
        final Observer<? super T> mObserver;
        boolean mActive;
        int mLastVersion = START_VERSION;

        LifecycleBoundObserver(LifecycleOwner owner, Observer<? super T> observer) {
            mOwner = owner;
            mObserver = observer;
        }

        boolean shouldBeActive() {
            return mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(mObserver);
                return;
            }
            activeStateChanged(shouldBeActive());
        }

        void activeStateChanged(boolean newActive) {
            if (newActive == mActive) {
                return;
            }
            mActive = newActive;
            boolean wasInactive = mActiveCount == 0;
            mActiveCount += mActive ? 1 : -1;
            if (wasInactive && mActive) {
                onActive();
            }
            if (mActiveCount == 0 && !mActive) {
                onInactive();
            }
            if (mActive) {
                considerNotify(this);
            }
        }
    }
}
