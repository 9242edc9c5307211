/*
 * A LinearLayout that flips its orientation when its visible children no longer fit along the main
 * axis, and sets the gravity of TextView children to match the resulting orientation. onMeasure
 * always measures normally first. Unless already overflowed, fitOrientationToSize then checks the
 * children's summed size and, on overflow, switches orientation and measures again. Once
 * overflowed, each later pass tries the other orientation through remeasureOtherOrientation, but
 * only when the available size along that axis is larger than maxMeasuredSize, the largest size at
 * which overflow was seen. onLayout then applies CENTER gravity when horizontal and the
 * attribute-derived overflowGravity when vertical.
 */
package atws.shared.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.ResourceIds;

public class FlexboxLinearLayout extends LinearLayout {
    /**
     * True while the orientation is the flipped one; cleared only in remeasureOtherOrientation
     * just before the original orientation is retried.
     */
    private boolean overflowed = false;
    /**
     * Largest available main-axis size at which overflow was detected; 0 means no threshold, and
     * it is reset to 0 when children fit or when a child has a pending layout request.
     */
    private int maxMeasuredSize = 0;
    private int overflowGravity;

    public FlexboxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FlexboxLinearLayout, 0, 0);
        try {
            // -1 is returned when the attribute is absent, which gravityForOverflow maps to its
            // default.
            int overflowGravityInt = a.getInt(ResourceIds.Styleable.FlexboxLinearLayout_overflowGravity, -1);
            overflowGravity = gravityForOverflow(overflowGravityInt);
        } catch (Exception ex) {
            // A failure while reading is ignored; the array is recycled on every path.
        } finally {
            a.recycle();
        }
    }

    /**
     * Sums measured widths plus horizontal margins of non-GONE children, so it is meaningful only
     * after a measure pass; the cast assumes every child carries LinearLayout.LayoutParams.
     */
    private int getChildrenMeasuredWidth() {
        int childrenWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LinearLayout.LayoutParams params = (LayoutParams) child.getLayoutParams();
                childrenWidth = childrenWidth + child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            }
        }
        return childrenWidth;
    }

    private int getChildrenMeasuredHeight() {
        int childrenHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LinearLayout.LayoutParams params = (LayoutParams) child.getLayoutParams();
                childrenHeight = childrenHeight + child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            }
        }
        return childrenHeight;
    }

    @SuppressLint("WrongCall")
    private void fitOrientationToSize(int widthMeasureSpec, int heightMeasureSpec) {
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            // Uses >= so an exact fit also counts as overflow: children totalling 120 px including
            // margins against a width spec of 120 flip the layout to vertical.
            if (getChildrenMeasuredWidth() >= MeasureSpec.getSize(widthMeasureSpec)) {
                maxMeasuredSize = Math.max(maxMeasuredSize, MeasureSpec.getSize(widthMeasureSpec));
                overflowed = true;
                setOrientation(LinearLayout.VERTICAL);
                // The measurement taken before this call reflects the old orientation, so the
                // layout must be measured again after setOrientation.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                maxMeasuredSize = 0;
            }
        } else {
            if (getChildrenMeasuredHeight() >= MeasureSpec.getSize(heightMeasureSpec)) {
                maxMeasuredSize = Math.max(maxMeasuredSize, MeasureSpec.getSize(heightMeasureSpec));
                overflowed = true;
                setOrientation(LinearLayout.HORIZONTAL);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else {
                maxMeasuredSize = 0;
            }
        }
    }

    @SuppressLint("WrongCall")
    private void remeasureOtherOrientation(int widthMeasureSpec, int heightMeasureSpec) {
        int newOrientation;
        int newMaxMeasuredSize;
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            newMaxMeasuredSize = MeasureSpec.getSize(heightMeasureSpec);
            newOrientation = LinearLayout.VERTICAL;
        }
        else {
            newMaxMeasuredSize = MeasureSpec.getSize(widthMeasureSpec);
            newOrientation = LinearLayout.HORIZONTAL;
        }
        // Strictly greater, so the retry happens only with more room than at the last overflow: a
        // vertical layout that overflowed at height 400 and is now horizontal flips back at height
        // 500 but stays horizontal at 400 or less.
        if (newMaxMeasuredSize > maxMeasuredSize) {
            maxMeasuredSize = newMaxMeasuredSize;

            // Cleared first so that fitOrientationToSize sets it again only if the children still
            // do not fit after the retry.
            overflowed = false;
            setOrientation(newOrientation);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            fitOrientationToSize(widthMeasureSpec, heightMeasureSpec);
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after the first measure so that a child with a pending layout request discards the
        // stored threshold and the retry in remeasureOtherOrientation can succeed again.
        resetIfChildLayoutRequested();
        if (overflowed) {
            remeasureOtherOrientation(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            fitOrientationToSize(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void resetIfChildLayoutRequested() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (getChildAt(i).isLayoutRequested()) {
                maxMeasuredSize = 0;
                return;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int orientation = getOrientation();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only TextView children are touched, and their gravity is set on every layout pass
            // regardless of whether overflow occurred.
            if (child instanceof TextView) {
                ((TextView) child).setGravity(orientation == LinearLayout.HORIZONTAL ? Gravity.CENTER : overflowGravity);
            }
        }
    }

    /**
     * Maps the attribute's integer values 0, 1 and 2 to CENTER, START and END; any other value,
     * including the -1 used when the attribute is missing, gives END combined with
     * CENTER_VERTICAL.
     */
    private int gravityForOverflow(int overflowGravity) {
        int result;
        switch (overflowGravity) {
            case 0:
                result = Gravity.CENTER;
                break;
            case 1:
                result = Gravity.START;
                break;
            case 2:
                result = Gravity.END;
                break;
            default:
                result = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
        }
        return result;
    }
}
