/*
 * Subscription that owns a news list and a video subscription as children, registering each with
 * addChild when it is set. The video accessors handle a missing video child: playing reports
 * false, the URL is an empty string and updates are skipped.
 */
package atws.activity.news;

import android.app.Activity;

import atws.activity.video.VideoSubscription;
import atws.shared.activity.base.BaseSubscription;

public class NewsActivityBase extends BaseSubscription {

    private NewsListLogic newsList;

    private VideoSubscription videoLogic;
    NewsListLogic getNewsList() { return newsList; }

    VideoSubscription getVideoLogic() { return videoLogic; }

    NewsActivityBase(SubscriptionKey key) {
        super(key);
    }

    /**
     * Calling a setter twice calls addChild for both objects, while the field keeps only the last
     * one.
     */
    void setNewsList(NewsListLogic newsList) {
        this.newsList = newsList;
        addChild(newsList);
    }

    void setVideoLogic(VideoSubscription videoLogic) {
        this.videoLogic = videoLogic;
        addChild(videoLogic);
    }

    public boolean isVideoPlaying() {
        return videoLogic != null && videoLogic.isActivated();
    }

    public String getVideoUrl() {
        // The URL is taken from signOff on the video child.
        return videoLogic != null ? videoLogic.signOff() : "";
    }

    public void updateVideo(boolean isFullScreen, String url) {
        if (videoLogic != null) {
            videoLogic.updateExtended(isFullScreen, url);
        }
    }


    @Override
    protected void onBind(Activity activity) {
    }

    @Override
    protected void onUnbind(Activity activity) {
    }

    @Override
    protected void onUnsubscribe() {
    }

    @Override
    protected void onSubscribed() {
    }
}
