/*
 * Image view implementing Checkable, so a selector drawable can show a checked look. setChecked
 * and toggle store the flag and refresh the drawable state, but only when the flag really changes.
 * onCreateDrawableState then adds state_checked whenever the flag is set.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image view that can be checked: its drawable takes the checked state, so that a selector shows it.
 */
public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean m_checked;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        if (m_checked != checked) {
            m_checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return m_checked;
    }

    @Override
    public void toggle() {
        setChecked(!m_checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room for the single checked
        // state; without it the merged array could overflow.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (m_checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
