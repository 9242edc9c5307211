/*
 * Drives a ViewFlipper taken from the activity. Flings on added pages and D-pad left or right key
 * releases move one page, gotoPage jumps to any index, and each move uses slide animations chosen
 * by direction. The animating flag blocks further moves from the start of a flip until 20 ms after
 * both the in and out animations end. The PageListener is called before each switch through
 * onShowNext, right after it through onShowPrevious, and once the animations finish through
 * onSettled; the Listener constructor maps these to flip-started and flipped callbacks.
 */
package atws.shared.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import app.core.AppLog;
import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.AnimationIds;
import atws.shared.localization.AppResources.DimenIds;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SwipeFlipper
        implements View.OnKeyListener, View.OnTouchListener {

    /**
     * Swipe thresholds in pixels, read once from resources when the class is initialized.
     */
    private static final int minSwipeDistance = AppResources.getDimensionPixels(DimenIds.swipe_min_distance);
    private static final int minSwipeVelocity = AppResources.getDimensionPixels(DimenIds.swipe_min_velocity);

    /**
     * True from the start of an animated flip until the delayed reset in onAnimationsDone; while
     * it is set, showNext, showPrevious and gotoPage do nothing.
     */
    private boolean animating;
    /**
     * These Animation instances are shared by every flip; setAnimations installs a fresh end
     * listener on them each time.
     */
    private final Animation slideLeftIn;
    private final Animation slideLeftOut;
    private final Animation slideRightIn;
    private final Animation slideRightOut;
    private final GestureDetector gestureDetector;
    private final PageListener listener;
    private final ViewFlipper flipper;

    /**
     * notifyListener(true) reaches onShowNext and notifyListener(false) reaches onShowPrevious
     * whichever way the flip goes, so they mark before and after the page switch; onSettled
     * follows the end of the animations.
     */
    public interface PageListener {
        void onShowNext();
        void onShowPrevious();
        void onSettled();
    }

    /**
     * Listener of a flipper whose pages are rows: told when a flip starts and when it has settled.
     */
    public interface Listener {
        void onFlipStarted();
        void onFlipped();
        void onRefreshRequested();
    }

    public View getCurrentView() {
        return flipper.getCurrentView();
    }

    public boolean hasNext() {
        // With no children there is no next page, since the last index is minus one.
        return flipper.getDisplayedChild() < (flipper.getChildCount() - 1);
    }

    /**
     * Page 0 has no previous page.
     */
    public boolean hasPrevious() {
        return flipper.getDisplayedChild() != 0;
    }

    /**
     * Bounds in the flipper's own coordinates, with the origin at 0,0.
     */
    public Rect getBounds() {
        return new Rect(0, 0, flipper.getWidth(), flipper.getHeight());
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * The view with vfId must be a ViewFlipper; the cast fails otherwise.
     */
    public SwipeFlipper(Activity activity, int vfId, PageListener listener) {
        flipper = (ViewFlipper) activity.findViewById(vfId);
        slideLeftIn = AnimationUtils.loadAnimation(activity, AnimationIds.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(activity, AnimationIds.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(activity, AnimationIds.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(activity, AnimationIds.slide_right_out);
        gestureDetector = new GestureDetector(new SwipeGestureListener());
        this.listener = listener;
    }

    /**
     * Adapts Listener: the before-switch call maps to onFlipStarted and settling maps to
     * onFlipped; the after-switch call is dropped.
     */
    public SwipeFlipper(Activity activity, int vfId, final Listener listener) {
        this(activity, vfId, new PageListener() {
            @Override
            public void onShowNext() {
                listener.onFlipStarted();
            }

            @Override
            public void onShowPrevious() {
            }

            @Override
            public void onSettled() {
                listener.onFlipped();
            }
        });
    }

    /**
     * Builds a new list on each call, so later page changes don't show up in it.
     */
    public ArrayList<View> getChildViews() {
        final ArrayList<View> result = new ArrayList<View>();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            result.add(flipper.getChildAt(i));
        }
        return result;
    }

    public void clearPages() {
        flipper.removeAllViews();
    }

    public int getChildCount() {
        return flipper.getChildCount();
    }

    public View getViewAt(int i) {
        return flipper.getChildAt(i);
    }

    /**
     * Each page forwards its touches here so flings on it are detected.
     */
    public void addPage(View pageView) {
        flipper.addView(pageView);
        pageView.setOnTouchListener(this);
    }

    public int getDisplayedPage() {
        return flipper.getDisplayedChild();
    }

    /**
     * @return true if the gesture detector consumed the event
     **/
    public boolean handleTouch(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key releases act; presses and other actions are passed on.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        // Arrows were pressed... Check if they are the ones we are interested in and act accordingly.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            showNext();
            // Returned even when showNext did nothing, such as on the last page or during an
            // animation.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            showPrevious();
            return true;
        }
        return false;
    }

    public void showNext() {
        // Animations and their end listeners are set before the switch so this flip animates and
        // later clears animating. The flag is raised before flipper.showNext, so the listener call
        // made after the switch sees the move still in progress.
        if (!isAnimating() && hasNext()) {
            setAnimations(true, false);
            notifyListener(true);
            AppLog.warn("showNext() inAnimation => true");
            animating = true;
            flipper.showNext();
            notifyListener(false);
        }
    }

    public void showPrevious() {
        if (!isAnimating() && hasPrevious()) {
            setAnimations(false, false);
            notifyListener(true);
            AppLog.warn("showPrevious() inAnimation => true");
            animating = true;
            flipper.showPrevious();
            notifyListener(false);
        }
    }

    public void gotoPage(int page) {
        if (!isAnimating()) {
            gotoPageNotify(page, false);
        }
    }

    /**
     * With suppressNotification, or when page is already shown, no animation is set, so animating
     * stays false and no settle callback follows. Otherwise the direction comes from the index:
     * gotoPage(3) from page 1 slides like showNext. Unlike gotoPage, this method does not check
     * isAnimating.
     */
    public void gotoPageNotify(int page, boolean suppressNotification) {
        if (!suppressNotification && flipper.getDisplayedChild() != page) {
            animating = true;
        } else {
            animating = false;
        }
        setAnimations(page == getDisplayedPage() ? null : page > getDisplayedPage(), suppressNotification);
        if (!suppressNotification) {
            notifyListener(true);
        }
        AppLog.warn("gotoPage(suppressNotification=" + suppressNotification + ") pageIndex=" + page + "; displayedChild=" + flipper.getDisplayedChild() + "  inAnimation => " + animating);
        flipper.setDisplayedChild(page);
        if (!suppressNotification) {
            notifyListener(false);
        }
    }

    private void setAnimations(final Boolean slideLeft, final boolean suppressNotification) {
        // Set the required Animation type to ViewFlipper
        // The INTENDED page order will determine the animation:
        //        	When the next page is to the LEFT of the current one, the next page comes IN from the LEFT and the previous page goes OUT to the RIGHT.
        //        	When the next page is to the RIGHT of the current one, the new one comes IN from the RIGHT and the previous one goes OUT to the LEFT.

        boolean noAnim = suppressNotification || (slideLeft == null);

        // slideLeft true, the forward direction, uses the left pair and false the right pair; both
        // are null when no animation is wanted, so the switch is not animated.
        Animation first = noAnim ? null : slideLeft ? slideLeftIn : slideRightIn;
        flipper.setInAnimation(first);

        Animation second = noAnim ? null : slideLeft ? slideLeftOut : slideRightOut;
        flipper.setOutAnimation(second);

        if (!noAnim) {
            // Counts the two animations still running; whichever ends second triggers the settle
            // step.
            final AtomicInteger pending = new AtomicInteger(2);
            first.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Detaches after one end, so the listener tied to this counter fires once.
                    first.setAnimationListener(null);
                    onAnimationsDone(pending);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //Not used
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    //Not used
                }
            });
            second.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    second.setAnimationListener(null);
                    onAnimationsDone(pending);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //Not used
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    //Not used
                }
            });
        }
    }

    /**
     * Only the call that brings the count to zero schedules the reset; the 20 ms delay makes
     * clearing animating and onSettled happen after the animation end callbacks return.
     */
    protected void onAnimationsDone(final AtomicInteger mutex) {
        int last = mutex.decrementAndGet();
        if (last == 0) {
            // both animations finished: reset the in-transition flag and notify the listener after a short delay
            flipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                    notifyListener(null);
                }
            }, 20);
        }
    }

    /**
     * null means settled, true before the switch and false after it; a null listener is ignored.
     */
    private void notifyListener(Boolean next) {
        if (listener != null) {
            if (next == null) {
                listener.onSettled();
            } else if (next) {
                listener.onShowNext();
            } else {
                listener.onShowPrevious();
            }
        }
    }

    /**
     * dx is start minus end, so a positive dx is a finger moving left, which shows the next page.
     * A fling counts only when the horizontal speed passes the minimum and the horizontal distance
     * is more than twice the vertical: dx 150 with dy 60 passes that test, dy 80 does not, and dx
     * must still exceed the minimum distance.
     */
    private boolean isSwipe(float dx, float dy, float velocityX) {
        // limited vertical swipe is also allowed
        if (Math.abs(velocityX) > minSwipeVelocity && Math.abs(dx) > 2f * Math.abs(dy)) {
            //left swipe
            if (dx > minSwipeDistance) {
                showNext();
                return true;
            }
            //right swipe
            else if (-dx > minSwipeDistance) {
                showPrevious();
                return true;
            }
        }
        return false;
    }

    /**
     * Only flings are handled; other gestures keep the SimpleOnGestureListener defaults.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception while reading the events is logged, and the fling is reported as not
            // handled.
            try {
                return isSwipe(e1.getRawX() - e2.getRawX(), e1.getRawY() - e2.getRawY(), velocityX);
            } catch (Exception e) {
                AppLog.logException(e);
                return false;
            }
        }
    }

}
