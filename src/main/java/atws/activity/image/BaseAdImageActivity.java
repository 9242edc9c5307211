/*
 * Shows the controller's images as swipeable pages and keeps a page indicator in step with them.
 * The subscription is found or created lazily and cached. Each update from the loader reaches
 * onImagesUpdatedInt, which rebuilds the pages and stays on the current index. Nothing is shown
 * until a subclass calls setupSwiper, because populateImages returns early without a swiper. The
 * current page is written to the saved instance state.
 */
package atws.activity.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import ad.images.AdImage;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.ui.SwipeFlipper;

import java.util.List;

/**
 * Screen that shows the images of its controller as swipeable pages (R.id.swipe_ads).
 */
public abstract class BaseAdImageActivity<T extends BaseAdImageController<?>> extends BaseActivity<T> {

    protected SwipeFlipper m_swiper;
    private T m_subscription;

    protected abstract T createSubscription();

    /**
     * The area an image is fitted into.
     */
    protected abstract Rect getImageSize(DisplayMetrics metrics);

    protected abstract ScaleType calcScaleType(int viewWidth, int viewHeight, int intrinsicWidth, int intrinsicHeight);

    protected abstract void updatePageIndicator();

    @Override
    protected T getSubscription() {
        // An existing subscription from locateSubscription is reused first. A new one is made only
        // when none is found, and the result is kept in the field.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = createSubscription();
        }
        return m_subscription;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The call is made for its side effect: the subscription exists from creation on.
        getSubscription();
    }

    protected void setupSwiper() {
        m_swiper = new SwipeFlipper(this, R.id.swipe_ads, new SwipeFlipper.PageListener() {
            @Override
            public void onShowNext() {
            }

            @Override
            public void onShowPrevious() {
            }

            @Override
            public void onSettled() {
                // Of the three callbacks only a settled swipe does anything; it refreshes the page
                // indicator.
                onAfterSwiperChange();
            }
        });
    }

    protected void onAfterSwiperChange() {
        updatePageIndicator();
    }

    /**
     * Rebuilds the pages from the controller's images and shows the given page, or the first one
     * when there are fewer pages.
     */
    protected void populateImages(int pageIndex) {
        if (m_swiper == null) {
            return;
        }
        // Pages are always rebuilt from scratch, so an update never leaves duplicate pages behind.
        m_swiper.clearPages();
        Rect size = getImageSize(getResources().getDisplayMetrics());
        List<AdImage> images = getSubscription().getImages();
        for (AdImage image : images) {
            byte[] data = image.getData();
            // decodeByteArray returns null for data it cannot decode. Such images, and those
            // without data, get no page, so the page count can be lower than the image count.
            Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if (bitmap != null) {
                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(bitmap);
                // Each page's scale type comes from the fit area and that bitmap's own size.
                imageView.setScaleType(calcScaleType(size.width(), size.height(), bitmap.getWidth(), bitmap.getHeight()));
                m_swiper.addPage(imageView);
            }
        }
        if (getPageCount() > 0) {
            // With 2 pages and pageIndex 3, the index is out of range and page 0 is shown. With no
            // pages, no page is selected.
            m_swiper.gotoPageNotify(pageIndex < getPageCount() ? pageIndex : 0, true);
        }
    }

    public int getCurrentPageIndex() {
        // Without a swiper both the index and the page count are 0.
        return m_swiper != null ? m_swiper.getDisplayedPage() : 0;
    }

    public int getPageCount() {
        return m_swiper != null ? m_swiper.getChildCount() : 0;
    }

    /**
     * Called on the UI thread when the controller's loader got new images.
     */
    public void onImagesUpdatedInt() {
        // Passing the current index keeps the user on the same page across reloads, as long as
        // that page still exists.
        populateImages(getCurrentPageIndex());
        updatePageIndicator();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        outState.putInt("atws.activity.image.aboutPageNumber", getCurrentPageIndex());
    }
}
