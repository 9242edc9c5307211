/*
 * A leading margin span of fixed width that draws a label such as "3." in the margin, only on the
 * first line of the text it covers. The label is "0" until setNumber is called.
 */
package atws.shared.ui;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

@SuppressLint("ParcelCreator") public class NumberedMarginSpan extends LeadingMarginSpan.Standard {

    public NumberedMarginSpan(int every) {
        super(every);
    }

    void setNumber(int number) {
        this.number = Integer.toString(number) + ".";
    }

    @Override
    public void drawLeadingMargin(Canvas cv, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout l) {
        Spanned spanned = (Spanned) text;
        int st = spanned.getSpanStart(this);
        // drawLeadingMargin runs once per line, and the text must be Spanned. Drawing only when
        // the span starts at this line's start keeps the label off wrapped lines.
        if (st == start) {
            cv.drawText(this.number, x, baseline, p);
        }
    }
    private String number = "0";
}
