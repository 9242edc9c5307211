/*
 * Turns a one-finger vertical drag on the chart into a zoom factor and reports it to the chart's
 * scale listener. Each touch point is converted to chart-relative coordinates. A press records the
 * start point. Moves derive a drag factor that is multiplied onto the zoom kept from earlier
 * gestures. A release stores that product as the new base. getZoom clamps every reported value to
 * the range 1 to 5, and draw reads the same fields to paint the gesture guide lines and the
 * current zoom text.
 */
package atws.activity.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import app.core.AppLog;

class PdfChartZoomHandler {
    private float zoomStartY;
    float zoomStartX;
    float zoomX;
    private float zoomY;
    private final PdfChartView chart;
    /**
     * Zoom kept from finished gestures; reset to 1 only by a cancel.
     */
    private float baseZoom;
    /**
     * Factor of the gesture in progress, 1 when no drag is active; it is multiplied onto baseZoom.
     */
    private float singleZoom = 1;
    private final PdfChartView.ScaleListener chartListener;

    public PdfChartZoomHandler(PdfChartView view, float zoom) {
        this.chart = view;
        this.chartListener = this.chart.scaleListener;
        this.baseZoom = zoom;
    }

    public void onTouchEvent(MotionEvent ev) {
        float eventX = ev.getX();
        float eventY = ev.getY();

        Rect chartRect = chart.getChartRect();
        // Touches are ignored entirely while the chart has no rectangle, so no state changes and
        // the listener hears nothing.
        if (chartRect != null) {
            float chartX = eventX - chartRect.left;
            float chartY = eventY - chartRect.top;

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.zoomStartY = zoomY = chartY;
                    this.zoomStartX = zoomX = chartX;
                    this.singleZoom = 1;
                    AppLog.warn("ACTION_DOWN zoomStartX=" + zoomStartX + "; zoomStartY=" + zoomStartY + "; zoom=" + getZoom());
                    chartListener.setState(getZoom(), zoomStartX, 0);
                    chartListener.onPinchStart();
                    break;
                case MotionEvent.ACTION_MOVE:
                    zoomX = chartX;
                    zoomY = chartY;
                    this.singleZoom = getSingleZoom();
                    AppLog.warn("ACTION_MOVE zoomX=" + zoomX + "; zoomY=" + zoomY + "; singleZoom=" + singleZoom + ";  zoom=" + getZoom());
                    chartListener.setState(getZoom(), zoomX, 1);
                    chartListener.onPinchChange();
                    break;
                case MotionEvent.ACTION_UP:
                    zoomX = chartX;
                    zoomY = chartY;
                    this.singleZoom = getSingleZoom();
                    // Read before the reset below, so the clamped product becomes the next
                    // baseZoom; for example, a base of 4 times a drag factor of 2 stores 5, not 8.
                    float zoom = getZoom();
                    AppLog.warn("ACTION_UP zoomX=" + zoomX + "; zoomY=" + zoomY + "; singleZoom=" + singleZoom + ";  zoom=" + getZoom());
                    chartListener.setState(zoom, zoomX, 1);
                    chartListener.onPinchEnd();
                    // Clearing the start and current points after the listener has been told makes
                    // the next press begin a fresh drag from the stored zoom.
                    this.zoomStartX = this.zoomX = 0;
                    this.zoomStartY = this.zoomY = 0;
                    this.baseZoom = zoom;
                    this.singleZoom = 1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.zoomStartX = this.zoomX = 0;
                    this.zoomStartY = this.zoomY = 0;
                    // A cancel discards every earlier gesture as well, dropping back to zoom 1
                    // rather than keeping baseZoom.
                    this.baseZoom = 1f;
                    this.singleZoom = 1;
                    AppLog.warn("ACTION_CANCEL zoom=" + getZoom());
                    chartListener.reset();
                    chartListener.onPinchEnd();
                    break;
            }
        }
    }

    public float getSingleZoom() {
        // Vertical drag distance as a fraction of chart height, plus 1. On a 400 px chart,
        // dragging down 200 px gives 1.5 and dragging up 200 px gives 0.5; horizontal movement has
        // no effect.
        return (zoomY - zoomStartY) / chart.getHeight() + 1;
    }

    float getZoom() {
        // Clamps base times drag factor into 1..5. For example, base 2 times factor 3 gives 5, and
        // base 1 times factor 0.5 gives 1.
        return Math.min(Math.max(baseZoom * singleZoom, 1), 5);
    }

    public void draw(Canvas canvas, Paint paint, Rect chartRect) {
        // Stored coordinates are chart-relative, so chartRect.left is added back to place lines on
        // the canvas.
        float offsetX = chartRect.left;
        paint.setColor(PdfChartView.COLOR_DARK_BLUE);
        float zoomStartX = this.zoomStartX;
        float zoom = getZoom();
        if (zoomStartX != -1) {
            paint.setStyle(Paint.Style.STROKE);
            float startX = offsetX + zoomStartX;
            canvas.drawLine(startX, 0, startX, chartRect.bottom, paint);
            if (zoomX != -1) {
                canvas.drawLine(startX, chartRect.bottom/2, offsetX + zoomX, chartRect.bottom/2, paint);
                // Shows zoomStartX times (1 minus zoom); a start at 100 with zoom 2 prints -100.0.
                canvas.drawText("chartOffset=" + (double) (zoomStartX * (1 - zoom)), offsetX + 32, paint.getTextSize() * 2, paint);
            }
        }
        canvas.drawText("zoom=" + zoom, offsetX + 32, paint.getTextSize(), paint);
    }

    /**
     * Only the X points are cleared; zoom, the Y points and singleZoom are kept.
     */
    public void reset() {
        zoomX = zoomStartX = 0;
    }
}
