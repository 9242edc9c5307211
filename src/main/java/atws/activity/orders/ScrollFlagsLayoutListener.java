/*
 * Layout listener that turns an app bar child's SCROLL_FLAG_SCROLL off or on after each global
 * layout, comparing the scroll view's first child against the space available. After the check,
 * any pending action runs once and is cleared.
 */
package atws.activity.orders;

import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.core.AppLog;

/**
 * Turns the app bar child's scroll flag off while the scroll view content fits, and back on when it doesn't.
 */
public class ScrollFlagsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View appBarChild;
    private final ViewGroup scrollView;
    private Runnable myPendingAction;

    ScrollFlagsLayoutListener(View appBarChild, ViewGroup scrollViewFrameLayout) {
        this.appBarChild = appBarChild;
        this.scrollView = scrollViewFrameLayout;
    }

    @Override
    public void onGlobalLayout() {
        View content = scrollView.getChildAt(0);
        if (content != null) {
            // The scroll view's padding counts as content. For example, a 600px child with 20px
            // padding at top and bottom measures 640.
            int contentHeight = content.getHeight() + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
            final AppBarLayout.LayoutParams appBarParams = (AppBarLayout.LayoutParams) appBarChild.getLayoutParams();

            if ((appBarParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) > 0) {
                if ((appBarParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0) {
                    // With exit-until-collapsed, the child keeps its minimum height on screen, so
                    // the space is the view height minus the child's height plus its minimum
                    // height. For view 1000, child 300 and minimum 100, that is 800, so 640 fits
                    // and scrolling turns off.
                    final int minHeight = scrollView.getHeight() - appBarChild.getHeight() + appBarChild.getMinimumHeight();
                    if (contentHeight <= minHeight) {
                        appBarParams.setScrollFlags(appBarParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        appBarChild.requestLayout();
                    }
                } else if (contentHeight <= scrollView.getHeight() - appBarChild.getHeight()) {
                    appBarParams.setScrollFlags(appBarParams.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    appBarChild.requestLayout();
                }
            } else {
                // Re-enabling needs more than the full view height, so content between 700 and
                // 1000 in the example keeps its current state; this stops the flag from flipping
                // back and forth.
                if (contentHeight > scrollView.getHeight()) {
                    // only re-enable scrolling if the contents don't fit on the screen
                    appBarParams.setScrollFlags(appBarParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    appBarChild.requestLayout();
                }
            }
        } else {
            AppLog.debug("ScrollView doesn't have a child in Order Edit screen. It is strange.");
        }

        if (myPendingAction != null) {
            myPendingAction.run();
            // Cleared after running, so the action runs only once.
            myPendingAction = null;
        }
    }
}
