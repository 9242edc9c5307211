package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that, on its first layout with content, scrolls the content to the top, center
 * or bottom according to the alignment.
 */
public class CenterScrollView extends ScrollView {
    public enum ScrollAlignment {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * Stays true after the first layout that has a child, until resetScroll clears it.
     */
    private boolean initialScrollDone;
    private ScrollAlignment alignment = ScrollAlignment.CENTER;

    public CenterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the alignment type
     */
    public void setAlignment(ScrollAlignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Forces the content to align again on the next layout
     */
    public void resetScroll() {
        initialScrollDone = false;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A layout with no child does not use up the one-time scroll.
        if (!initialScrollDone && getChildAt(0) != null) {
            initialScrollDone = true;
            switch (alignment) {
                case TOP:
                    scrollTo(0, 0);
                    break;
                case CENTER:
                    // scroll down as far as allowed, then back to half of that offset
                    scrollTo(0, getChildAt(0).getHeight() + getHeight());
                    scrollTo(0, getScrollY() / 2);
                    break;
                case BOTTOM:
                    scrollTo(0, getChildAt(0).getHeight() + getHeight());
                    break;
            }
        }
    }
}
