/*
 * Draws a chart's tooltip decorations on an overlay view: a bubble above the chart that points
 * down and shows the page id, and a callout left of the chart that points right and shows the page
 * title. The drawing is not done in onDraw. updateBackground renders it once into a bitmap the
 * size of the view and installs that bitmap as the background, so the overlay changes only when
 * updateBackground runs again. Positions come from the window coordinates of the chart view, the
 * anchor view and this view, converted into this view's coordinates.
 */
package atws.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import atws.app.R;

public class ChartCalloutView extends View {
    /**
     * drawPathWithFill fills every shape with FILL_COLOR and outlines it with BORDER_COLOR, or
     * with HIGHLIGHT_COLOR when contrast is requested.
     */
    private static final int FILL_COLOR = PdfChartView.rgb(0xA6, 0, 0);
    private static final int BORDER_COLOR = PdfChartView.rgb(0xEE, 0, 0);
    private static final int HIGHLIGHT_COLOR = PdfChartView.rgb(0xFF, 0xF2, 0);

    private final Paint paint = new Paint();
    private int labelColor;
    private int transparentColor;
    private PdfChartView chartView;
    private Bitmap overlayBitmap;
    /**
     * initView replaces both defaults with values derived from the text size.
     */
    private float cornerRadius = 8;
    private float padding = 7;
    private View anchorView;
    private int[] chartLocation = new int[2];
    private int[] overlayLocation = new int[2];
    private int[] anchorLocation = new int[2];

    public ChartCalloutView(Context context) {
        super(context);
        initView();
    }

    public void setChartView(PdfChartView chartView) {
        this.chartView = chartView;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    private void initView() {
        Resources res = getResources();
        labelColor = res.getColor(R.color.LIGHT_GRAY);
        transparentColor = getResources().getColor(android.R.color.transparent);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1.5f);

        int fontSize = res.getDimensionPixelSize(R.dimen.pdf_btn_font_reduced_size);
        paint.setTextSize(fontSize);
        // Radius and padding scale with the font: a 24 px font gives a radius of 8 and a padding
        // of 6.
        cornerRadius = fontSize / 3f;
        padding = fontSize / 4f;
        setFocusable(false);
        setId(R.id.pdf_chart_overlay);
    }

    public void updateBackground() {
        int w = getWidth(), h = getHeight();
        // A view with zero width or height cannot back a bitmap, so the background is cleared
        // instead. The bitmap is a snapshot, so later changes to the chart or tooltip appear only
        // after another call.
        if (w > 0 && h > 0) {
            overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlayBitmap);
            drawOverlay(canvas);
            Drawable bg = new BitmapDrawable(getResources(), overlayBitmap);
            setBackgroundDrawable(bg);
        } else {
            setBackgroundDrawable(null);
        }
    }

    public void drawCallout(Canvas canvas, float tx, float ty,
                                   float tabHeight, float cornerRadius,
                                   float calloutWidth, float calloutHeight) {
        // The box lies wholly left of the tip (tx, ty) and is centred vertically on ty. A
        // triangular tab of height tabHeight joins the box's right edge to the tip. The path
        // climbs the tab, turns each of the four corners with a -90 degree arc, and returns down
        // the tab to the tip.
        float left = tx - tabHeight - calloutWidth;
        float top = ty - calloutHeight / 2;
        float right = tx - tabHeight;
        float bottom = ty + calloutHeight / 2;
        float diameter = cornerRadius * 2;

        Path p = new Path();
        p.moveTo(tx, ty);
        p.lineTo(right, ty - tabHeight);
        p.lineTo(right, top + cornerRadius);
        RectF r1 = new RectF(right - diameter, top, right, top + diameter);
        p.arcTo(r1, 0, -90);
        p.lineTo(left + cornerRadius, top);
        RectF r2 = new RectF(left, top, left + diameter, top + diameter);
        p.arcTo(r2, -90, -90);
        p.lineTo(left, bottom - cornerRadius);
        RectF r3 = new RectF(left, bottom - diameter, left + diameter, bottom);
        p.arcTo(r3, -180, -90);
        p.lineTo(right - cornerRadius, bottom);
        RectF r4 = new RectF(right - diameter, bottom - diameter, right, bottom);
        p.arcTo(r4, -270, -90);
        p.lineTo(right, ty + tabHeight);
        p.lineTo(tx, ty);
        drawPathWithFill(canvas, p, false);
    }

    public void drawBubble(Canvas canvas, float bx, float by,
                                  float tabHeight, float cornerRadius,
                                  float bubbleWidth, float bubbleHeight, boolean contrast) {
        // The same shape turned to point down. The tip (bx, by) is at the bottom and the box sits
        // tabHeight above it, centred on bx, with the tab spanning bx ± tabHeight on the box's
        // bottom edge.
        float halfWidth = bubbleWidth / 2;
        float left = bx - halfWidth;
        float right = bx + halfWidth;
        float top = by - tabHeight - bubbleHeight;
        float bottom = by - tabHeight;
        float diameter = cornerRadius * 2;

        Path p = new Path();
        p.moveTo(bx, by);
        p.lineTo(bx + tabHeight, by - tabHeight);
        RectF r1 = new RectF(right - diameter, by - tabHeight - diameter, right, by - tabHeight);
        p.arcTo(r1, -270, -90);
        p.lineTo(right, top + cornerRadius);
        RectF r2 = new RectF(right - diameter, top, right, top + diameter);
        p.arcTo(r2, 0, -90);
        p.lineTo(left + cornerRadius, top);
        RectF r3 = new RectF(left, top, left + diameter, top + diameter);
        p.arcTo(r3, -90, -90);
        p.lineTo(left, by - tabHeight - cornerRadius);
        RectF r4 = new RectF(left, by - tabHeight - diameter, left + diameter, by - tabHeight);
        p.arcTo(r4, -180, -90);
        p.lineTo(bx - tabHeight, bottom);
        p.lineTo(bx, by);
        drawPathWithFill(canvas, p, contrast);
    }

    /**
     * The fill is drawn first and the stroke over it, so the border stays visible. The style is
     * left as FILL so the following drawText calls render solid glyphs.
     */
    public void drawPathWithFill(Canvas canvas, Path p, boolean contrast) {
        paint.setColor(FILL_COLOR);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(p, paint);
        paint.setColor(contrast ? HIGHLIGHT_COLOR : BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(p, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawOverlay(Canvas canvas) {
        // Filling the whole bitmap with the transparent colour keeps every area outside the shapes
        // see-through.
        paint.setColor(transparentColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (chartView != null && chartView.hasChart()) {
            int ax = 0;
            int aw = 0;
            if (anchorView != null) {
                anchorView.getLocationInWindow(anchorLocation);
                ax = anchorLocation[0];
                aw = anchorView.getWidth();
            }
            chartView.getLocationInWindow(chartLocation);
            getLocationInWindow(overlayLocation);
            // Converts the anchor's window x into this view's coordinates. The two chart offsets
            // do the same for chart-relative positions such as getChartLeft and the tooltip
            // bounds.
            ax -= overlayLocation[0];
            int chartLeftOffset = chartLocation[0] - overlayLocation[0];
            int chartTopOffset = chartLocation[1] - overlayLocation[1];
            int left = chartView.getChartLeft() + chartLeftOffset;
            int top = chartView.getChartTop() + chartTopOffset;
            PdfPageBounds tooltip = chartView.getChartTooltip();
            if (tooltip != null) {
                Rect bounds = tooltip.getBounds();
                int centerX = (bounds.right + bounds.left) / 2;
                if (centerX >= 0 && bounds.top >= 0) {
                    int x = centerX + chartLeftOffset;
                    int y = bounds.top + chartTopOffset;
                    // The height is one line of text plus padding. The width is the text width
                    // plus three paddings, which leaves room for the rounded corners.
                    float bubbleHeight = paint.getTextSize() + padding;
                    String caption = tooltip.getPageId();
                    float pageLabelWidth = paint.measureText(caption);
                    float bubbleWidth = pageLabelWidth + padding * 3;
                    boolean contrast = false;
                    if (anchorView != null) {
                        // highlight the bubble border when it overlaps the anchor view horizontally
                        contrast = (int) (x + bubbleWidth / 2) > ax && (int) (x - bubbleWidth / 2) < ax + aw;
                    }
                    // The view's cornerRadius field is passed as the tab height and padding as the
                    // corner radius. The tip sits one pixel above the chart's top, and the
                    // baseline below puts the text one tab height plus one padding above that tip.
                    drawBubble(canvas, x, top - 1, cornerRadius, padding, bubbleWidth, bubbleHeight, contrast);

                    paint.setColor(labelColor);
                    canvas.drawText(caption, x - pageLabelWidth / 2, top - 1 - cornerRadius - padding, paint);
                    caption = tooltip.getPageTitle();
                    float pageTitleWidth = paint.measureText(caption);
                    bubbleWidth = pageTitleWidth + padding * 3;
                    // The callout's tip sits one pixel left of the chart. If the box would then
                    // start left of x = 1, the tip is pushed right so the box starts at x = 2. For
                    // example, with width 100, radius 8 and chart left 50, cx becomes 110 instead
                    // of 49.
                    float cx = left - 1;
                    if (cx - cornerRadius - bubbleWidth < 1)
                        cx = bubbleWidth + 1 + cornerRadius + 1;
                    drawCallout(canvas, cx, y, cornerRadius, padding, bubbleWidth, bubbleHeight);

                    paint.setColor(labelColor);
                    // The title ends 5 pixels left of the box's right edge, which lies
                    // cornerRadius left of the tip. The baseline sits one padding above the box's
                    // bottom.
                    canvas.drawText(caption, cx - cornerRadius - pageTitleWidth - 5, y + bubbleHeight / 2 - padding, paint);
                }
            }
        }
    }
}
