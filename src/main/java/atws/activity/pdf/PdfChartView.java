/*
 * Draws an interactive bar chart of per-strike percent values, where each bar shows a market value
 * and an optional custom value, and turns touch gestures into PdfModification edits. loadChart
 * builds ChartData, a StrikeAxis, a PercentAxis, the BarChart series and the ChartLayer renderer.
 * onDraw delegates to that layer, and onTouchEvent routes events to the crosshair tool, the pinch
 * detector or ChartLayer.onTouch. Gesture state lives in shared fields (click point, drag offsets,
 * clicked, hovered and selected indices, mode flags); drawing reads them to show bars mid-drag,
 * and resetState clears them. A released edit goes to the ChangeListener and sets awaitingUpdate,
 * which blocks touches until clearPendingUpdate or refreshFromManager runs.
 */
package atws.activity.pdf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import atws.app.R;

import app.control.Control;
import app.control.MktDataAvailability;
import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.ui.PinchZoomListener;

import pdf.PdfModification;
import pdf.PdfOrderData;
import pdf.QuoteData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bars are addressed by their position in chartModel.getBars(), which is also the series' value
 * array; every strike index field below refers to that array, and -1 means no bar.
 */
public class PdfChartView extends View {

    /**
     * Null until loadChart and again after clearChart; hasChart and onDraw test it to choose
     * between drawing the chart and drawing the loading text.
     */
    private ChartLayer chartLayer;

    /**
     * Drawn centred below the chart area by ChartLayer.drawAll outside edit mode, so it is
     * expected to be set before the first draw.
     */
    private String chartTitle;
    private final Paint labelPaint = new Paint();

    /**
     * Pixel size from the pdf_font_size dimension; besides the label paint, StrikeAxis uses half
     * of it as the minimum gap between x-axis labels.
     */
    private int fontSize;

    /**
     * Touch-down point in view coordinates, the origin from which onDrag2 measures dragDx and
     * dragDy; resetState sets both to -1.
     */
    private float clickX, clickY;

    /**
     * Source of the bars and value ranges; findStrikeIndex and the release handling read it, so it
     * must be non-null whenever touches reach ChartLayer.
     */
    private ChartData chartModel;

    /**
     * Bar under the last ACTION_DOWN; while null, onDrag2 ignores moves and onRelease2 only clears
     * the selection.
     */
    private ChartData.Bar clickedBar;

    /**
     * Index of the bar under the touch-down, set only when that bar has a value; it is the
     * fallback for the tooltip and the target of a bar-top drag when no bar is selected.
     */
    private int clickStrikeIndex = -1;

    /**
     * Set together with clickStrikeIndex on touch-down; it drives the magenta highlight and the
     * tooltip while no bar is selected.
     */
    private int hoveredStrikeIndex = -1;

    /**
     * Persists across gestures because resetState leaves it alone; -1 means normal mode, any other
     * value means single-bar edit mode, in which any vertical drag edits that bar.
     */
    private int selectedStrikeIndex = -1;

    /**
     * Height of the band centred on a bar top that counts as a tap on the top; half of it is
     * applied on each side.
     */
    private final float clickTolerance = mmToPx( 7.5f );

    /**
     * Minimum movement before a touch turns into a drag, pan or another-bar tap; it is converted
     * from millimetres, so its pixel value depends on screen density.
     */
    private final float dragThreshold = mmToPx( 2 );

    /**
     * barTopDragging edits one bar's value, chartBodyDragging shifts the whole curve, zoomPanning
     * moves the zoomed view, and barClicked records that the touch-down was at or below the
     * visible bar top.
     */
    private boolean barTopDragging, chartBodyDragging, barClicked, zoomPanning;

    /**
     * Finger offset from the click point, with dy already limited by clampBarTop; drawing and the
     * value conversions read these, so they must be cleared once a gesture ends.
     */
    private Float dragDx = 0f, dragDy = 0f;

    /**
     * Three states: TRUE when the touch-down was below the top band (the bar body), FALSE when it
     * was within half the tolerance of the bar top, and null when neither applied.
     */
    private Boolean isBarTopSelected;

    /**
     * True from the moment an edit is handed to the ChangeListener until clearPendingUpdate;
     * meanwhile touches are refused and the loading text is drawn over the chart.
     */
    private boolean awaitingUpdate;

    /**
     * Built once in the constructor; markerRadius is already set by then because field
     * initializers run before the constructor body.
     */
    private final Path arrowPath;

    /**
     * Radius of the dot marking the selected or dragged bar top, and the unit the arrow shape is
     * scaled from.
     */
    private final float markerRadius = mmToPx( 1 );

    /**
     * Receives pinch callbacks through scaleDetector; its callbacks write scale, scaleX and
     * scaleStartX, and commit scaleOffset.
     */
    final ScaleListener scaleListener = new ScaleListener();
    /**
     * Committed horizontal pixel offset of the zoomed strike axis; getCurrentScaleOffset keeps it
     * between chartWidth - scale * chartWidth and 0.
     */
    private float scaleOffset = 0;
    /**
     * Current horizontal zoom factor; 1 means unzoomed, which is also the only state in which a
     * chart-body drag can start.
     */
    private float scale = 1f;
    /**
     * Scale at the start of the current pinch; it is set equal to scale when the pinch ends, so
     * the ratio scale / scaleStart is 1 while idle.
     */
    private float scaleStart = 1f;
    /**
     * Pinch focus x relative to the chart left at pinch start; it is zero outside a pinch, so a
     * pan can reuse scaleX as a plain offset.
     */
    private float scaleStartX = 0f;
    /**
     * Live pinch focus x during a pinch, or the horizontal drag distance during a pan; it returns
     * to zero when either gesture is committed.
     */
    private float scaleX = 0f;

    /**
     * Series created by loadChart; onDataChanged calls its resetCache, so touches and pinches
     * require a loaded chart.
     */
    private BarChart barChart;

    private ScaleGestureDetector scaleDetector;

    /**
     * While non-null, the DPAD_DOWN toggle has handed all touches to this tool, and onDrag2
     * ignores moves.
     */
    private PdfChartZoomHandler crosshairTool;

    /**
     * Notified by onDataChanged after every handled touch and pinch step, so it needs to be set
     * before the first touch.
     */
    private ChartCalloutView dataListener;
    private Drawable zoomOutIcon;

    /**
     * Callback that receives the PdfModification built when a bar edit, a bar-top drag or a
     * chart-body drag is released.
     */
    public interface ChangeListener {

        void onChange( PdfModification userChanges );
    }

    private ChangeListener changeListener;

    /**
     * Returns the layer's bounds, so these getters are only valid after loadChart has created
     * chartLayer.
     */
    public Rect getChartRect() {
        return chartLayer.bounds;
    }

    public int getChartLeft() {
        return chartLayer.bounds.left;
    }

    public int getChartTop() {
        return chartLayer.bounds.top;
    }

    public void setChangeListener( ChangeListener listener ) {
        changeListener = listener;
    }

    public void setChartTitle( String title ) {
        chartTitle = title;
    }

    public void setDataListener( ChartCalloutView listener ) {
        dataListener = listener;
    }

    /**
     * Converts millimetres into pixels.
     */
    public float mmToPx( float value ) {
        // Relies on getResources(), which is usable in field initializers because they run after
        // the View superclass constructor.
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_MM, value, getResources().getDisplayMetrics() );
    }

    public PdfChartView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        // The arrow must exist before init, because in edit mode init already loads sample data
        // that may be drawn.
        arrowPath = createArrowPath();

        init( context );
    }

    public void init( Context context ) {

        // In the layout editor no controller data exists, so a sample chart is loaded immediately.
        if( isInEditMode() ) {
            loadSampleData();
        }

        Resources r = getResources();

        // Black fill used by onDraw to clear the whole view before each frame.
        paint.setStyle( Style.FILL );
        paint.setColor( r.getColor( R.color.BLACK ) );

        fontSize = r.getDimensionPixelSize( R.dimen.pdf_font_size );

        labelPaint.setStyle( Style.FILL );
        labelPaint.setColor( r.getColor( R.color.GRAY ) );
        labelPaint.setTextSize( fontSize );
        labelPaint.setAntiAlias( true );

        // The detector feeds scaleListener; onTouchEvent passes every event to it before deciding
        // whether the chart layer sees the event.
        scaleDetector = new ScaleGestureDetector( context, scaleListener );

        // Focus lets the view receive key events, which onKeyDown uses to toggle the crosshair
        // tool.
        setFocusable( true );

        // Shown in the chart's top-left corner whenever scale is not 1; tapping it calls
        // resetZoom.
        zoomOutIcon = r.getDrawable( R.drawable.prob_lab_zoom_out );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // DPAD_DOWN toggles the crosshair tool; the new tool is created with the current scale,
        // and the event is still passed to the superclass.
        if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) {
            if( crosshairTool == null ) {
                crosshairTool = new PdfChartZoomHandler( this, scale );
            } else {
                crosshairTool = null;
            }
            postInvalidate();
        }
        return super.onKeyDown( keyCode, event );
    }

    public boolean hasChart() {
        return chartLayer != null;
    }

    /**
     * Initialized with the other field initializers before the constructor body runs, so init can
     * style it even though it is declared further down.
     */
    protected final Paint paint = new Paint();

    @Override
    protected void onDraw( Canvas canvas ) {

        if( !isInEditMode() ) {
            AppLog.warn( "PdfChartView.onDraw() APdfManager.chartLoading=" + PdfContractController.getInstance().isSingleRequest() + ", pdfChart=" + chartLayer + "; chartData=" + PdfContractController.getInstance().getDetails() );
        }

        int w = getWidth();
        int h = getHeight();

        // clean
        canvas.drawRect( 0, 0, w, h, paint );

        // Without a layer, the loading text is drawn only while the controller reports a single
        // request in progress; otherwise the cleared background is all that shows.
        if( chartLayer != null ) {
            chartLayer.draw( canvas, w, h );
        } else if( PdfContractController.getInstance().isSingleRequest() ) {
            drawLoading( canvas, null, w, h );
        }
    }

    /** default is centered in the view if cell is null; or inside cell otherwise */
    public void drawLoading( Canvas canvas, Rect cell, int w, int h ) {
        // With no cell, x is (w - textWidth) / 2 and the baseline is (h - textSize) / 2; for
        // example w=400 and a 100 px wide string start at x=150. With a cell, the text starts half
        // a text size inside its left edge and one text size below its top.
        Paint p = labelPaint;
        float textSize = p.getTextSize();
        String loadingStr = AppResources.getString( R.string.LOADING_ );
        float loadingStrWidth = p.measureText( loadingStr );
        canvas.drawText( loadingStr,
                cell == null ? ( w - loadingStrWidth ) / 2 : ( cell.left + textSize / 2 ),
                cell == null ? ( h - textSize ) / 2 : ( cell.top + textSize ),
                p
        );
    }

    public PdfPageBounds getChartTooltip() {
        // if a bar is selected it is used as the hovered one
        if( chartLayer != null && !chartBodyDragging && !scaleDetector.isInProgress() ) {
            // Returns null during a chart-body drag or a pinch, so no callout follows a bar while
            // the whole curve or the zoom is changing.
            return chartLayer.findTooltip();
        } else {
            return null;
        }
    }

    /** Reload all information from Manager */
    public void refreshFromManager() {
        // Reads a fresh snapshot of the controller's details; clearPendingUpdate runs first so the
        // awaiting flag and selection are dropped before the chart is rebuilt from the new data.
        PdfOrderData data = PdfContractController.getInstance().getDetails();
        String exchange = data.getExchange();
        int strikes = data.getQuantity();
        double delta = data.getDelta();
        double vega = data.getVega();

        clearPendingUpdate();
        loadChart( exchange, strikes, delta, vega );
    }

    public void clearPendingUpdate() {
        // Only acts while an edit is pending: it clears gesture state and the selection, then
        // schedules a redraw from any thread via postInvalidate.
        if( awaitingUpdate ) {
            awaitingUpdate = false;
            resetState();
            selectedStrikeIndex = -1;
            postInvalidate();
        }
    }

    //
    // Example data
    //
    public void loadSampleData() {
        // Fixed sample input handed to loadChart so the layout editor has bars to draw.
        String exchange =
                "44.6|1487||11971 49.6|1997||19405 |2735||29390 |3771||43063 64.6|5119||61917 69.6|5941||87514 70|6480||89712 72.6|7138||106755 73.6|7524||113892 |7793||121416 75|7993||124299 75.6|8328||129334" +
                " 76.6|8748||137662 |9181||146410 |9628||155591 |9939||165219 80|10170||168896 80.6|10560||175303 81.6|11051||185863 |11561||196915 |12088||208476 |12460||220563 85|12744||225174" +
                " 85.6|13212||233203 86.6|13802||246415 |14413||260217 |15033||274630 |15474||289663 90|15859||295389 90.6|17294||305380 94.6|18741||374556 95|20083||381490 99.6|21414||474472 100|22028||482395" +
                " 104.6|22566||584386 105|22049||592735 109.6|21407||694821 110|19758||702742 114.6|15654||794221 119.6|10916||872490 |7780||927071 126.6|6291||942630 |5022||955212 |3963||965256" +
                " |3100||973182 |2407||979382 |1858||984195 ";

        loadChart( exchange, 6, 5, 0.0001 );
    }

    /**
     * Rebuilds the model, axes, series and layer from scratch, replacing any previous chart; the
     * selection index and zoom fields are not touched here.
     */
    public void loadChart( String exchange, int quantity, double delta, double volatility ) {
        chartModel = new ChartData( exchange, quantity, delta, volatility );

        // Example: a highest bar of 0.20 gives a y range of 0 to 0.23, which is both the axis
        // maximum and the limit kept for later rescaling.
        Double maxBar = chartModel.getMaxBarValue();
        maxBar *= 1.15; // headroom above the highest bar
        double maxY = maxBar;
        double minX = chartModel.getMinPdf();
        double maxX = chartModel.getMaxPdf();
        // The strike axis runs from getMinPdf to getMinValue + getMaxPdf, with a step of 5 and a
        // plain integer label pattern.
        double maxValueX = chartModel.getMinValue() + maxX;
        final StrikeAxis xAxis = new StrikeAxis( minX, maxValueX, 5.0, "0" );

        // The limit argument is kept by filterVisibleBars when it rebuilds the axis, so
        // measureOverlap keeps sizing labels for the full range even after the axis shrinks to the
        // visible bars.
        final PercentAxis yAxis = new PercentAxis( maxY, maxBar, 0.02, "0%" );

        ChartData.Bar[] values = chartModel.getBars();
        barChart = new BarChart( xAxis, yAxis, values );

        chartLayer = new ChartLayer( barChart );
        // the callout and the touches read the chart's rectangle before the layer's first draw
        chartLayer.bounds = chartLayer.computeBounds( getWidth(), getHeight() );
        barChart.resetCache(); // the first draw filters the bars and scales the percent axis at the view's size, which may still be 0x0 here

        // Clearing clickedBar makes any drag or release still in progress ignore the old bar.
        clickedBar = null;
        postInvalidate();
    }

    public void clearChart() {
        AppLog.warn( "PdfChartView.loading()" );
        // Dropping the layer makes hasChart false and onDraw fall back to the loading text.
        chartLayer = null;
        chartModel = null;
        resetState();
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // Returning false while an edit is pending leaves the event unconsumed; on ACTION_DOWN
        // that means Android sends no further events of that gesture to this view.
        if( awaitingUpdate ) return false;
        if( chartLayer != null ) {
            if( crosshairTool != null ) {
                crosshairTool.onTouchEvent( event );
            } else if( scaleDetector != null ) {
                // The detector sees every event; while a pinch runs, the layer's single-finger
                // gesture is cancelled so the second finger does not turn into a bar drag.
                scaleDetector.onTouchEvent( event );
                if( scaleDetector.isInProgress() ) {
                    chartLayer.cancelGesture();
                } else {
                    chartLayer.onTouch( event );
                }
            } else {
                chartLayer.onTouch( event );
            }
            // Runs after each handled event so the visible-bar filter is recomputed against the
            // new zoom or pan, and the callout background is refreshed.
            onDataChanged();
        }
        return true;
    }

    public void onDataChanged() {
        // Clearing the cache makes the next layoutAxes re-filter the bars and rebuild the percent
        // axis for the current zoom and pan.
        barChart.resetCache();
        invalidate();
        dataListener.updateBackground();
    }

    public void resetState() {
        // selectedStrikeIndex, awaitingUpdate and the zoom fields are not cleared here, so edit
        // mode and zoom survive the end of a gesture.
        clickX = -1;
        clickY = -1;
        clickStrikeIndex = -1;
        clickedBar = null;
        isBarTopSelected = null;
        dragDx = 0f;
        dragDy = 0f;
        hoveredStrikeIndex = -1;
        chartBodyDragging = false;
        barTopDragging = false;
        barClicked = false;
        zoomPanning = false;
    }

    public void redraw() {
        invalidate();
    }

    //
    // ArrowPath
    //
    public Path createArrowPath() {
        Path p = new Path();

        // Coordinates are in units of markerRadius / 21, so the arrow runs from about 1.43 radii
        // (30/21) to about 4.29 radii (90/21) above the origin. The shaft is 9 units wide and the
        // head 37 units wide.
        final float zoom = markerRadius / 21;
        p.moveTo( zoom * 4.5f, -30 * zoom );
        p.lineTo( zoom * 4.5f, -58 * zoom );
        p.lineTo( zoom * 18.5f, -58 * zoom );

        // Tip of the arrow head; negative y points up on the canvas.
        p.lineTo( 0, -90 * zoom );

        p.lineTo( -18.5f * zoom, -58 * zoom );
        p.lineTo( -4.5f * zoom, -58 * zoom );
        p.lineTo( -4.5f * zoom, -30 * zoom );
        p.lineTo( zoom * 4.5f, -30 * zoom );

        // drawMarker draws this shape at the marker and a copy rotated 180 degrees, giving arrows
        // above and below the bar top.
        p.close();
        return p;
    }

    //
    // potential vertical drag candidate move should be above some minimal threshold to
    // know user tries to modify bar value.
    //
    public boolean isDragBeyondThreshold() {
        // Compares the straight-line distance, so a diagonal move of 3 px by 4 px counts as 5 px.
        return getDragDistance() >= dragThreshold;
    }

    public double getDragDistance() {
        return Math.sqrt( dragDx * dragDx + dragDy * dragDy );
    }

    static int rgb( int r, int g, int b ) {
        // Packs the channels with alpha fixed at 255, so every color constant below is opaque; the
        // channels are expected to be 0 to 255.
        return 0xff << 24 | r << 16 | g << 8 | b;
    }

    private static float clamp( float v, int min, int max ) {
        // Limits a touch coordinate to the integer edges of the chart rectangle.
        if( v < min ) {
            v = min;
        }
        if( v > max ) {
            v = max;
        }
        return v;
    }

    /**
     * Series that filters bars to the visible strike span, rescales the y axis to them, and paints
     * each bar as market and custom segments. It also draws the dashed preview curve during a
     * chart-body drag, plus the overlays.
     */
    protected class BarChart extends BarChartRenderer.ChartSeries<ChartData.Bar> {

        protected BarChart( BarChartRenderer.ChartAxis<ChartData.Bar> xAxis, PdfChartView.PercentAxis yAxis, ChartData.Bar[] values ) {
            super( xAxis, yAxis, values );
            this.percentAxis = yAxis;
        }

        /**
         * Replaced on every cache rebuild; yAxis is reassigned to the same object so the inherited
         * drawing code and the hit tests use the new scale.
         */
        private PercentAxis percentAxis;
        /**
         * Cached until resetCache; null forces filterVisibleBars to rebuild it on the next layout.
         */
        private ChartData.Bar[] visibleBars;
        /**
         * Set at the start of each drawAll; base is 1 with no vertical drag, about 1.41 after an
         * upward drag of half the chart height, and about 0.71 after a downward drag of half the
         * height.
         */
        private double rectHeight, base;
        /**
         * Dashed preview polyline built by drawBarSegments during a chart-body drag; it is reset
         * to null at the start of each frame.
         */
        private Path chartPath;

        @Override
        public void layoutAxes( Rect rect, Set<BarChartRenderer.ChartAxis<?>> axes, Paint paint ) {
            super.layoutAxes( rect, axes, paint );
            // Filtering must run before chooseStep because it may replace percentAxis with a new
            // one, and chooseStep has to act on the axis that will be drawn.
            filterVisibleBars( rect, values );
            percentAxis.chooseStep( rect, paint );
        }

        public ChartData.Bar[] filterVisibleBars( Rect rect, ChartData.Bar[] values ) {
            // The parameter array is only read when the cache is empty; after that the cached
            // result is returned regardless of the arguments.
            if( visibleBars == null ) {
                final int width = rect.width();
                List<ChartData.Bar> filtered = new ArrayList<ChartData.Bar>();
                for( ChartData.Bar value : values ) {
                    final Double strike = value.getStrike();
                    final Double strike1 = (strike + value.getDelta());
                    // Keeps a bar if its right edge is at or right of pixel 0 and its left edge is
                    // left of the width at the current zoom and pan; a bar only partly in view
                    // still counts.
                    if( xAxis.toPixel( strike1, width ) >= 0 && xAxis.toPixel( strike, width ) < width ) {
                        filtered.add( value );
                    }
                }
                visibleBars = filtered.toArray( new ChartData.Bar[filtered.size()] );

                // The y range follows the tallest visible bar, so zooming into a region of small
                // bars stretches them vertically.
                double maxBar = ChartData.maxValueOf( visibleBars );
                maxBar *= 1.15; // headroom above the highest bar
                // Step 0.02 and pattern "0%" are placeholders here; layoutAxes calls chooseStep
                // right after this.
                percentAxis = new PercentAxis( maxBar, percentAxis.limit, 0.02, "0%" );
                yAxis = percentAxis;
            }
            return visibleBars;
        }

        @Override
        public void drawAll( Canvas canvas, Paint paint, Rect rect, int w, int h ) {
            rectHeight = rect.height();
            // dragDy is positive downward, so an upward drag gives an exponent above 1 and a
            // downward drag one below 1.
            base = Math.pow( 2, dragDy * -1 / rectHeight );
            chartPath = null;
            super.drawAll( canvas, paint, rect, w, h );
            // chartPath is non-null only if drawBarSegments added at least one point during
            // super.drawAll, which happens only while chartBodyDragging is set.
            if( chartPath != null ) {
                canvas.save();
                canvas.clipRect( rect );
                paint.setStrokeWidth( 5f );
                paint.setPathEffect( DASH_EFFECT );
                paint.setStrokeCap( Paint.Cap.ROUND );

                paint.setStyle( Style.STROKE );
                paint.setColor( COLOR_WHITE );
                canvas.drawPath( chartPath, paint );
                paint.setPathEffect( null );
                paint.setStrokeWidth( 0 );
                canvas.restore();
            }

            // The loading text is placed inside the chart rectangle while an edit is pending, on
            // top of the bars still drawn in their dragged position.
            if( awaitingUpdate ) {
                drawLoading( canvas, rect, w, h );
            }

            // drawBarSegments sets markerPoint only for the selected or the dragged bar, and it is
            // cleared right after drawing so the marker never carries over to a later frame.
            if( markerPoint != null ) {
                drawMarker( canvas, paint, markerPoint.x, markerPoint.y );
            }

            markerPoint = null;

            float xPos = rect.left;
            // Debug overlay shown only when Control.isAuthenticating() is true: the pinch scale as
            // text and a 20 px cross at the pinch focus.
            if( !isInEditMode() && Control.isAuthenticating() ) {
                float yPos = labelPaint.getTextSize() + 5;
                canvas.drawText( "Scale:" + scaleListener.getScale(), xPos, yPos, labelPaint );
                if( scaleListener.getFocusX() > -1 ) {
                    float scalePtX = scaleListener.getFocusX();
                    float scalePtY = scaleListener.getFocusY();
                    int arrow = 10;
                    canvas.drawLine( scalePtX - arrow, scalePtY, scalePtX + arrow, scalePtY, labelPaint );
                    canvas.drawLine( scalePtX, scalePtY - arrow, scalePtX, scalePtY + arrow, labelPaint );
                }
            }

            if( crosshairTool != null ) {
                crosshairTool.draw( canvas, paint, rect );
            }

            // The icon is drawn with the same getZoomIconRect that onClick2 hit-tests, so the
            // drawn and tappable areas match.
            if( scale != 1f ) {
                final Rect zoomIconRect = getZoomIconRect( paint, rect );
                zoomOutIcon.setBounds( zoomIconRect );
                zoomOutIcon.draw( canvas );
            }
        }

        @Override
        public void drawItem( Canvas canvas, Paint paint, int colorIndex, ChartData.Bar value, Rect bar, Rect chart ) {
            // Bars fully outside the chart horizontally are skipped; a partly visible bar is drawn
            // in full, and drawAll's clipping applies only to the dashed curve.
            layoutBar( bar, chart, value );
            final int left = bar.left;
            final int right = bar.right;
            if( left < chart.right && right > chart.left ) {
                drawBarSegments( canvas, paint, chart.height(), colorIndex, value, left, right );
            }
        }

        public void layoutBar( Rect bar, Rect chart, ChartData.Bar value ) {
            final int width = chart.width();
            final Double strike = value.getStrike();
            // The bar spans from getStrike to getStrike + getDelta on the strike axis, offset by
            // the chart's left edge; only left and right are set here.
            bar.left = chart.left + xAxis.toPixel( strike, width );
            final Double strike1 = strike + value.getDelta();
            bar.right = chart.left + xAxis.toPixel( strike1, width );
        }

        public void drawBarSegments( Canvas canvas, Paint paint, int height, int i, ChartData.Bar value, int left, int right ) {
            Double marketPdfScaled = value.getMarketPdfScaled();
            Double customPdfScaled = value.getCustomPdfScaled();
            // A bar with neither value draws nothing; otherwise the custom value decides the top,
            // falling back to the market value.
            if( marketPdfScaled != null || customPdfScaled != null ) {

                // y values here run from 0 at the top to height at the bottom of the chart area,
                // so height minus the axis pixel turns a value into a y coordinate.
                final int marketY = height - yAxis.toPixel( marketPdfScaled, height );

                // The colorIndex argument is used as the bar's strike index and compared with the
                // three index fields.
                final boolean selectedBar = ( i == selectedStrikeIndex );
                final boolean hoveredBar = ( i == clickStrikeIndex );
                final boolean highlightedBar = ( i == hoveredStrikeIndex );

                // The highlight is suppressed during a body drag or a pinch; otherwise it marks
                // the selected bar, or, when nothing is selected, the hovered bar.
                final boolean showHighlighted =
                        !chartBodyDragging && ( !scaleDetector.isInProgress() ) && ( ( selectedStrikeIndex != -1 && selectedBar ) || ( selectedStrikeIndex == -1 && highlightedBar ) );
                final int barCustomColor = showHighlighted ? COLOR_MAGENTA : COLOR_DARK_MAGENTA;
                final Double valuePdf = customPdfScaled != null ? customPdfScaled : marketPdfScaled;
                final int customY = yAxis.toPixel( valuePdf, height );
                final int userY = height - customY;

                // Only the bar being edited follows the finger: the selected bar in edit mode,
                // otherwise the bar under the touch-down.
                final boolean showChangingBar = barTopDragging && ( selectedStrikeIndex == -1 ? hoveredBar : selectedBar );
                int y = showChangingBar ? (int)( userY + dragDy ) : userY;

                // Three cases: a custom top above the market top draws a red band between them, a
                // top below draws a blue band, and equal tops draw only the base colour.
                if( y < marketY ) {
                    // custom value above market value
                    fillRect( canvas, paint, left, y, right, marketY, showHighlighted ? COLOR_RED : COLOR_DARK_RED );
                    fillRect( canvas, paint, left, marketY, right, height, barCustomColor );
                    drawHorizontalLine( canvas, paint, left, y, right, marketY, COLOR_BRIGHT_RED );
                    drawHorizontalLine( canvas, paint, left, marketY, right, height, COLOR_BRIGHT_BLUE );
                } else if( y > marketY ) {
                    // custom value below market value
                    fillRect( canvas, paint, left, marketY, right, y, showHighlighted ? COLOR_BLUE : COLOR_DARK_BLUE );
                    fillRect( canvas, paint, left, y, right, height, barCustomColor );
                    drawHorizontalLine( canvas, paint, left, marketY, right, y, COLOR_BRIGHT_BLUE );
                    drawHorizontalLine( canvas, paint, left, y, right, height, COLOR_BRIGHT_RED );
                } else {
                    fillRect( canvas, paint, left, marketY, right, height, barCustomColor );
                    drawHorizontalLine( canvas, paint, left, marketY, right, height, COLOR_BRIGHT_RED );
                }

                // The marker sits at the horizontal centre of the bar, at the possibly dragged
                // top.
                if( selectedBar || showChangingBar ) {
                    markerPoint = new PointF( ( left + right ) / 2f, y );
                }

                if( chartBodyDragging ) {
                    final int x = (int)( ( right + left ) / 2  + dragDx );
                    // Bars are warped around mid-height: pathY = y - ((2c/H)^base * H/2 - c), with
                    // c the bar height in pixels. For H=200 and base 2, c=50 moves the point 25 px
                    // down and c=150 moves it 75 px up; base 1 leaves every point unchanged.
                    final float pathY = (float)( y + ( Math.pow( customY * 2 / rectHeight, base ) * rectHeight / 2.0 - customY ) * -1.0 );
                    if( chartPath == null ) {
                        chartPath = new Path();
                        chartPath.moveTo( x, pathY );
                    } else {
                        chartPath.lineTo( x, pathY );
                    }
                }
            }
        }

        /**
         * Written by drawBarSegments during super.drawAll and consumed and cleared in the same
         * drawAll call.
         */
        private PointF markerPoint;

        public void drawMarker( Canvas canvas, Paint paint, float x, float y ) {
            paint.setColor( COLOR_BRIGHT_RED );
            paint.setStyle( Style.FILL );
            canvas.drawOval( new RectF( x - markerRadius, y - markerRadius, markerRadius + x, markerRadius + y ), paint );
            // While a bar top is being dragged only the dot is drawn; otherwise the arrow shape is
            // drawn above it and, rotated 180 degrees about the same point, below it.
            if( !barTopDragging ) {
                Path p = new Path();
                arrowPath.offset( x, y, p );
                canvas.drawPath( p, paint );

                Matrix m = new Matrix();
                m.setRotate( 180, x, y );
                p.transform( m );
                canvas.drawPath( p, paint );
            }
        }

        /**
         * Called by onDataChanged, by loadChart and by zoom panning, so the next layout re-filters
         * and rescales.
         */
        public void resetCache() {
            visibleBars = null;
        }
    }

    /**
     * Renderer that adds the title, the rotated y-axis caption and the quote header to the base
     * chart, and turns single-finger touches into taps, bar edits, body drags or zoom pans.
     */
    private class ChartLayer extends BarChartRenderer {

        public ChartLayer( final ChartSeries<ChartData.Bar> series ) {
            // The series is also stored in this class's own field so tooltip and touch code can
            // reach its axes and values.
            super( PdfChartView.this.isInEditMode(), PdfChartView.this.getResources(), series );
            this.series = series;
        }

        private final ChartSeries<ChartData.Bar> series;

        @Override
        public void drawAll( Canvas canvas, int w, int h ) {
            super.drawAll( canvas, w, h );

            // Length along which the rotated caption is centred: the view height minus the 1.3
            // text sizes that StrikeAxis.measureBottom reserves for x labels.
            int labelWidth = h - (int)( textSize * 1.3 );
            float vOffset = textSize * 0.3f;

            paint.setColor( backgroundColor );
            float chartTextWidth;
            if( isInEditMode() ) {
                String s = "TSLA price on Jul 18'14";
                chartTextWidth = paint.measureText( s );
                canvas.drawText( s, bounds.left + ( w - bounds.left - chartTextWidth ) / 2, bounds.bottom - vOffset, paint );
            } else {
                // The title is centred between the chart's left edge and the view's right edge,
                // with its baseline vOffset above the bottom of the chart bounds.
                chartTextWidth = paint.measureText( chartTitle );
                canvas.drawText( chartTitle, bounds.left + ( w - bounds.left - chartTextWidth ) / 2, bounds.bottom - vOffset, paint );
            }

            paint.setColor( negativeColor );
            String s;
            if( isInEditMode() ) {
                s = "Probability";
            } else {
                s = getResources().getString( R.string.PROBABILITY );
            }
            final float probWidth = paint.measureText( s );
            canvas.save();
            // After rotating -90 degrees, the text's baseline lands at x = bounds.left + textSize
            // on screen, and the translation centres it vertically on labelWidth / 2; the text
            // reads bottom to top.
            canvas.rotate( -90 );
            canvas.translate( -labelWidth / 2, 0 );
            canvas.drawText( s, -probWidth / 2, bounds.left + textSize, paint );
            canvas.restore();

            // Drawn last, so the header sits on top of the bars in the top-right corner.
            drawHeader( canvas, vOffset );
        }

        /** Override fonts sizes to fit description */
        @Override
        protected void initColors( boolean editMode, Resources r ) {
            // Fixed sizes are used in edit mode because the dimension resources are only read
            // outside it.
            super.initColors( editMode, r );
            mktFontSize = editMode ? 17 : getDimension( r, R.dimen.pdf_mkt_watermark_font_size );
            delayedFontSize = editMode ? 15 : getDimension( r, R.dimen.pdf_delayed_watermark_font_size );
            delayedColor = getColor( r, R.color.pdf_delayed_gray );
        }

        protected int mktFontSize;

        protected int delayedFontSize;
        protected int delayedColor;

        public PdfPageBounds findTooltip() {
            if( bounds != null ) { // chart is visible
                int finalIndex;
                // Priority: the selected bar, then the clicked bar when the tap was on its top,
                // then the hovered bar, then the clicked bar.
                if( selectedStrikeIndex != -1 ) {
                    finalIndex = selectedStrikeIndex;
                } else if( isBarTopSelected == Boolean.FALSE ) { // last click was exactly on top
                    finalIndex = clickStrikeIndex;
                } else {
                    finalIndex = hoveredStrikeIndex;
                    if( finalIndex == -1 ) {
                        finalIndex = clickStrikeIndex;
                    }
                }

                // A negative index means nothing was touched or selected, so no tooltip is
                // returned.
                if( finalIndex >= 0 ) {
                    ChartData.Bar[] values = series.getValues();
                    final ChartData.Bar bar = values[finalIndex];
                    Rect r = new Rect();
                    barChart.layoutBar( r, bounds, bar );
                    Double customPdfScaled = bar.getCustomPdfScaled();
                    final Double pdfValue = customPdfScaled == null ? bar.getMarketPdfScaled() : customPdfScaled;
                    // During a bar-top drag the callout shows the value under the finger rather
                    // than the stored value.
                    Double pdf = barTopDragging ? dragAdjustedValue( pdfValue ) : pdfValue;
                    if( pdf != null ) {
                        final int height = bounds.height();
                        r.top = height - chartLayer.series.yAxis.toPixel( pdf, height );
                        String customY = bar.getLabel();
                        String customX;
                        // The range label joins this bar's label with the next bar's label; the
                        // last bar shows only its own.
                        if( finalIndex + 1 < values.length ) {
                            customY += "-" + values[finalIndex + 1].getLabel();
                        }
                        customX = chartLayer.series.yAxis.formatLabel( pdf );
                        return new PdfPageBounds( customY, customX, r );
                    }
                }
            }
            return null;
        }

        public void onTouch( MotionEvent event ) {
            final float ex = event.getX();
            final float ey = event.getY();
            // Only these four actions are handled; any other action, such as a second pointer,
            // leaves the state unchanged but still triggers a redraw.
            switch( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    onClick2( ex, ey );
                    break;
                case MotionEvent.ACTION_MOVE:
                    onDrag2( ex, ey );
                    break;
                case MotionEvent.ACTION_UP:
                    onRelease2( ex, ey );
                    break;
                case MotionEvent.ACTION_CANCEL:
                    resetState();
                    break;
            }
            invalidate();
        }

        public void onClick2( float x, float y ) {
            AppLog.warn( "onClick() x=" + x + ", y=" + y );
            // Without bounds nothing is recorded, so clickedBar stays null and the following moves
            // and release are ignored.
            if( bounds == null ) return; // chart is not visible

            // Touches lower than half the tolerance below the chart are ignored; there is no upper
            // limit, so taps above the chart still map to a bar.
            if( y <= bounds.bottom + clickTolerance / 2 ) {
                // tap on the zoom-out icon resets the zoom
                if( scale != 1f ) {
                    if( getZoomIconRect( paint, bounds ).contains( (int)x, (int)y ) ) {
                        resetZoom();
                        return;
                    }
                }

                // The touch is converted to chart-relative pixels and then to a strike through the
                // zoom-aware interpolate.
                int chartX = (int)( x - bounds.left );
                AppLog.warn( " m_chartRect=" + bounds + "; chartX=" + chartX );
                int chartWidth = bounds.width();
                double strike = chartLayer.series.xAxis.interpolate( chartX, chartWidth );
                AppLog.warn( " chartWidth=" + chartWidth + "; strike=" + strike );

                int strikeIndex = findStrikeIndex( strike );
                AppLog.warn( " strikeIndex=" + strikeIndex );

                // A tap left of the first strike selects nothing and leaves the previous gesture
                // state as reset.
                if( strikeIndex == -1 ) {
                    return;
                }

                clickX = x;
                clickY = y;
                ChartData.Bar[] values = chartLayer.series.getValues();
                clickedBar = values[strikeIndex];
                AppLog.warn( " m_clickedBar=" + clickedBar );
                // This local first holds the custom value and falls back to the market value, so
                // the bar-top test uses the top that is drawn as the bar's value.
                Double marketPdfScaled = clickedBar.getCustomPdfScaled();
                Double yValue;
                if( marketPdfScaled == null ) {
                    marketPdfScaled = clickedBar.getMarketPdfScaled();
                    yValue = marketPdfScaled;
                } else {
                    Double customPdfScaled = clickedBar.getMarketPdfScaled();
                    // yValue is the higher of custom and market, so barClicked also counts taps on
                    // the band between the two tops.
                    yValue = customPdfScaled != null ? Math.max( marketPdfScaled, customPdfScaled ) : marketPdfScaled;
                }
                if( marketPdfScaled != null ) {

                    final int height = bounds.height();
                    final int barTop = bounds.bottom - chartLayer.series.yAxis.toPixel( marketPdfScaled, height );
                    // With clickTolerance of 44 px and barTop at 300, y=330 is body (TRUE), y=290
                    // is top (FALSE), and y=270 leaves the flag unchanged, null after a reset.
                    if( y > barTop + clickTolerance / 2 ) {
                        AppLog.warn( "   click on bar body: barTop=" + barTop );
                        isBarTopSelected = true;
                    } else if( y > barTop - clickTolerance / 2 ) {
                        AppLog.warn( "   click on bar top: barTop=" + barTop );
                        // clicked on top along stroke +-
                        isBarTopSelected = false;
                    }
                    final int barTopVisual = bounds.bottom - chartLayer.series.yAxis.toPixel( yValue, height );
                    // Any touch below half the tolerance above the highest top counts as a tap on
                    // this bar; this decides between selecting a bar and leaving edit mode on
                    // release.
                    barClicked = y > ( barTopVisual - clickTolerance / 2 );
                    clickStrikeIndex = strikeIndex;
                    hoveredStrikeIndex = strikeIndex;
                    AppLog.warn( "    m_clickStrikeIndex=" + clickStrikeIndex );
                }
            }
        }

        public void onDrag2( float ex, float ey ) {
            AppLog.warn( "onDrag() x=" + ex + ", y=" + ey + "; scale=" + scale );
            // Moves after a missed touch-down, before any layout, or while the crosshair tool is
            // active do nothing.
            if( bounds == null || clickedBar == null || crosshairTool != null ) return;

            // Before any mode starts, the finger is clamped to the chart rectangle; once a mode is
            // active, the raw position is used so a drag can continue outside the chart.
            boolean clamping = !barTopDragging && !chartBodyDragging && !zoomPanning;

            float dx, dy;
            dx = clamping ? clamp( ex, bounds.left, bounds.right ) : ex;
            dy = clamping ? clamp( ey, bounds.top, bounds.bottom ) : ey; // limit horizontal and vertical bar drag to chart area
            dx = dx - clickX;
            dy = dy - clickY;
            // clampBarTop only limits dy once barTopDragging is already set, so the move that
            // starts a bar-top drag is stored unclamped.
            dy = clampBarTop( dy );

            dragDx = dx;
            dragDy = dy;

            AppLog.warn( " dx=" + dx + ", dy=" + dy + ";  distance=" + getDragDistance() + ",  need=" + dragThreshold );
            if( !barTopDragging ) {
                // In edit mode any vertical movement starts a bar-top drag, even with no tap on
                // the top; in normal mode it needs a tap on the top and more than the threshold
                // vertically.
                if( selectedStrikeIndex != -1 && dragDy != 0 ) {
                    barTopDragging = true;
                    AppLog.warn( "  BarTopDrag started - without tolerance" );
                } else if( isBarTopSelected == Boolean.FALSE && Math.abs( dragDy ) > dragThreshold ) {
                    barTopDragging = true;
                    AppLog.warn( "  BarTopDrag started with tolerance " + dragThreshold );
                }
            }

            if( !barTopDragging ) {
                // Unzoomed, a drag that started on a bar body in normal mode becomes a body drag;
                // zoomed, horizontal movement past the threshold becomes a pan, and a body drag
                // never starts.
                if( scale == 1 ) {
                    if( isBarTopSelected == Boolean.TRUE && selectedStrikeIndex == -1 && !chartBodyDragging && isDragBeyondThreshold() ) {
                        AppLog.warn( "  ChartDrag started" );
                        chartBodyDragging = true;
                        selectedStrikeIndex = -1;
                    }
                } else {
                    if( Math.abs( dragDx ) > dragThreshold ) {
                        zoomPanning = true;
                        AppLog.warn( " ZoomPan started. m_dx=" + dragDx + "; need " + dragThreshold );
                    }
                }
            }

            // scaleX carries the pan distance; getCurrentScaleOffset adds it to scaleOffset
            // because scaleStartX is zero outside a pinch.
            if( zoomPanning ) {
                scaleX = dragDx;
                AppLog.warn( " scaleX set to " + scaleX );
                barChart.resetCache();
            }
        }

        public void onRelease2( float ex, float ey ) {
            AppLog.warn( "onRelease() x=" + ex + ", y=" + ey + "; clickedBar=" + clickedBar + ", selectedStrikeIndex=" + selectedStrikeIndex + "; scale=" + scale );
            AppLog.warn( "onRelease() clickedBar=" + clickedBar );
            PdfModification userChanges = null;
            // A release with no clicked bar leaves edit mode, as the else branch at the end shows.
            if( clickedBar != null ) {
                if( zoomPanning ) {
                    // The clamped offset is committed and scaleX zeroed, so the pan stays in place
                    // after resetState.
                    scaleOffset = getCurrentScaleOffset();
                    scaleX = 0;
                    AppLog.warn( "  ZoomPan: apply dx=" + dragDx + " to scaleOffset, new value=" + scaleOffset );
                } else {
                    Double customValue;
                    // Edit mode: a vertical drag sends a new value for the selected bar, and a tap
                    // elsewhere either selects the tapped bar or leaves edit mode.
                    if( selectedStrikeIndex != -1 ) {
                        // we are in selected bar edit mode. just dragging bar or canceling edit mode
                        final ChartData.Bar selectedBar = chartLayer.series.getValues()[selectedStrikeIndex];
                        AppLog.warn( " we are in single bar edit mode. m_isBarTopDrag=" + barTopDragging + ", selectedBar=" + selectedBar );
                        if( barTopDragging ) {
                            // custom value for top bar drag
                            customValue = valueOfBar( selectedBar );
                            AppLog.warn( " single bar change. customValue=" + customValue + "; refStrikeWidth=" + chartModel.getMinValue() );

                            if( customValue != null ) {
                                double refStrikeWidth = chartModel.getMinValue();
                                // The sent value is the drag-adjusted value divided by
                                // chartModel.getMinValue().
                                Double customValueAdjusted = customValue / refStrikeWidth;
                                final Double strike = selectedBar.getStrike();
                                AppLog.warn( " bar change; selectedBarStrike=" + strike + "; customValue=" + customValue + "; customValueAdjusted=" + customValueAdjusted );
                                userChanges = new PdfModification( strike, customValueAdjusted, PdfModification.ModType.BAR );
                            }
                        } else {
                            // cancel bar edit clicking outside of bar
                            final int chartWidth = bounds.width();
                            // The distance is measured from the release x to the centre of the
                            // selected bar; a release within dragThreshold of it keeps the current
                            // selection.
                            final Double selectedBarMid = selectedBar.getStrike() + selectedBar.getDelta() / 2;
                            final int selectedBarStrikeX = chartLayer.series.xAxis.toPixel( selectedBarMid, chartWidth );
                            AppLog.warn( "  selectedBarStrike=" + selectedBarMid + ", selectedBarMid=" + selectedBarStrikeX );
                            final float delta = Math.abs( ex - ( bounds.left + selectedBarStrikeX ) );
                            final boolean otherBar = delta > dragThreshold;
                            AppLog.warn( "   xDelta=" + delta + "; need=" + dragThreshold + ", otherBarTap=" + otherBar + "; m_chartBarClick=" + barClicked );

                            if( otherBar ) {
                                // barClicked comes from the touch-down, so a tap above the bars
                                // ends edit mode while a tap on another bar moves the selection to
                                // it.
                                if( barClicked ) {
                                    // user clicked second time to select another bar
                                    selectedStrikeIndex = clickStrikeIndex;
                                    AppLog.warn( "    select other single bar: m_clickStrikeIndex=" + clickStrikeIndex );
                                } else {
                                    AppLog.warn( "    reset single bar edit mode" );
                                    selectedStrikeIndex = -1; // just leave edit mode
                                }
                            }
                        }
                    } else {
                        // we are in normal mode. Editing multiple bars.
                        AppLog.warn( " we are in normal mode. m_clickStrikeIndex=" + clickStrikeIndex + "; m_isBarTopDrag=" + barTopDragging + "; m_isChartBodyDrag=" + chartBodyDragging );
                        if( chartBodyDragging ) {
                            AppLog.warn( "  chart body Drag; m_dx=" + dragDx + "; m_dy=" + dragDy + "; isChartBodyDrag=" + chartBodyDragging );
                            final int chartWidth = bounds.width();
                            // Strike shift: both pixels go through interpolate, so with a 400 px
                            // chart, scale 1 and a strike range of 100, a 40 px horizontal drag
                            // gives a strikeDelta of 10.
                            final double startStrike = chartLayer.series.xAxis.interpolate( (int)clickX, chartWidth );
                            final double endStrike = chartLayer.series.xAxis.interpolate( (int)( clickX + dragDx ), chartWidth );
                            double strikeDelta = endStrike - startStrike;
                            AppLog.warn( "   startStrike=" + startStrike + "; endStrike=" + endStrike + ";  strikeDelta=" + strikeDelta );

                            double volIncrement = chartModel.getMaxValue();
                            // dragDy is positive downward; if getMaxValue returned 0.01, a 50 px
                            // downward drag would give 0.1.
                            double volatilityChange = dragDy / 5f * volIncrement;
                            AppLog.warn( "    volIncrement=" + volIncrement + ";  volatilityChange=" + volatilityChange );
                            // The body drag is sent as a COMBO modification whose first argument
                            // is the volatility change and second the strike shift.
                            userChanges = new PdfModification( volatilityChange, strikeDelta, PdfModification.ModType.COMBO );
                        } else if( barTopDragging ) {
                            // Normal mode bar-top drag: the same BAR modification as in edit mode,
                            // but for the bar under the touch-down.
                            customValue = getCustomValue();
                            AppLog.warn( "  single bar change. customValue=" + customValue + "; refStrikeWidth=" + chartModel.getMinValue() );
                            if( customValue != null ) {
                                final double refStrikeWidth = chartModel.getMinValue();
                                Double customValueAdjusted = customValue / refStrikeWidth;
                                Double strike = clickedBar.getStrike();
                                AppLog.warn( "   bar change; strike=" + strike + "; customValue=" + customValue + "; customValueAdjusted=" + customValueAdjusted );
                                userChanges = new PdfModification( strike, customValueAdjusted, PdfModification.ModType.BAR );
                            }
                        } else {
                            AppLog.warn( "  just tap on bar. m_chartBarClick=" + barClicked + "; m_clickStrikeIndex=" + clickStrikeIndex );
                            // A plain tap selects the tapped bar, or clears the selection if the
                            // tap was above it.
                            if( barClicked ) {
                                // user just clicks on bar to select it
                                AppLog.warn( "    select single clicked bar: m_clickStrikeIndex=" + clickStrikeIndex );
                                selectedStrikeIndex = clickStrikeIndex;
                            } else {
                                AppLog.warn( "    reset selected bar" );
                                selectedStrikeIndex = -1;
                            }
                        }
                    }
                }
                AppLog.warn( "  userChanges=" + userChanges );
                // Without a listener the change is dropped and the state is reset as after any
                // other gesture.
                if( userChanges != null && changeListener != null ) {
                    changeListener.onChange( userChanges );
                    // Setting this blocks further touches and shows the loading text until
                    // clearPendingUpdate runs.
                    awaitingUpdate = true;
                    postInvalidate();
                    // Returning before resetState keeps dragDx, dragDy and the drag flags, so the
                    // edited bar stays drawn in its dragged position while the update is pending.
                    return; // do not reset state
                }
            } else {
                // A release without a clicked bar, such as after a missed touch-down, ends edit
                // mode.
                selectedStrikeIndex = -1;
            }
            resetState();
        }

        public void cancelGesture() {
            // Called when a pinch is in progress; it clears the single-finger state but keeps the
            // selection.
            resetState();
        }

        public float clampBarTop( float dy ) {
            if( barTopDragging ) {
                // Uses the selected bar in edit mode, otherwise the bar under the touch-down.
                int actualIndex = selectedStrikeIndex;
                if( selectedStrikeIndex == -1 ) {
                    actualIndex = clickStrikeIndex;
                }
                if( actualIndex != -1 ) {
                    ChartData.Bar bar1 = chartLayer.series.getValues()[actualIndex];
                    Double marketPdfScaled = bar1.getCustomPdfScaled();
                    Double marketY = marketPdfScaled == null ? bar1.getMarketPdfScaled() : marketPdfScaled;
                    final int h = bounds.height();
                    final int barTopY = chartLayer.series.yAxis.toPixel( marketY, h );
                    // userY is the dragged top in pixels above the chart bottom; a negative dy
                    // (upward drag) raises it.
                    float userY = barTopY - dy;
                    // The top is kept between the chart bottom and top: with h=300 and
                    // barTopY=100, dy=-250 would give userY 350, so dy becomes -200 and the top
                    // stops at the chart top.
                    if( userY < 0 ) {
                        dy = barTopY;
                    } else if( userY > h ) {
                        dy = barTopY - h;
                    }
                }
            }
            return dy;
        }

        private int findStrikeIndex( double strike ) {
            // Searches all bars, not only the visible ones, so the returned index matches the
            // series array that the other index fields use.
            ChartData.Bar[] bars = chartModel.getBars();
            int len = bars.length;
            for( int i = 0; i < len; i++ ) {
                ChartData.Bar bar = bars[i];
                Double strike1 = bar.getStrike();
                // Returns the last bar whose strike is not above the target: with strikes 40, 45,
                // 50, a target of 47 gives 1 and 39 gives -1. Bars with a null strike are skipped.
                if( strike1 != null && strike1 > strike ) {
                    return i - 1;
                }
            }

            // Targets beyond every strike map to the last bar.
            return len - 1;
        }

        public Double getCustomValue() {
            return dragAdjustedValue( getBarValue( clickedBar ) );
        }

        public Double valueOfBar( ChartData.Bar bar ) {
            return dragAdjustedValue( getBarValue( bar ) );
        }

        public Double dragAdjustedValue( Double value ) {
            int h = bounds.height();
            // The value goes to a pixel height, the drag is subtracted (an upward drag raises it),
            // and the result is truncated to an int before converting back, so the value moves in
            // whole-pixel steps.
            int userY = (int)( chartLayer.series.yAxis.toPixel( value, h ) - dragDy );
            return chartLayer.series.yAxis.interpolate( userY, h );
        }

        public Double getBarValue( ChartData.Bar bar ) {
            // A null bar, or a bar with neither value, counts as 0.
            Double marketY = 0d;
            if( bar != null ) {
                Double customPdfScaled = bar.getCustomPdfScaled();
                marketY = customPdfScaled == null ? bar.getMarketPdfScaled() : customPdfScaled;
                if( marketY == null ) {
                    marketY = 0d;
                }
            }
            return marketY;
        }

        public void drawHeader( Canvas c, float vOffset ) {
            // Sets the header size on the renderer's paint; the delayed note below switches to its
            // own size.
            paint.setTextSize( mktFontSize );
            // The first header baseline sits 1.2 header font sizes below the chart top.
            float yPos = bounds.top + mktFontSize * 1.2f;
            float px = bounds.right;
            if( isInEditMode() ) {
                String s = "TSLA Last: 230.15";
                float w = paint.measureText( s );
                float x = px - w - vOffset;
                c.drawText( s, x, yPos, paint );
            } else {

                // Outside edit mode the header needs quote data; with no quote, nothing is drawn.
                QuoteData perf = PdfContractController.getInstance().getPerformance();
                if( perf != null ) {
                    String lastValue = AppLog.formatValue( perf.getLast() );
                    String changeValue = AppLog.formatValue( perf.getChange() );
                    String changePercents = AppLog.formatValue( perf.getChangePercent() );
                    // Parts are drawn right to left, each call returning the new left edge:
                    // "(percent)", then the change with its label, then the last price with its
                    // label.
                    if( AppLog.isNotEmptySequence( changePercents ) ) {
                        paint.setColor( negativeColor );
                        px = drawRightAligned( c, px - vOffset, yPos, ")" );

                        // A value text starting with "-" is drawn in dark red; any other value
                        // uses positiveColor.
                        paint.setColor( changePercents.startsWith( "-" ) ? COLOR_DARK_RED : positiveColor );
                        px = drawRightAligned( c, px, yPos, changePercents );

                        paint.setColor( negativeColor );
                        px = drawRightAligned( c, px, yPos, "(" );
                    }
                    if( AppLog.isNotEmptySequence( changeValue ) ) {
                        // vOffset adds a gap between the groups.
                        px = px - vOffset;
                        paint.setColor( changeValue.startsWith( "-" ) ? COLOR_DARK_RED : positiveColor );
                        px = drawRightAligned( c, px, yPos, changeValue );

                        paint.setColor( negativeColor );
                        px = drawRightAligned( c, px, yPos, AppResources.getString( R.string.CHANGE_PRICE ) + ": " );
                    }
                    // The market-data note below depends on the last-price branch, so it is only
                    // shown when a last price is present.
                    if( AppLog.isNotEmptySequence( lastValue ) ) {

                        px = px - vOffset;
                        paint.setColor( backgroundColor );
                        px = drawRightAligned( c, px, yPos, lastValue );

                        paint.setColor( negativeColor );
                        px = drawRightAligned( c, px, yPos, AppResources.getString( R.string.LAST ) + ": " );

                        String marketDataType = perf.getMarketDataType();
                        int delayed = -1;
                        // A delayed or frozen data type shows the DELAYED string, and a snapshot
                        // shows CLOSED; any other type shows no note.
                        if( MktDataAvailability.isDelayedOrFrozen( marketDataType ) ) {
                            delayed = R.string.DELAYED;
                        } else if( MktDataAvailability.isSnapshot( marketDataType ) ) {
                            delayed = R.string.CLOSED;
                        }
                        if( delayed != -1 ) {
                            paint.setColor( delayedColor );
                            paint.setTextSize( delayedFontSize );
                            // The note goes on a second line, 1.2 note font sizes lower,
                            // right-aligned to the chart edge rather than to the header text.
                            yPos += delayedFontSize * 1.2f;
                            float left = bounds.right - vOffset;
                            drawRightAligned( c, left, yPos, AppResources.getString( delayed ) );
                        }
                    }
                }
            }
        }

        public float drawRightAligned( Canvas c, float rightX, float yPos, String label ) {
            // With rightX 500 and a 40 px wide label, the text starts at 460, and 460 is returned
            // as the right edge for the next part.
            float fromRight = rightX - paint.measureText( label );
            c.drawText( label, fromRight, yPos, paint );
            return fromRight;
        }
    }

    /**
     * Dashes of 5 px separated by 10 px gaps, used for the body-drag preview curve.
     */
    private static final DashPathEffect DASH_EFFECT = new DashPathEffect( new float[]{ 5, 10 }, 0 );

    /**
     * Linear strike axis that applies the zoom factor and the current pan or pinch offset, so
     * toPixel and interpolate stay exact inverses apart from int truncation.
     */
    class StrikeAxis extends BarChartRenderer.ChartAxis<ChartData.Bar> {

        public StrikeAxis( double min, double max, double step, String pattern ) {
            super( min, max, step, pattern );
        }

        @Override
        public int toPixel( Double value, int size ) {
            double scaleOffset1 = getCurrentScaleOffset();
            // A null value maps to the current offset, which is the pixel of the axis minimum.
            if( value == null ) return (int)scaleOffset1;
            // For min 40, max 140, a 400 px chart, scale 1 and offset 0, strike 90 maps to 200; at
            // scale 2 with offset -100 it maps to 300.
            return (int)( size * scale / ( max - min ) * ( value - min ) + scaleOffset1 );
        }

        @Override
        public double interpolate( int pixel, int size ) {
            float dpi = size * scale;
            final double currentScaleOffset = getCurrentScaleOffset();
            // Inverse of toPixel: with the same numbers, pixel 200 at scale 1 and offset 0 gives
            // strike 90.
            return min + ( pixel - currentScaleOffset ) / dpi * ( max - min );
        }

        @Override
        public void drawAxisAt( Paint paint, Canvas canvas, ChartData.Bar[] values, Rect rect, int h ) {
            paint.setColor( PdfChartView.COLOR_WHITE );

            final int l = rect.left;
            final int r = rect.right;
            final int y = rect.bottom;
            final int axisWidth = rect.width();
            // Label baselines sit 1.1 text sizes below the axis line, inside the 1.3 text sizes
            // reserved by measureBottom.
            int h2 = y + (int)( paint.getTextSize() * 1.1 );
            int taken = l; // right edge of the last drawn label plus gap; used to skip labels
            int len = values.length;
            for( int i = 0; i < len; i++ ) {
                final ChartData.Bar bar = values[i];
                Double value = bar.getStrike();
                // The first bar's strike gets no tick or label.
                if( i > 0 ) {
                    final int x = l + toPixel( value, axisWidth );
                    // Ticks outside the chart's horizontal span at the current zoom are skipped.
                    if( x >= l && x <= r ) {
                        // skip tick if starts out of client area
                        canvas.drawLine( x, y, x, y + 4, paint ); // draw tick
                        String label = bar.getLabel();
                        final int halfWidth = (int)paint.measureText( label ) / 2; // half of label width
                        int xStart = x - halfWidth;
                        int xEnd = x +  halfWidth;
                        // A label is drawn only if it starts after the previous label plus the gap
                        // and ends inside the chart; with fontSize 20, a label spanning 100 to 140
                        // sets taken to 150, so a next label starting at 145 is skipped.
                        if( xStart >= taken && xEnd <= r ) { // do not write label if there are intersection with previous or exceeds max width
                            canvas.drawText( label, xStart, h2, paint );
                            taken = xEnd + ( fontSize / 2 );
                        }
                    }
                }
            }
        }

        @Override
        public int measureBottom( Rect rect, Paint paint ) {
            // Reserves 1.3 text sizes under the chart for tick labels.
            return (int)( paint.getTextSize() * 1.3 );
        }
    }

    class ScaleListener extends PinchZoomListener {
        public ScaleListener() {
            // Passes 1 and 5 to PinchZoomListener; getScale supplies scale in each callback, and
            // resetZoom calls its reset.
            super( 1f, 5.0f );
        }

        @Override
        public void onPinchStart() {
            // Capturing the same value in scale and scaleStart, and the focus in both scaleX and
            // scaleStartX, makes getCurrentScaleOffset start from the committed scaleOffset.
            scale = getScale();
            scaleStart = scale;
            // Focus positions are stored relative to the chart's left edge, the frame StrikeAxis
            // offsets work in.
            scaleX = getFocusX() - getChartLeft();
            scaleStartX = scaleX;
            AppLog.warn( " onScaleBegin() scale=" + scale + "; scaleStart=" + scaleStart + "; scaleStartX=" + scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset() );
            onDataChanged();
        }

        @Override
        public void onPinchChange() {
            scale = getScale();
            // While the pinch runs, the offset is recomputed from the moving focus so the strike
            // under the fingers stays under them.
            scaleX = getFocusX() - getChartLeft();
            AppLog.warn( " onScale() scale=" + scale + "; scaleStartX=" + scaleStartX + "; m_scaleX=" + scaleX + "; getCurrentScaleOffset=" + getCurrentScaleOffset() );
            onDataChanged();
        }

        @Override
        public void onPinchEnd() {
            scale = getScale();
            scaleX = getFocusX() - getChartLeft();
            AppLog.warn( " onScaleEnd() scale=" + scale + "; scaleStartX=" + scaleStartX + "; m_scaleX=" + scaleX + "; getCurrentScaleOffset=" + getCurrentScaleOffset() );
            // The clamped offset is committed and the pinch fields are reset so the idle formula
            // returns exactly scaleOffset.
            scaleOffset = getCurrentScaleOffset();
            scaleStart = scale;
            scaleX = scaleStartX = 0;
            AppLog.warn( "  apply scale=" + scale + "; scaleStartX=" + scaleStartX + "; getCurrentScaleOffset=" + getCurrentScaleOffset() );
            // Each pinch step re-filters visible bars and redraws through onDataChanged.
            onDataChanged();
        }
    }

    protected Rect getZoomIconRect( Paint paint, Rect rect ) {
        // The icon is inset from the chart's top-left corner by half the paint's text size and
        // uses the drawable's minimum size.
        final int textSize = (int)( paint.getTextSize() / 2 );
        final int left = rect.left + textSize;
        final int top = rect.top + textSize;
        return new Rect( left, top, left + zoomOutIcon.getMinimumWidth(), top + zoomOutIcon.getMinimumHeight() );
    }

    private void resetZoom() {
        // Everything returns to the unzoomed state: scale 1, no offset, no pan, and the crosshair
        // tool and pinch listener are reset too.
        scaleOffset = 0;
        scale = 1;
        scaleStart = 1;
        scaleX = scaleStartX = 0;
        zoomPanning = false;
        if( crosshairTool != null ) {
            crosshairTool.reset();
        }
        scaleListener.reset();
    }

    private float getCurrentScaleOffset() {
        // Idle it returns scaleOffset; during a pan it returns scaleOffset + dragDx; during a
        // pinch it keeps the focus fixed. Example: offset 0, focus 100 and zoom from 1 to 2 give
        // 100 - 100 * 2 = -100.
        float v = scaleX - ( scaleStartX - scaleOffset ) * ( scale / scaleStart );

        // A positive offset would leave empty space left of the axis minimum, so it is capped at
        // 0.
        if( v > 0 ) {
            v = 0;
        } else if( chartLayer != null && chartLayer.bounds != null ) {
            float chartWidth = chartLayer.bounds.width();
            // The far limit keeps the zoomed axis end at the chart's right edge: a 400 px chart at
            // scale 2 allows offsets down to -400.
            float minX = chartWidth - ( scale * chartWidth );
            if( v < minX ) {
                v = minX;
            }
        }

        return v;
    }

    /**
     * Opaque colors built with rgb; the dark, normal and bright variants separate plain,
     * highlighted and outline drawing in drawBarSegments.
     */
    public static final int COLOR_DARK_MAGENTA = rgb( 124, 39, 109 );
    public static final int COLOR_MAGENTA = rgb( 168, 83, 153 );
    public static final int COLOR_DARK_RED = rgb( 166, 0, 0 );
    public static final int COLOR_RED = rgb( 207, 44, 44 );
    public static final int COLOR_BRIGHT_RED = rgb( 248, 0, 0 );
    public static final int COLOR_DARK_BLUE = rgb( 0, 0, 209 );
    public static final int COLOR_BLUE = rgb( 67, 67, 222 );
    public static final int COLOR_BRIGHT_BLUE = rgb( 42, 72, 255 );
    public static final int COLOR_WHITE = rgb( 255, 255, 255 );
    public static final int COLOR_BLACK = rgb( 0, 0, 0 );

    /**
     * Vertical axis starting at 0 that picks a readable tick step from a fixed list and draws
     * right-aligned percent labels left of the chart.
     */
    static class PercentAxis extends BarChartRenderer.ChartAxis<ChartData.Bar> {
        /**
         * Extra fraction of the widest label reserved as spacing; drawAxis uses the same fraction
         * to place the labels.
         */
        private static float labelPad = 0.2f;
        /**
         * Candidate steps in increasing order; chooseStep takes the first one whose label count
         * fits.
         */
        protected final static double STEPS[] = new double[]{
                0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5
        };
        /**
         * Parallel to STEPS: steps below 0.01 get one decimal so adjacent labels stay distinct.
         */
        protected final static String FORMATS[] = new String[]{
                "0.0%", "0.0%", "0.0%", "0%", "0%", "0%", "0%", "0%", "0%",
        };

        /**
         * Top of the range used when measuring label widths; it stays at the value from loadChart
         * even when the axis maximum shrinks to the visible bars.
         */
        protected final double limit;

        public PercentAxis( double max, double limit, double step, String pattern ) {
            // The minimum is fixed at 0, so percentages start from the chart bottom.
            super( 0, max, step, pattern );
            this.limit = limit;
        }

        @Override
        public int measureOverlap( Rect rect, Paint paint, ChartData.Bar[] values ) {
            // Choosing the step first means the measured labels use the same pattern as the drawn
            // ones.
            chooseStep( rect, paint );
            int maxW = 0;
            double t = min;
            // Walks every label from 0 to limit, so the reserved width fits the widest label of
            // the full range.
            while( t <= limit ) {
                int labelWidth = (int)paint.measureText( formatValue( t ) );
                maxW = Math.max( maxW, labelWidth );
                t += step;
            }
            // With a widest label of 50 px, 60 px is reserved.
            return (int)( maxW * ( 1 + labelPad ) );
        }

        public void chooseStep( Rect rect, Paint paint ) {
            final int h = rect.height();
            final int textSize = (int)paint.getTextSize();
            // Maximum number of labels at 1.3 text sizes apart; for h=400 and text size 20 this is
            // 15.
            final int maxLabelsCount = (int)( h / ( textSize * 1.3 ) );
            final double maxDelta = max - min;

            // With a range of 0.23 and 15 labels allowed, 0.01 gives 23 (too many) and 0.02 gives
            // 12, so 0.02 with "0%" is chosen.
            for( int i = 0; i < STEPS.length; i++ ) {
                final double step = STEPS[i];
                final int labelCount = (int)Math.round( maxDelta / step );
                // If no step fits, step and pattern stay as they were.
                if( labelCount <= maxLabelsCount ) {
                    this.step = step;
                    setPattern( FORMATS[i] );
                    break;
                }
            }
        }

        @Override
        public void drawAxis( Paint paint, Canvas canvas, ChartData.Bar[] values, Rect rect ) {
            paint.setColor( COLOR_WHITE );
            final int l = rect.left;
            final int x0 = l + 0;
            final int y0 = rect.top;
            final int h = rect.bottom - y0;
            final int textHeight = (int)paint.getTextSize();
            int labelCount = (int)Math.round( ( max - min ) / step );
            double value = min;
            // The labels' right edge is placed l * 0.2 / 1.2 left of the axis; when l equals the
            // width reserved by measureOverlap, that gap is exactly the padding, for example 10 px
            // for l=60.
            float labelX = x0 - l/(1f + labelPad)*labelPad;
            for( int i = 0; i <= labelCount; i++ ) {
                if( i > 0 ) {
                    // skip the first label at the axis origin
                    final int y1 = h + y0 - toPixel( value, h );
                    // Labels whose top half would rise above the top of the canvas are skipped,
                    // along with their tick.
                    if( y1 - textHeight / 2 > 0 ) {
                        String valueLabel = formatValue( value );
                        int labelWidth = (int)paint.measureText( valueLabel );
                        canvas.drawLine( l - 4, y1, l, y1, paint ); // short tick
                        // Text is right-aligned at labelX and vertically centred on the tick by
                        // adding half the text height to the baseline.
                        canvas.drawText( valueLabel, labelX - labelWidth, y1 + textHeight / 2, paint );
                    }
                }
                value = value + step;
            }
        }
    }
}
