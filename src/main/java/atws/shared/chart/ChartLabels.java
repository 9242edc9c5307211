/*
 * Lays out a row of period labels and a gear icon on a Canvas and keeps each label's rectangle so
 * that touches can be mapped back to tokens. draw() gets the entries and the current token from a
 * ResultPage and draws each label through drawLabel, or only the current token when there are no
 * entries. It then reports an offset and limit back to the ResultPage. hitTest uses the rectangles
 * from the most recent draw, so it returns null until draw has run once. Calling draw with
 * isMeasuring true fills in the rectangles without painting anything.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.core.AppLog;
import atws.shared.R;
import atws.shared.localization.AppResources;
import chart.ResultPage;

public class ChartLabels {
    /**
     * Supplies the entries and the current token, and receives the offset and limit computed by
     * draw.
     */
    private final ResultPage listener;
    /**
     * One rectangle per entry, with at least one; rectangles are reused across draws and rebuilt
     * only when the entry count changes.
     */
    private ArrayList<Rect> labelRects;
    private final Paint paint;
    private Rect labelBackground, gearBounds;

    /**
     * Static, so every instance shares this drawable, and setBounds in draw changes it for all of
     * them.
     */
    private static final Drawable gearIcon = AppResources.getDrawable(R.drawable.config);

    private final int fontSize = (int) AppResources.getDimension(R.dimen.chart_font_size);

    private static int labelGap = AppResources.getDimensionPixels(R.dimen.chart_label_gap);
    private static int labelSpacing = AppResources.getDimensionPixels(R.dimen.chart_label_spacing);
    /**
     * The padding added on each side of a label's text. It is computed once, when the class is
     * initialised, from the two dimensions above.
     */
    private final static int labelStep = labelGap + labelSpacing;

    public ChartLabels(ResultPage l) {
        listener = l;
        labelBackground = new Rect();
        gearBounds = new Rect();
        paint = new Paint();
        ChartRenderer.configurePaint(paint, fontSize);
    }

    public void draw(Canvas canvas, ChartStyle c, int x, int y, boolean isMeasuring) {
        // A y of -1 means "use the default top", which is half the font spacing.
        if (y == -1) {
            y = (int) (paint.getFontSpacing() / 2f);
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        final String tk = ChartPeriodHelper.translateChartPeriod(listener.getToken());
        List<String> tokens = listener.getEntries();

        // s is at least 1, so the branch with no entries still has a rectangle to draw into.
        int s = tokens == null || tokens.isEmpty() ? 1 : tokens.size();
        if (labelRects == null) {
            labelRects = new ArrayList<Rect>(s);
        }
        if (labelRects.size() != s) {
            labelRects.clear();
            for (int i = 0; i < s; i++) {
                labelRects.add(new Rect());
            }
        }

        int labelHeight = (int) paint.getFontSpacing();
        int baseLine = paint.getFontMetricsInt().descent;

        Rect lastRect;
        if (tokens != null && !tokens.isEmpty()) {
            for (int i = 0; i < s; i++) {
                String token = ChartPeriodHelper.translateChartPeriod(tokens.get(i));
                Rect labelRect = labelRects.get(i);
                drawLabel(canvas, c, labelRect, x, y, token, tk, isMeasuring, labelHeight, baseLine);
                x += labelRect.width();
            }

            int gearGap = labelSpacing / 2;
            Rect f = labelRects.get(0);
            int h = f.height();

            // The gear is a square whose side is the first label's height, placed labelSpacing
            // past the end of the last label.
            int gearX = x + labelSpacing;
            int gearY = f.top;
            gearBounds.set(gearX, gearY, gearX + h, gearY + h);
            if (!isMeasuring) {
                gearIcon.setBounds(gearBounds);
                gearIcon.draw(canvas);
            }

            // The negative inset enlarges only the touch area, after drawing. With labelSpacing 8,
            // gearGap is 4, so each side grows by 12 and a 40-pixel square becomes 64.
            gearBounds.inset(-gearGap - labelSpacing, -gearGap - labelSpacing);

            // Label rectangles are grown vertically to the same height as the gear's touch area;
            // with the numbers above, offY is (64-40)/2 = 12. The next draw resets them through
            // label.set.
            int offY = (gearBounds.height() - h) / 2;
            for (int i = 0; i < s; i++) {
                labelRects.get(i).inset(0, -offY);
            }

            // Reports one past the bottom of the label row as the offset, and one past the
            // enlarged gear area as the limit.
            listener.setOffset(gearY + h + 1);
            listener.setLimit(gearBounds.right + 1);
        } else {
            lastRect = labelRects.get(0);
            drawLabel(canvas, c, lastRect, x, y, tk, null, isMeasuring, labelHeight, baseLine);
            // With a single label, the bottom padding is excluded from the offset.
            listener.setOffset(lastRect.bottom - labelStep + 1);
            listener.setLimit(lastRect.right + 1);
        }
    }

    private float measureText(String text) {
        return paint.measureText(text);
    }

    private Rect drawLabel(Canvas canvas, ChartStyle c, Rect label, int x, int y, String s, String highlighted, boolean isMeasuring, int h, int baseline) {
        if (AppLog.isNotEmpty(s)) {
            // Width is the text width plus padding on both sides; for example, text measuring 30
            // with labelStep 12 gives 54. Height is the font spacing plus 24.
            int w = (int) measureText(s) + labelStep * 2;
            label.set(x, y, x + w, y + h + labelStep * 2);

            if (!isMeasuring) {
                boolean on = AppLog.isEqual(s, highlighted);
                // With highlighting off, every label gets a background box; with it on, only the
                // selected label does.
                if (!c.isHighlightEnabled() || on) {
                    labelBackground.set(label);
                    labelBackground.inset(labelSpacing, labelSpacing);
                    // The selected label swaps colours: its box uses the line colour and its text
                    // uses the fade colour.
                    paint.setColor(on ? c.getLineColor() : c.getFadeColor());
                    canvas.drawRect(labelBackground, paint);
                }
                paint.setColor(on ? c.getFadeColor() : c.getLineColor());
                // The descent is subtracted so that descenders end inside the padded box.
                canvas.drawText(s, x + labelStep, y + labelStep + h - baseline, paint);
            }
            return label;
        }

        // For an empty token the rectangle keeps its previous bounds; draw ignores the return
        // value.
        return null;
    }

    /**
     * test if x, y is inside one of labels
     * @return matching label's token, "GEAR" for the gear icon, or null
     */
    public String hitTest(MotionEvent ev, PointF second) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if (labelRects != null) {
            int s = labelRects.size();
            for (int i = 0; i < s; i++) {
                Rect label = labelRects.get(i);
                boolean matches = label.contains(x, y);
                if (matches) {
                    // When a second point is given, it must fall inside the same label for that
                    // label to count.
                    if (second != null) {
                        matches = label.contains((int) second.x, (int) second.y);
                    }

                    if (matches) {
                        List<String> tokens = listener.getEntries();
                        if (tokens != null && i < tokens.size()) {
                            return tokens.get(i);
                        }
                    }
                    // The first label that contains the touch ends the search, even when the
                    // second point misses or the index has no entry; the gear test still runs
                    // after it.
                    break;
                }
            }

            boolean isGearTouched = gearBounds.contains(x, y);
            if (isGearTouched && second != null) {
                isGearTouched = gearBounds.contains((int) second.x, (int) second.y);
            }
            return isGearTouched ? "GEAR" : null;
        } else {
            return null;
        }
    }
}
