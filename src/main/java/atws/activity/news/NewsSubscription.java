/*
 * Holds one NewsActivityBase delegate and forwards the ready state, its video URL and video
 * updates to it. With no delegate, isReady is false, the title is empty and notifications are
 * dropped.
 */
package atws.activity.news;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

public class NewsSubscription extends BaseSubscription {
    private NewsActivityBase delegate;

    NewsSubscription(SubscriptionKey key) {
        super(key);
    }

    NewsActivityBase getDelegate() {
        return delegate;
    }

    public boolean isReady() {
        return delegate != null ? delegate.isVideoPlaying() : false;
    }

    public String getDelegateTitle() {
        return delegate != null ? delegate.getVideoUrl() : "";
    }

    @Override
    protected void onBind(Activity activity) {}

    @Override
    protected void onUnbind(Activity activity) {}

    @Override
    protected void onSubscribed() {}

    @Override
    protected void onUnsubscribe() {}

    /**
     * Stores the delegate for forwarding and also registers it as an ordinary child subscription.
     */
    void addChild(NewsActivityBase delegate) {
        this.delegate = delegate;
        addChild((BaseSubscription) delegate);
    }

    public void notifyDelegate(boolean isOnFullScreenMode, String url) {
        if (delegate != null) {
            delegate.updateVideo(isOnFullScreenMode, url);
        }
    }
}
