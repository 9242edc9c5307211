package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A table row that keeps the width of the screen: it has no fixed columns and does not scroll sideways.
 */
public class FixedColumnScreenWidthRowLayout extends FixedColumnRowLayout {

    public FixedColumnScreenWidthRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedColumnScreenWidthRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isScrollable() {
        return false;
    }
}
