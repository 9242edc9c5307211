/*
 * Foreground color span whose equals and hashCode depend only on the color. Spans of one color
 * compare equal to each other, while any object of another class, including a plain
 * ForegroundColorSpan, does not.
 */
package atws.shared.ui;

import android.text.style.ForegroundColorSpan;

public class EqualColorSpan extends ForegroundColorSpan {
    public EqualColorSpan(int color) {
        super(color);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EqualColorSpan)) {
            return false;
        }

        EqualColorSpan target = (EqualColorSpan) obj;
        return target.getForegroundColor() == this.getForegroundColor();
    }

    @Override
    public int hashCode() {
        return getForegroundColor();
    }

}
