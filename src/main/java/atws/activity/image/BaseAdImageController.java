package atws.activity.image;

import ad.images.AdImage;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.image.AdBrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscription of an ad image screen: while subscribed its image loader updates the images, and
 * each update is shown on the bound activity.
 */
public abstract class BaseAdImageController<T extends BaseAdImageActivity<?>> extends ActivityStateBinder<T> {

    /**
     * The loader that downloads and caches this screen's images.
     */
    protected abstract AdBrowser getImageLoader();

    protected BaseAdImageController(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    /**
     * The images already in the loader's cache, in the loader's order.
     */
    public List<AdImage> getImages() {
        List<AdImage> images = new ArrayList<AdImage>();
        for (Object image : getImageLoader().getCachedImages()) {
            images.add((AdImage) image);
        }
        return images;
    }

    @Override
    protected void onSubscribed() {
        getImageLoader().update(new Runnable() {
            @Override
            public void run() {
                // Called on the loader thread for each downloaded image.
                final T activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onImagesUpdatedInt();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onUnsubscribe() {
        getImageLoader().stop();
    }
}
