/*
 * Draws a ring chart from a PieRowData model, turning each position into a colored ring segment
 * between its start and end angles. The center shows the selected id with a total caption below
 * it. onMeasure sizes the outer and inner rectangles from the measured size and onDraw draws with
 * them, so the model must be set before the first draw. In the layout editor, the constructor
 * installs a three-slice sample model.
 */
package atws.shared.activity.partitions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.localization.AppResources;
import atws.shared.chart.ChartDefaults;

import java.util.ArrayList;
import java.util.List;

/**
 * Doughnut chart whose slices represent the portfolio partitions
 */
public class PieView extends View {

    private Paint paint = new Paint();
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    private Rect textBounds = new Rect();
    private Path slicePath = new Path();
    /**
     * Ring thickness, 16.6% of the outer rectangle's width; it also narrows the space available
     * for the center labels.
     */
    private float ringInset;
    private PieRowData model;
    private int width;
    private int height;
    private String totalText;

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sample data only for the layout editor preview; at run time the model comes from
        // setModel.
        if (isInEditMode()) {
            List<PiePosition> positions = new ArrayList<>();
            PiePosition position = new PiePosition();
            position.setLabel("My Investments");
            position.setPercentText("33%");
            position.setColor(Color.BLUE);
            positions.add(position);
            position = new PiePosition();
            position.setLabel("The Motley Fool");
            position.setPercentText("33%");
            position.setColor(Color.MAGENTA);
            positions.add(position);
            position = new PiePosition();
            position.setLabel("Greenwich Capital");
            position.setPercentText("34%");
            position.setColor(Color.YELLOW);
            positions.add(position);
            PieRowData pieRowDataMock = new PieRowData("1", null);
            pieRowDataMock.setPositions(positions);
            pieRowDataMock.selectPosition("$896K");
            pieRowDataMock.setChart(ChartDefaults.DEFAULT);
            setModel(pieRowDataMock);
        }

        loadTotalText();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setModel(PieRowData model) {
        this.model = model;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        setHeight(w);
        setWidth(h);

        // The chart square uses the smaller measured dimension. For 500 by 400, the outer rect
        // spans 10 to 360, so its width is 350, the inset is 58.1 and the inner rect spans 68.1 to
        // 301.9.
        float delta = 10;
        if (width < height) {
            float ratio = 0.9f;
            outerRect.set(1.f * delta, 1.f * delta, width * ratio, width * ratio);
        } else {
            float ratio = 0.9f;
            outerRect.set(1.f * delta, 1.f * delta, height * ratio, height * ratio);
        }
        ringInset = outerRect.width() *  0.166f;
        // create the inner ring region
        innerRect.set(outerRect);
        innerRect.inset(ringInset, ringInset);

        // The default measure still sets the view's measured size; only the drawing rectangles are
        // derived here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        drawSlices(canvas);
        drawLabels(canvas);
    }

    /**
     * Clears the skip-drawing flag so onDraw is called, and caches the caption string.
     */
    private void loadTotalText() {
        setWillNotDraw(false);
        totalText = AppResources.getString(AppResources.StringIds.PIECHART_TOTAL_VALUE);
    }

    /**
     * Draw all slices in ring chart
     */
    protected void drawSlices(Canvas canvas) {
        // Draws no slices when the model has no position list.
        List<PiePosition> positionList = model.getPositions();
        if (positionList == null) {
            return;
        }

        for (PiePosition position : positionList) {
            paint.setColor(position.getColor());

            float start = position.getStartAngle();
            float sweep = position.getEndAngle() - start;

            // Each path runs along the outer arc, back along the inner arc in the opposite
            // direction, then closes, which gives a ring segment rather than a wedge.
            slicePath.reset();
            slicePath.arcTo(outerRect, start, sweep, false);
            slicePath.arcTo(innerRect, start + sweep, -sweep, false);
            slicePath.close();
            canvas.drawPath(slicePath, paint);
        }
    }

    /**
     * Draw both center labels - selected value and total value caption
     */
    protected void drawLabels(Canvas canvas) {
        // draw top center label - selected position
        paint.setColor(model.getChart().getTextColor());
        String selectedId = model.getSelectedId();
        if (selectedId == null) {
            selectedId = "";
        }
        // The selected label may span 1.4 times the inner radius; in the 350 px example that is
        // (175 - 58.1) * 1.4, about 163.7 px.
        fitTextSize((outerRect.width() / 2 - ringInset) * 1.4f, selectedId);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(selectedId, outerRect.centerX(), outerRect.centerY(), paint);

        // draw secondary label - total value caption
        float secondaryLabelWidth = (outerRect.width() / 2 - ringInset) * 1.2f;
        // The caption gets 1.2 times the inner radius, about 140.3 px in the same example.
        String labelText = totalText;
        fitTextSize(secondaryLabelWidth, labelText);
        // shorten the caption when it doesn't fit at the minimum text size
        if (paint.getTextSize() < 8) {
            // A size below 8 means the text did not fit even at the starting size, or is empty. In
            // that case everything from the middle on is replaced with an ellipsis and the size is
            // fitted again.
            labelText = labelText.replace(labelText.substring(labelText.length() / 2), "...");
            fitTextSize(secondaryLabelWidth, labelText);
        }

        // The height is measured at the caption's fitted size, and the caption is drawn 1.4 of
        // those heights below the center.
        int heightLabel = measureTextHeight(selectedId);
        paint.setColor(model.getChart().getSecondaryTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(labelText, outerRect.centerX(), outerRect.centerY() + heightLabel * 1.4f, paint);
    }

    /**
     * Find max textSize to fit inside passed limit for width
     */
    private void fitTextSize(float widthLimit, String textToFit) {
        // Grows from 8 in steps of 0.1 until the text is wider than the limit, then steps back
        // once. The result is the last size that fit, or 7.9 when even 8 is too wide or the text
        // is empty.
        paint.setTextSize(8f);
        do {
            paint.getTextBounds(textToFit, 0, textToFit.length(), textBounds);
            if (textBounds.width() > widthLimit || textToFit.isEmpty()) {
                break;
            } else {
                paint.setTextSize(paint.getTextSize() + 0.1f);
            }
        } while (true);
        paint.setTextSize(paint.getTextSize() - 0.1f);
    }

    /**
     * Uses the paint's current text size, whichever label was fitted last.
     */
    private int measureTextHeight(String text) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        return textBounds.height();
    }
}
