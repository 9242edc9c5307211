package atws.shared.ui.tooltip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.core.AppLog;
import atws.shared.R;

/**
 * Intended for showing info/tips on UI elements while user explores the app
 * Once the tooltip is dismissed it is marked as seen for its type
 */

public class Tooltip {

    private final TooltipType type;
    private final int arrowSize;
    private final Drawable background;
    private final View contentView;
    private final boolean fullWidth;
    /**
     * Not final: show() may flip the vertical part when the content would not fit.
     */
    private int gravity;
    /**
     * Set only by cancel(); once true, every later show() does nothing.
     */
    private boolean dismissed;
    private final FrameLayout container;
    private View highlightView;

    protected View getAnchorView() {
        return contentView;
    }

    protected int getGravity() {
        return gravity;
    }

    public Tooltip(Context context, final int layoutId, Drawable background, int arrowSize, int gravity, boolean fillWindow, final TooltipType type, final boolean dismissOnTouch) {
        super();
        this.background = background;
        this.arrowSize = arrowSize;
        // The container fills the parent so it catches every touch outside the content and acts as
        // the overlay.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.container = new FrameLayout(context);
        this.container.setLayoutParams(layoutParams);
        this.container.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Always dismisses. The return value decides whether the touch is consumed or
                // passes through to the views underneath.
                dismiss();
                return dismissOnTouch;
            }
        });

        // inflateContent and createHighlightView are overridable and run here before this.gravity
        // and this.type are set, so overrides must not read those fields.
        this.contentView = inflateContent(context, layoutId);
        this.highlightView = createHighlightView(context, background, arrowSize, gravity);
        this.fullWidth = fillWindow;
        this.gravity = gravity;
        this.type = type;
    }

    protected View inflateContent(Context context, int layoutId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }

    protected Rect getHighlightRect(View targetView) {
        Rect rect = new Rect();
        targetView.getGlobalVisibleRect(rect);

        return rect;
    }

    protected View createHighlightView(Context targetView, Drawable highlight, int arrowSize, int gravity) {
        LayoutInflater inflater = (LayoutInflater) targetView.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View anchorView = inflater.inflate(R.layout.tooltip_highlight, null);

        ImageView highlightView = (ImageView) anchorView.findViewById(R.id.highlight);
        if (highlight != null) {
            highlightView.setImageDrawable(highlight);
        }
        return anchorView;
    }

    /**
     * Will draw actual overlay that shows partially transparent background that covers
     * whole screen except for 'target' element. Will also show the content over the background
     * <p/>
     * A tap anywhere on the overlay will dismiss the tooltip
     *
     * @param targetView - to be highlighted, this the one under the "hole" in the transparent overlay, required
     */
    public final void show(final ViewGroup containerView, View targetView) {
        // Blocks cancelled tooltips, including ones still waiting in showAfterDelay.
        if (dismissed) {
            AppLog.debug("ignored Tooltip.show: cancelled " + this);
            return;
        }

        // this will make sure we are only adding one instance of 'container'
        container.removeAllViews();
        ViewParent currentParent = container.getParent();
        if (currentParent != null) {
            ((ViewGroup) currentParent).removeView(container);
        }
        // calculate target's size and position
        Rect targetRect = getHighlightRect(targetView);

        // measure content within the parent's width to get its height
        Rect parentRect = new Rect();
        containerView.getGlobalVisibleRect(parentRect);
        int parentHeight = containerView.getHeight();
        int parentWidth = containerView.getWidth();
        int measureMode = View.MeasureSpec.AT_MOST;

        View content = contentView;

        // An UNSPECIFIED height spec lets the content report its natural height within the
        // parent width.
        content.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, measureMode), View.MeasureSpec.UNSPECIFIED);
        int contentHeight = content.getMeasuredHeight();

        // When not full width, the content takes two thirds of the parent width, e.g. 900 px wide
        // gives 600 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : (parentWidth * 2) / 3, fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

        if (!fullWidth) {
            int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

            // verify that user sees the message and isn't "cut-off" by window above or below
            switch (vGravity) {
                case Gravity.TOP:
                    // If the content would fall past the parent bottom, it moves above the target.
                    // The rect and highlight are rebuilt because the arrow padding and arrow
                    // direction depend on gravity.
                    if (targetRect.bottom + contentHeight >= parentHeight) {
                        // below target
                        vGravity = Gravity.BOTTOM;
                        // switch tooltip drawable/orientation
                        gravity = vGravity | hGravity;
                        // re-initialize with new orientation
                        targetRect = getHighlightRect(targetView);
                        highlightView = createHighlightView(container.getContext(), background, arrowSize, gravity);
                    }
                    break;
                case Gravity.BOTTOM:
                    // Same flip the other way: content that would cross the parent top goes below
                    // the target.
                    if (targetRect.top - contentHeight <= 0) {
                        // above target
                        vGravity = Gravity.TOP;
                        // switch tooltip drawable/orientation
                        gravity = vGravity | hGravity;
                        // re-initialize with new orientation
                        targetRect = getHighlightRect(targetView);
                        highlightView = createHighlightView(container.getContext(), background, arrowSize, gravity);
                    }
                    break;
            }

            switch (vGravity) {
                case Gravity.TOP:
                    // below target
                    layoutParams.topMargin = targetRect.bottom - parentRect.top;
                    break;
                case Gravity.BOTTOM:
                    // above target
                    layoutParams.bottomMargin = parentHeight - (targetRect.top - parentRect.top);
                    break;
            }

            // verify that user sees the message and isn't "cut-off" by window to the left or right
            switch (hGravity) {
                case Gravity.LEFT:
                    layoutParams.leftMargin = targetRect.left - parentRect.left;
                    break;
                case Gravity.RIGHT:
                    layoutParams.rightMargin = parentRect.right - targetRect.right;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    // Positive when the target lies right of the parent centre. The centred
                    // content is shifted that far and its width is capped at twice the distance
                    // from the target centre to the nearer parent edge, so it stays centred on the
                    // target without leaving the parent.
                    int horizontalOffset = targetRect.centerX() - parentRect.centerX();
                    // target view on the left edge
                    if (horizontalOffset < 0) {
                        layoutParams.leftMargin = horizontalOffset;
                        int targetSize = horizontalOffset + parentRect.width() / 2;
                        if (layoutParams.width > (2 * targetSize)) {
                            layoutParams.width = 2 * targetSize;
                        }
                    }
                    // target view on the right edge
                    else if (horizontalOffset > 0) {
                        layoutParams.rightMargin = -1 * horizontalOffset;
                        int targetSize = parentRect.width() / 2 - horizontalOffset;
                        if (layoutParams.width > (2 * targetSize)) {
                            layoutParams.width = 2 * targetSize;
                        }
                    }
                    break;
            }
            // Width left after both margins; e.g. a 1080 width with leftMargin 600 leaves 480, so
            // a 720 wide content is narrowed to 480.
            int rightSide = parentWidth - layoutParams.leftMargin - layoutParams.rightMargin;
            if (rightSide < layoutParams.width) {
                // right-most possible position in desired orientation; make sure content fits
                layoutParams.width = rightSide;
            }
            // Applied after any flip, so the margins set above are measured from the matching
            // edge.
            layoutParams.gravity = gravity;  // needed in case orientation or position was switched
        }
        container.addView(contentView, layoutParams);

        // add the "highlight" next
        FrameLayout.LayoutParams cutOut = new FrameLayout.LayoutParams(targetRect.width(), targetRect.height());
        // The highlight sits exactly over the adjusted target rect, so with padding it also covers
        // the arrow area.
        cutOut.leftMargin = targetRect.left - parentRect.left;
        cutOut.topMargin = targetRect.top - parentRect.top;

        container.addView(highlightView, cutOut);

        // and finally add whole thing to parent container
        containerView.addView(container);
    }

    /**
     * Does nothing unless attached, so a tooltip is marked seen at most once per show, and never
     * when it was not showing.
     */
    public final void dismiss() {
        ViewParent parentView = container.getParent();
        if (parentView != null) {
            ((ViewGroup) parentView).removeView(container);
            type.markSeen();
        }
    }

    /*
     * Removes the tooltip without marking it as seen and prevents any later show.
     */
    public final void cancel() {
        ViewParent parentView = container.getParent();
        if (parentView != null) {
            ((ViewGroup) parentView).removeView(container);
        }
        // Unlike dismiss(), does not mark the type seen.
        dismissed = true;
    }

    /**
     * Delays the show of a {@link Tooltip} until the view that is targeted (= anchor)
     * has an actual layout; after a layout change the delay is at least 500 ms.
     */
    public static void showWhenLaidOut(final ViewGroup container, final Tooltip tooltip, final View anchor, final long delay) {
        if (tooltip == null || anchor == null) {
            return;
        }
        // anchor already has a layout
        if (anchor.isLaidOut()) {
            showAfterDelay(container, anchor, tooltip, delay);
        } else {
            anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Waits at least 500 ms after the first layout, even when a shorter delay was
                    // asked for.
                    long minimalDelay = 500;
                    showAfterDelay(container, anchor, tooltip, Math.max(minimalDelay, delay));
                    // Removed after the first call so the tooltip is not shown again on later
                    // layouts.
                    anchor.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    public static void showAfterDelay(final ViewGroup container, final View anchor, final Tooltip tooltip, long delay) {
        if (delay > 0) {
            // The Handler binds to the calling thread's looper, so this must run on the UI thread.
            Handler uiHandler = new Handler();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The container may have been detached during the delay; in that case the
                    // tooltip is dropped.
                    if (container.isAttachedToWindow()) {
                        tooltip.show(container, anchor);
                    }
                }
            }, delay);
        } else {
            tooltip.show(container, anchor);
        }
    }
}
