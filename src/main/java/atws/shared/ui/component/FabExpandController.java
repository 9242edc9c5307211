/*
 * Switches a floating action button between a compact form and a full-size form with a panel. On
 * Android N and later the button's size is animated; on older versions the final layout is applied
 * at once. setup must be called once: it waits for the first layout to measure the button,
 * captures the parent's padding, and makes a click call setExpanded(true, -1). setExpanded picks
 * the direction, and the animating flag blocks new requests until the end or cancel listener runs
 * the matching finish method. The button's parent is cast to LinearLayout and given RelativeLayout
 * params, and each parent access is skipped while the button is detached.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.core.AppLog;
import atws.shared.localization.AppResources;

public class FabExpandController {

    private FloatingActionButton fab;
    private View panel;
    /**
     * Used as the container's height while collapseContainer shrinks it, not as a margin.
     */
    private int fabBottomMargin;
    /**
     * Full square size of the button in pixels; it also scales the animators' 0 to 300 range, so
     * 300 maps to maxHeight.
     */
    private int maxHeight;
    /**
     * Measured once the button is first laid out; both size listeners keep the button at least
     * this wide.
     */
    private int fabWidth;
    /**
     * Set when an animation starts and cleared only by the finish methods; while it is set,
     * setExpanded starts nothing.
     */
    private boolean animating;
    /**
     * Parent padding captured in setup and restored by the finish methods after collapseContainer
     * and preparePanelForCollapse zero it.
     */
    private int paddingRight;
    private int paddingBottom;
    private final View bottomBar;
    /**
     * True when the last setExpanded call had collapse false and a positive hideDelay;
     * onFabLaidOut then skips the initial reset.
     */
    private boolean hideDelayed;

    public FabExpandController(FloatingActionButton fab, View panel, int fabBottomMargin, int maxHeight, View bottomBar) {
        this.fab = fab;
        this.panel = panel;
        this.fabBottomMargin = fabBottomMargin;
        this.maxHeight = maxHeight;
        this.bottomBar = bottomBar;
    }

    public void setup() {
        // isLaidOut is checked because a global layout pass can come before the button has a size;
        // the listener removes itself so onFabLaidOut runs only once.
        fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (fab.isLaidOut()) {
                    fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onFabLaidOut();
                }
            }
        });
        // Both paddings are 0 when the button has no parent at setup time.
        paddingRight = isAttached() ? ((LinearLayout) fab.getParent()).getPaddingRight() : 0;
        paddingBottom = isAttached() ? ((LinearLayout) fab.getParent()).getPaddingBottom() : 0;

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(true, -1);
            }
        });
    }

    private void onFabLaidOut() {
        fabWidth = fab.getWidth();

        // minHeight is the button height less the top inset of its content rectangle; for example,
        // a 56-pixel button whose content starts at 4 gives 52.
        int minHeight;
        Rect rect = new Rect();
        if (fab.getContentRect(rect)) {
            minHeight = fab.getHeight() - rect.top;
        } else {
            minHeight = fab.getHeight();
            AppLog.logAlert("FAB at Contract Details is not laid out in its onGlobalLayout(...). That is impossible!");
        }

        bottomBar.setMinimumHeight(minHeight);

        // The resting layout is applied only when the container is showing and no delayed expand
        // is pending.
        if (!isHidden() && !hideDelayed) {
            resetLayout();
        }
    }

    /**
     * Builds new LinearLayout params of the given size but keeps the button's current margins;
     * reduceFabPadding turns compat padding off.
     */
    private void applyLayoutSize(int width, int height, boolean reduceFabPadding) {
        LinearLayout.LayoutParams fabParams = new LinearLayout.LayoutParams(width, height);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        fabParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin);
        fab.setLayoutParams(fabParams);
        fab.setUseCompatPadding(!reduceFabPadding);
    }

    /**
     * Resting state: container hidden, panel shown full width, button square at maxHeight. The
     * final applyLayoutSize overrides the wrap-content size that collapseContainer sets.
     */
    private void resetLayout() {
        onCollapseFinished();
        collapseContainer();
        applyLayoutSize(maxHeight, maxHeight, false);
    }

    /**
     * End of the collapse path: the container is hidden with its saved padding restored, and the
     * panel is shown opaque and full width. animating is cleared even when detached so later
     * requests are not blocked.
     */
    private void onCollapseFinished() {
        if (isAttached()) {
            LinearLayout container = (LinearLayout) fab.getParent();
            container.setVisibility(View.GONE);
            container.setPadding(0, 0, paddingRight, paddingBottom);

            panel.setAlpha(1f);
            panel.setVisibility(View.VISIBLE);
            setPanelParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        animating = false;
    }

    /**
     * End of the expand path: container and button wrap their content, the panel is hidden, the
     * icon cleared by collapseContainer is restored, and the container stops clipping its
     * children.
     */
    private void onExpandFinished() {
        applyContainerParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        applyLayoutSize(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);

        hidePanel();
        fab.setImageDrawable(AppResources.getDrawable(AppResources.DrawableIds.tws_toolbar_buysell));

        if (isAttached()) {
            LinearLayout container = (LinearLayout) fab.getParent();
            container.setPadding(0, 0, paddingRight, paddingBottom);
            container.setClipChildren(false);
        }
        animating = false;
    }

    private RelativeLayout.LayoutParams createParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * Anchors the container to its parent's bottom-right corner with no margins; since the params
     * are RelativeLayout ones, that parent must be a RelativeLayout.
     */
    private void applyContainerParams(int width, int height) {
        if (isAttached()) {
            LinearLayout container = (LinearLayout) fab.getParent();
            RelativeLayout.LayoutParams containerParams = createParams(width, height);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            containerParams.setMargins(0, 0, 0, 0);
            container.setLayoutParams(containerParams);
        }
    }

    /**
     * Shrinks the container to a strip fabBottomMargin high with clipping on and no padding, and
     * clears the icon, so the button, as the animation resizes it, is clipped to that strip.
     */
    private void collapseContainer() {
        if (isAttached()) {
            LinearLayout container = (LinearLayout) fab.getParent();
            applyContainerParams(LinearLayout.LayoutParams.WRAP_CONTENT, fabBottomMargin);
            container.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            container.setClipChildren(true);
            container.setPadding(0, 0, 0, 0);
            fab.setImageDrawable(null);
            applyLayoutSize(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        }
    }

    private void setPanelParams(int width, int height) {
        View panel = this.panel;
        RelativeLayout.LayoutParams params = createParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        panel.setLayoutParams(params);
    }

    private void hidePanel() {
        final View panel = this.panel;
        panel.setAlpha(0f);
        setPanelParams(0, 0);
        panel.setVisibility(View.GONE);
    }

    /**
     * Maps the animators' 0 to 300 range onto pixels; for example, maxHeight 150 gives 0.5, so 300
     * becomes 150.
     */
    private float getScale() {
        return maxHeight / 300f;
    }

    private void preparePanelForExpand() {
        panel.setVisibility(View.VISIBLE);
        panel.setAlpha(0f);
        setPanelParams(0, 0);
    }

    /**
     * A detached button counts as not hidden.
     */
    public boolean isHidden() {
        return isAttached() && ((LinearLayout) fab.getParent()).getVisibility() == View.GONE;
    }

    private boolean isAttached() {
        return fab != null && fab.getParent() != null;
    }

    /**
     * Does nothing when detached; otherwise shows the container without padding and leaves the
     * panel transparent and zero-sized.
     */
    private void preparePanelForCollapse() {
        if (isAttached()) {
            LinearLayout container = (LinearLayout) fab.getParent();
            container.setPadding(0, 0, 0, 0);
            container.setVisibility(View.VISIBLE);
            panel.setAlpha(0f);
            setPanelParams(0, 0);
        }
    }


    private final ValueAnimator.AnimatorUpdateListener sizeUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Grows the button toward maxHeight: with maxHeight 150 and fabWidth 40, an animated
            // value of 60 gives 30, raised to 40, and 300 gives 150.
            final int value = (int) (((Integer) animation.getAnimatedValue()) * getScale());
            int size = value > fabWidth ? value : fabWidth;
            applyLayoutSize(size, size, true);
        }
    };

    private final ValueAnimator.AnimatorUpdateListener marginUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final int value = (Integer) animation.getAnimatedValue();
            // Shrinks it the other way: 0 gives maxHeight, and with maxHeight 150 and fabWidth 40,
            // 240 gives 150 - 120 = 30, raised to 40.
            int size = maxHeight - (int) (value * getScale());
            size = size > fabWidth ? size : fabWidth;
            applyLayoutSize(size, size, true);
        }
    };

    private static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The container is shrunk and the panel prepared before the animator starts, so the first
     * frame already uses the clipped strip.
     */
    private void animateCollapse() {
        collapseContainer();
        preparePanelForExpand();

        if (isNougatOrLater()) {
            final ValueAnimator animator = ValueAnimator.ofInt(0, 300);
            animator.setDuration(300);
            animator.addUpdateListener(sizeUpdateListener);
            animator.addListener(collapseEndListener);
            animator.start();
        } else {
            onCollapseFinished();
        }
    }

    private void animateExpand() {
        preparePanelForCollapse();

        if (isNougatOrLater()) {
            final ValueAnimator animator = ValueAnimator.ofInt(0, 300);
            animator.setDuration(300);
            animator.addUpdateListener(marginUpdateListener);
            animator.addListener(expandEndListener);
            animator.start();
        } else {
            onExpandFinished();
        }
    }

    private final Animator.AnimatorListener collapseEndListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationEnd(Animator animation) {
            onCollapseFinished();
        }

        // Cancel finishes too, so animating is cleared and the layout still reaches its final
        // state.
        @Override
        public void onAnimationCancel(Animator animation) {
            onCollapseFinished();
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private final Animator.AnimatorListener expandEndListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationEnd(Animator animation) {
            onExpandFinished();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onExpandFinished();
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * hideDelay is only compared with zero, never waited on. hideDelayed is updated before the
     * animating check, so a call made during an animation still records it. Collapse true always
     * runs the collapse path. Collapse false with no positive delay runs it only while the
     * container shows. Collapse false with a positive delay runs the expand path only while the
     * container is hidden. Every other case does nothing.
     */
    public void setExpanded(boolean collapse, int hideDelay) {
        hideDelayed = !collapse && hideDelay > 0;

        if (animating) {
            return;
        }

        if (collapse || (!collapse && hideDelay <= 0 && !isHidden())) {
            animating = true;
            animateCollapse();
        } else if (!collapse && (hideDelay > 0 || isHidden())) {
            if (isHidden() && hideDelay > 0) {
                animating = true;
                animateExpand();
            }
        }
    }
}
