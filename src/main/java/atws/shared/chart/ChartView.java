/*
 * Displays a chart bitmap taken from ChartPaintData, draws a crosshair balloon and a
 * study/chart-trader layer over it, and turns touches into crosshair tracking, label taps,
 * horizontal drag-panning and pinch-zoom. setChartPaintData installs each new snapshot, and the
 * inner ChartNavigator then either resets or updates its pan and zoom state and pushes the result
 * into a ChartMetrics that the paint data reads. onDraw paints, may ask the label listener for
 * earlier data when the chart reports it is scrolling and complete, and then folds pending shifts
 * from the metrics back into the drag offset. A touch-down schedules cross mode 300 ms later
 * unless a drag or pinch starts first; move, up and cancel share m_downPoint, m_X/m_Y, m_showCross
 * and m_balloonX with the painting code and the two animations. The zoom level is kept in the user
 * persistent store, and the drag offset is saved to a Bundle as a per-width rate.
 */
package atws.shared.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.PerfStatsLogger;
import atws.shared.util.UiUtils;
import chart.ChartDataSource;
import chart.ChartMetrics;
import chart.ChartType;
import chart.SeriesStyle;
import chart.TimeSeriesKey;
import com.connection.util.Counter;
import app.control.Control;
import app.core.AppLog;
import study.PanBackSupport;
import study.TimeSeriesManager;

public class ChartView extends AppCompatImageView {

    /**
     * Starts from the resource dimension and can be replaced through chartFontSize; the value is
     * passed to drawTo and to every paintChart call.
     */
    private float m_chartFontSize = AppResources.getDimension( R.dimen.chart_font_size );
    /**
     * Null until the first setChartPaintData and again after destroy; touch handling falls back to
     * the default view behaviour while it is null.
     */
    private ChartPaintData m_chartPaintData;
    /**
     * Created in a field initializer, which runs after the View super constructor, so getContext()
     * inside the ChartNavigator constructor already returns the context.
     */
    private ChartNavigator navigator = new ChartNavigator();

    /**
     * Holds the result of setSelected(false) when the paint data took the touch-down. While it is
     * true, pinch detection and performClick are skipped; it is cleared on up or cancel.
     */
    private boolean m_chartTraderHadFocus;

    /**
     * True only when the programmatic constructor is asked for it; paintBalloonIfNeeded and
     * paintChartTraderIfNeeded pass it to the style as the locked flag.
     */
    private final boolean m_fullScreen;

    /**
     * Latches after the first failed draw, so each later failure is swallowed without being logged
     * again.
     */
    private boolean m_errorOnDraw;

    /**
     * The crosshair row is drawn this far above the finger (row = m_Y - CROSS_Y_SHIFT). With a
     * scale factor of 2 it lifts the row by 100 px.
     */
    public static final float CROSS_Y_SHIFT = 50 * UiUtils.getScaleFactor();
    /**
     * Milliseconds a finger must stay down, without dragging or scaling, before cross mode starts.
     */
    private static final long CROSS_DELAY = 300;

    private ChartStyle m_lookAndFeel;
    private ChartStyle m_crossHairLookAndFeel;

    /**
     * Null when no single-finger gesture is active. Moves are handled only while it is set, and a
     * pinch start clears it so that no drag follows.
     */
    private PointF m_downPoint;
    private AppearAnimation m_appearAnimation;
    private Runnable m_appearRunnable;
    private Animation m_balloonAnimation;

    /**
     * Float.MAX_VALUE in m_X or m_Y means there is no touch position; the balloon is painted only
     * when both are real coordinates.
     */
    private float m_X = Float.MAX_VALUE;
    private float m_Y = Float.MAX_VALUE;

    /**
     * Runs from 0 to 1 under AppearAnimation and reaches the painter through style.setOffset.
     */
    private float m_balloonOpacity;
    /**
     * Balloon position handed to the painter as the style layer. -1, set on each touch-down, means
     * the next paint adopts the painter's value without animating.
     */
    private int m_balloonX;
    private boolean m_showCross;

    private Bitmap m_bitmap;
    /**
     * When false, bitmaps that this view drops are left unrecycled.
     */
    private boolean m_recycle = true;

    /**
     * Static, so it collects draw timings for every ChartView instance; it is used only while
     * PerfStatsLogger.enabled is set.
     */
    public static Counter s_drawStat = new Counter();

    private BalloonListener m_balloonListener;
    private ChartActionListener m_labelListener;

    /**
     * Set once a label tap has been sent to the listener and cleared by the next
     * setChartPaintData; while set, onDraw does not issue pan-back requests.
     */
    private boolean m_waitingForSnapshot;

    /**
     * Lower bound for a pinch zoom factor, applied after the bar-width limit.
     */
    private static final float MIN_BAR_ZOOM = 0.15f;

    /**
     * Bar-width bounds in scaled pixels; onScaleBegin turns them into minZoom and maxZoom relative
     * to the current bar width.
     */
    private static final float MAX_ZOOMED_BAR_WIDTH = 50 * UiUtils.getScaleFactor();
    private static final float MIN_ZOOMED_BAR_WIDTH = 3 * UiUtils.getScaleFactor();

    /**
     * Static switch shared by all views; when false, pinch, drag, zoom persistence and drag-rate
     * state saving are all skipped.
     */
    public static boolean s_zoomEnabled = true;

    /**
     * Set only when resetNavigation loaded the zoom from the persistent store; saveScale writes
     * the zoom back only while it is set.
     */
    private boolean m_saveZoom;

    /**
     * Bundle key for the drag rate written by saveState and read by restoreState.
     */
    private static final String DRAG_RATE = "DRAG_RATE";

    /**
     * readonly sends every touch to the default view handling and suppresses the balloon; the
     * other modes are passed to the painter as the renderer.
     */
    public enum ChartMode {
        readonly, priceSelect, chartTrader, converter
    }

    private ChartMode m_mode = ChartMode.readonly;

    /**
     * Inflation constructors always create a non-full-screen view.
     */
    public ChartView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        m_fullScreen = false;
        init( context );
    }

    public ChartView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        m_fullScreen = false;
        init( context );

    }

    /**
     * Only this constructor makes the view clickable and focusable itself; the inflation
     * constructors leave that to XML attributes.
     */
    public ChartView( Context context, boolean fullScreen ) {
        super( context );
        setClickable( true );
        setFocusable( true );
        m_fullScreen = fullScreen;
        init( context );
    }

    public void recycleBitmap( boolean recycle ) {
        m_recycle = recycle;
    }


    public void mode( ChartMode mode ) {
        m_mode = mode;
    }

    public void labelListener( ChartActionListener labelListener ) {
        m_labelListener = labelListener;
    }

    public void balloonListener( BalloonListener balloonListener ) {
        m_balloonListener = balloonListener;
    }

    public void chartFontSize( float chartFontSize ) {
        m_chartFontSize = chartFontSize;
    }

    /**
     * CENTER keeps the bitmap unscaled. The crosshair overlay uses the dark style, while the study
     * layer uses the normal one.
     */
    private void init( Context context ) {
        setScaleType( ImageView.ScaleType.CENTER );
        m_lookAndFeel = ChartStyle.forContext( context );
        m_crossHairLookAndFeel = ChartStyle.forContextDark( context );
    }

    /**
     * Picks how the navigator adapts to the new data: a first snapshot resets navigation, changed
     * settings also reset the drag, and the same settings run update() so that prepended or
     * appended ticks are accounted for. The new data then receives the navigator bounds. A
     * snapshot without a bitmap clears the image and tries to merge with the previous data; a
     * successful merge keeps the old bitmap from being recycled.
     */
    public void setChartPaintData( ChartPaintData chartPaintData ) {
        boolean isDebug = Control.isAuthenticating();
        if( isDebug ) {
            AppLog.logWithFlag( "setChartPaintData() waitingForSnapshot=" + m_waitingForSnapshot, true );
        }
        // Any arriving snapshot ends the wait started by a label tap, so pan-back may trigger
        // again.
        m_waitingForSnapshot = false;
        if( m_chartPaintData == null ) {
            navigator.resetNavigation( chartPaintData );
        } else {
            if( !m_chartPaintData.getPainter().getSettings().equals( chartPaintData.getPainter().getSettings() ) ) {
                navigator.resetDrag( chartPaintData );
            } else {
                navigator.update( chartPaintData );
            }
        }

        boolean merged = false;
        ChartPaintData old = m_chartPaintData;
        m_chartPaintData = chartPaintData;
        // Runs after the new data is installed, so the combined pan and zoom is set on the
        // snapshot that will be drawn.
        navigator.updateNavigator( m_chartPaintData );
        final Bitmap bitmap = chartPaintData.getBitmap();
        if( bitmap == null ) {
            setImageDrawable(null);
            if( old != null ) {
                merged = m_chartPaintData.merge( old );
            }
        } else {
            setImageBitmap( bitmap );
        }


        final Bitmap old2 = m_bitmap;
        m_bitmap = bitmap;
        // The new bitmap may differ in size from the previous one, so a relayout is requested
        // before the redraw.
        requestLayout();
        invalidate();
        if( isDebug ) {
            AppLog.logWithFlag( "New bitmap set " + bitmap, true );
        }
        // The old bitmap is recycled only when nothing was merged, recycling is enabled, and it is
        // a different object from the new bitmap, so the bitmap still on screen is never recycled.
        if( !merged && m_recycle && old2 != null && !old2.equals( bitmap ) ) {
            if( isDebug ) {
                AppLog.logWithFlag( "Old bitmap recycled " + old2, true );
            }
            old2.recycle();
        }
    }

    /**
     * The text is only logged. Returns true when the current painter already holds points. If a
     * pan-back load was pending, the pending flag is cleared so that a later onDraw can send
     * another request.
     */
    public boolean setErrorMessage( String text ) {
        boolean isDebug = Control.isAuthenticating();
        if( isDebug ) {
            AppLog.info( "ErrorMessage: " + text );
        }
        ChartPainter painter = m_chartPaintData == null ? null : m_chartPaintData.getPainter();
        int snapshotTicksCount = painter == null ? 0 : painter.getPointCount();
        boolean moreLoading = navigator.isMoreLoading();
        if( isDebug ) {
            AppLog.info( " snapshotTicksCount: " + snapshotTicksCount + "; moreLoading=" + moreLoading );
        }
        if( moreLoading ) {
            navigator.setPanBackPending( false );
            if( m_chartPaintData != null ) {
                m_chartPaintData.resetReady();
            }
        }
        invalidate();
        return snapshotTicksCount > 0;
    }

    /**
     * Every redraw request, including those from touch handling and the animations, first calls
     * onDetached on the current paint data.
     */
    @Override
    public void invalidate() {
        if( m_chartPaintData != null ) {
            m_chartPaintData.onDetached();
        }
        super.invalidate();
    }

    /**
     * Lets the paint data draw at the current size before super.onDraw, and returns early before
     * super.onDraw when the bitmap is recycled, because drawing a recycled bitmap throws.
     * Afterwards it draws the overlays, checks for pan-back, and applies the pending shift and
     * scroll from the metrics. Any Throwable is caught, so one failure cannot break later frames.
     */
    @Override
    protected void onDraw( Canvas canvas ) {
        try {
            if( PerfStatsLogger.enabled ) {
                s_drawStat.start();
            }

            final int width = getWidth();
            final int height = getHeight();

            final ChartPaintData chartPaintData = m_chartPaintData;
            if( chartPaintData != null && chartPaintData.hasBitmap() ) {
                chartPaintData.drawTo( this, width, height, m_lookAndFeel, m_chartFontSize );
            }

            if( m_bitmap != null && m_bitmap.isRecycled() ) {
                AppLog.info( "can not paint - recycled bitmap" );
                return;
            }

            super.onDraw( canvas );

            if( chartPaintData == null ) {
                AppLog.info( "m_chartPaintData==null" );
                return;
            }
            if( !chartPaintData.hasBitmap() ) {
                AppLog.info( "can not paint: " + chartPaintData.describe() );
                return;
            }
            paintBalloonIfNeeded( canvas, width, height, chartPaintData );
            paintChartTraderIfNeeded( canvas, width, height, chartPaintData );

            // Requests earlier data only when the paint data is scrolling and complete, no load is
            // pending, and a listener exists. Marking the load as pending right away keeps the
            // following frames from sending the same request again.
            if( PanBackSupport.enabled ) {
                if( chartPaintData.isScrolling() && chartPaintData.isCompleted() && !navigator.isMoreLoading() && m_labelListener != null ) {
                    if( Control.isAuthenticating() ) {
                        AppLog.logWithFlag( "pan back: " + navigator.describe(), true );
                    }
                    if( m_waitingForSnapshot ) {
                        AppLog.debug( "pan back ignored - waitingForSnapshot" );
                    } else {
                        m_labelListener.onPreviousClicked();
                        navigator.setPanBackPending( true );
                        postInvalidate();
                    }
                }
            }

            // Runs after painting, so it uses values that painting may have reported. Adjusting
            // totalDragDx here affects the bounds pushed by the next updateNavigator.
            navigator.checkZoomCorrect2();
            navigator.checkInitDragDx2();
            if( PerfStatsLogger.enabled ) {
                s_drawStat.stop();
            }
        } catch( Throwable e ) { // catch any unhandled errors
            if( !m_errorOnDraw && !isInEditMode() ) {
                AppLog.logError( "Failed to draw chart: " + e, e );
            }
            m_errorOnDraw = true;
        }
    }

    /**
     * Draws the crosshair and balloon only in an interactive mode while cross mode is on and a
     * touch position is known. The painter may move style.getLayer() to a new balloon position. If
     * that differs from m_balloonX, a 500 ms slide starts unless an animation is already running.
     * Example: m_balloonX 40 and layer 200 animate from 40 to 200.
     */
    private void paintBalloonIfNeeded( Canvas canvas, int width, int height, ChartPaintData chartPaintData ) {
        if( m_mode != ChartMode.readonly && m_showCross && m_X != Float.MAX_VALUE && m_Y != Float.MAX_VALUE ) {
            ChartPainter chartPainter = chartPaintData.getPainter();

            SeriesStyle style = new SeriesStyle( 0, 0, width, height, false, chartPainter.getChartType() );

            chartPaintData.applyTo( style );
            style.setRenderer( m_mode );
            style.setHighlighted( true );
            style.setLocked( m_fullScreen );

            style.setColumn( (int) m_X );
            style.setRow( (int) (m_Y - CROSS_Y_SHIFT) );

            style.setLayer( m_balloonX );
            style.setOffset( m_balloonOpacity );

            chartPainter.paintChart( canvas, style, m_chartFontSize, m_crossHairLookAndFeel, true );

            if( m_balloonListener != null ) {
                ChartRenderer.CursorLabel cursorLabel = chartPainter.getMainPainter().getCursorLabel();
                m_balloonListener.onBalloonData( cursorLabel );
            }

            final int cx = style.getLayer();
            // -1 marks the first paint after a touch-down, so the painter's position is adopted at
            // once without a slide.
            if( m_balloonX == -1 ) {
                m_balloonX = cx;
            } else if( m_balloonX != cx ) {
                boolean isAnimating = getAnimation() != null;
                if( !isAnimating ) {
                    m_balloonAnimation = new BalloonAnimation( m_balloonX, cx );
                    startAnimation( m_balloonAnimation );
                }
            }
        }
    }

    /**
     * Draws only when the painter has studies. The normal style is used, and isSuperseded() is
     * passed as the final flag.
     */
    private void paintChartTraderIfNeeded( Canvas canvas, int width, int height, ChartPaintData chartPaintData ) {
        ChartPainter chartPainter = chartPaintData.getPainter();
        if( chartPainter.hasStudies() ) {
            SeriesStyle style = new SeriesStyle( 0, 0, width, height, false, chartPainter.getChartType() );

            chartPaintData.applyTo( style );
            style.setRenderer( m_mode );
            style.setVisible( true );
            style.setLocked( m_fullScreen );

            chartPainter.paintChart( canvas, style, m_chartFontSize, m_lookAndFeel, chartPaintData.isSuperseded() );
        }
    }

    public static void resetStat() {
        s_drawStat.reset();
    }

    /**
     * Only GONE releases the bitmap; INVISIBLE keeps it for a quick return.
     */
    @Override
    public void setVisibility( int visibility ) {
        super.setVisibility( visibility );
        if( View.GONE == visibility && m_bitmap != null ) {
            if( Control.isAuthenticating() ) {
                AppLog.logWithFlag( "Chart view GONE recycle:" + m_recycle, true );
            }
            recycleBitmapIfNeeded();
            // Drops the image reference as well, so super.onDraw never touches a bitmap that may
            // have been recycled.
            setImageBitmap( null );
        }
    }

    /**
     * Releases the bitmap, stops animations, cancels a pending cross start and clears the paint
     * data. A later setChartPaintData therefore performs a full navigation reset.
     */
    void destroy() {
        if( m_bitmap != null ) {
            if( Control.isAuthenticating() ) {
                AppLog.logWithFlag( "Chart view destroy recycle:" + m_recycle, true );
            }
            recycleBitmapIfNeeded();
        }
        stopRunningAnimations();
        removeAppearRunnable();
        m_chartPaintData = null;
        setImageBitmap(null);
    }

    /**
     * Expects m_bitmap to be non-null; both callers check this first. The reference is cleared
     * whether or not the bitmap is recycled.
     */
    private void recycleBitmapIfNeeded() {
        if( m_recycle ) {
            m_bitmap.recycle();
        }
        m_bitmap = null;
    }

    /**
     * A detached view consumes the event without acting on it. In an interactive mode, pinch
     * detection runs first and owns the event while scaling. The rest is routed by action: down
     * may be taken by processDown, move drives drag and crosshair, pointer-up goes straight to the
     * paint data, and up or cancel ends the gesture. Every path that falls through redraws and
     * consumes the event.
     */
    @Override
    public boolean onTouchEvent( MotionEvent ev ) {
        boolean isDebug = Control.isAuthenticating();
        if( isDebug ) {
            AppLog.info( "onTouchEvent() event=" + ev );
        }
        if( getHandler() == null ) {
            return true; // not attached to a window
        }

        if( m_mode == ChartMode.readonly || m_chartPaintData == null ) {
            return super.onTouchEvent( ev );
        }

        if( s_zoomEnabled ) {
            if( !m_chartTraderHadFocus && navigator.handleScaleTouch( ev ) ) {
                return true;
            }
        }

        final int action = ev.getActionMasked();

        if( action == MotionEvent.ACTION_DOWN ) {
            if( m_mode == ChartMode.priceSelect ) {
                // keep the parent from intercepting the following touches
                getParent().requestDisallowInterceptTouchEvent( true );
            }
            // processDown returns null when it did not decide, so the event goes to the default
            // handling; a Boolean result is returned as is.
            Boolean processed = processDown( ev );
            if( processed != null ) {
                invalidate();
                if( ChartTraderModel.isDebug() ) {
                    AppLog.warn( " ChartView.onTouchEvent() ACTION_DOWN return processed=" + processed );
                }
                return processed;
            } else {
                boolean r = super.onTouchEvent( ev );
                if( ChartTraderModel.isDebug() ) {
                    AppLog.warn( " ChartView.onTouchEvent() ACTION_DOWN not processed, calling super..., super returns " + r );
                }
                return r;
            }
        } else if( action == MotionEvent.ACTION_MOVE ) {
            // Moves that arrive without a recorded down point, for example after a pinch began,
            // fall through and only redraw.
            if( m_downPoint != null ) {
                processMove( ev );
                invalidate();
                if( ChartTraderModel.isDebug() ) {
                    AppLog.warn( " ChartView.onTouchEvent() ACTION_MOVE have downPoint, processed, ret true" );
                }
                return true;
            }
        } else if( action == MotionEvent.ACTION_POINTER_UP ) {
            // Returned directly, without the invalidate at the end, so drag and cross state stay
            // untouched when one finger of several lifts.
            return m_chartPaintData.onTouch( ev, m_downPoint );
        } else {
            if( ChartTraderModel.isDebug() ) {
                AppLog.warn( " ChartView.onTouchEvent() event=" + ev );
            }
            // processUp runs first. When it does not handle the event, both up and cancel reset
            // the gesture, but only up may count as a click and commit the drag. Other actions,
            // such as a second finger going down, only redraw.
            final boolean actionUp = action == MotionEvent.ACTION_UP;
            if( actionUp && processUp( ev ) ) {
                if( ChartTraderModel.isDebug() ) {
                    AppLog.warn( " ChartView.onTouchEvent() ACTION_UP up processed, ret true" );
                }
                return true;
            } else if( action == MotionEvent.ACTION_CANCEL || actionUp ) {
                if( ChartTraderModel.isDebug() ) {
                    AppLog.warn( " ChartView.onTouchEvent() ACTION_CANCEL|ACTION_UP processUpOrCancel..." );
                }
                processUpOrCancel( actionUp);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Offers the up to the paint data first and then releases the parent scroll. Otherwise, a
     * label under the down point is reported to the listener and starts the snapshot wait. A true
     * result skips processUpOrCancel, so cross and drag state are not reset by this event.
     */
    private boolean processUp( MotionEvent ev ) {
        boolean result = m_chartPaintData.onTouch( ev, m_downPoint );
        if( result ) {
            stopScroll( false );
        } else {
            String curText = m_chartPaintData.getTouchText( ev, m_downPoint );
            if( curText != null && m_labelListener != null ) {
                result = true;
                m_labelListener.onLabelClicked( curText );
                m_waitingForSnapshot = true;
            }
            if( result ) {
                m_downPoint = null;
            }
        }
        return result;
    }

    /**
     * A tap shorter than CROSS_DELAY still has its cross-start runnable pending, so cancelling it
     * marks a quick tap, which becomes performClick on up unless the chart trader had focus. On
     * cancel, performClick is false and finishDrag discards the in-progress drag instead of
     * committing it.
     */
    private void processUpOrCancel( boolean performClick ) {
        stopScroll( false );
        m_showCross = false;
        stopRunningAnimations();
        boolean cancelled = removeAppearRunnable();
        if( cancelled && performClick && !m_chartTraderHadFocus ) {
            performClick();
        }
        m_chartTraderHadFocus = false;
        m_X = Float.MAX_VALUE;
        m_Y = Float.MAX_VALUE;
        hideBalloon();
        m_downPoint = null;
        if( s_zoomEnabled ) {
            navigator.resetDragState();
            navigator.finishDrag( performClick );
        }
    }

    /**
     * Records the down point and lets the paint data claim the touch first, which also blocks the
     * parent from scrolling. A label under the finger is handled on up. Otherwise the drag limits
     * are prepared, and the cross start is scheduled after CROSS_DELAY. Touches in the study strip
     * at the bottom go to default handling: with a view height of 600 and a study height of 150,
     * any y above 450 does.
     */
    private Boolean processDown( MotionEvent ev ) {
        final float x = ev.getX();
        final float y = ev.getY();
        m_downPoint = new PointF( x, y );
        if( m_chartPaintData.onTouch( ev, null ) ) {
            m_chartTraderHadFocus = m_chartPaintData.setSelected( false );
            stopScroll( true );
            return true;
        } else {
            m_chartTraderHadFocus = false;
        }

        String text = m_chartPaintData.getTouchText( ev, null );
        if( text != null ) {
            return true;
        }

        if( PanBackSupport.enabled && !m_showCross ) {
            navigator.prepareDrag();
        }

        // check study chart
        final int studyHeight = m_chartPaintData.getPainter().getStudyHeight();
        final int viewHeight = getHeight();
        // -1 from getStudyHeight means there is no study strip, so nothing is excluded.
        if( studyHeight != -1 && y > viewHeight - studyHeight ) {
            return super.onTouchEvent( ev );
        }

        stopScroll( false );
        m_balloonX = -1;
        // Runs only if neither up nor cancel removed it first. It skips cross mode when the touch
        // has already turned into a drag or pinch.
        m_appearRunnable = new Runnable() {

            @Override
            public void run() {
                m_appearRunnable = null;
                if( !navigator.isDraggingOrScaling() ) {
                    // Stops the enclosing scroll container so the finger can move the crosshair
                    // without scrolling the page.
                    stopScroll( true );
                    startCrossMode();
                }
            }
        };

        postDelayed( m_appearRunnable, CROSS_DELAY );
        m_X = x;
        m_Y = y;
        return null;
    }

    /**
     * The balloon starts fully transparent and fades in linearly over 1000 ms.
     */
    private void startCrossMode() {
        m_showCross = true;
        m_balloonOpacity = 0;
        m_appearAnimation = new AppearAnimation();
        startAnimation( m_appearAnimation );
        if( m_balloonListener != null ) {
            m_balloonListener.onBalloonVisibilityChanged(true);
        }
    }

    /**
     * The navigator sees the move only when the paint data ignores it, cross mode is off and zoom
     * is on. The position is updated in every case, so the crosshair follows the finger.
     */
    private void processMove( MotionEvent ev ) {
        if( !m_chartPaintData.onTouch( ev, m_downPoint ) && !m_showCross && s_zoomEnabled ) {
            navigator.handleMove( ev );
        }
        m_X = ev.getX();
        m_Y = ev.getY();
    }

    /**
     * Called when a drag or pinch starts, so the crosshair and balloon vanish and no delayed cross
     * start can follow.
     */
    private void stopBalloon() {
        m_showCross = false;
        stopScroll( true );
        stopRunningAnimations();
        m_balloonOpacity = 0;
        hideBalloon();
        removeAppearRunnable();
    }

    private void hideBalloon() {
        if( m_balloonListener != null ) {
            m_balloonListener.onBalloonVisibilityChanged(false);
        }
    }

    /**
     * Setting the duration to 0 makes a running animation finish at its next step before
     * clearAnimation detaches it; the fields are cleared so paintBalloonIfNeeded can start a new
     * slide.
     */
    private void stopRunningAnimations() {
        if( m_balloonAnimation != null ) {
            m_balloonAnimation.setDuration( 0 );
            m_balloonAnimation = null;
        }

        if( m_appearAnimation != null ) {
            m_appearAnimation.setDuration( 0 );
            m_appearAnimation = null;
        }
        clearAnimation();
    }

    /**
     * Returns true only when a delayed cross start was still pending; processUpOrCancel uses this
     * to recognise a quick tap.
     */
    private boolean removeAppearRunnable() {
        if( m_appearRunnable != null ) {
            getHandler().removeCallbacks( m_appearRunnable );
            m_appearRunnable = null;
            return true;
        } else {
            return false;
        }
    }

    private void stopScroll( boolean stop ) {
        stopScroll( 1, stop );
    }

    /**
     * Walks up the ancestors to the nearest XScroll and stops or allows its scrolling after the
     * given delay. Only that nearest XScroll is affected, and nothing happens when there is none.
     */
    public void stopScroll( long delayMillis, boolean stop ) {
        ViewParent parent = getParent();
        while( parent != null ) {
            if( parent instanceof XScroll ) {
                final XScroll scrollView = (XScroll) parent;
                if( stop ) {
                    scrollView.stopScroll( delayMillis );
                } else {
                    scrollView.allowScroll( delayMillis );
                }
                break;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Visibility turns true when cross mode starts and false on up, cancel and stopBalloon. Data
     * is delivered on each balloon paint in which the cursor label is read.
     */
    public interface BalloonListener {
        void onBalloonVisibilityChanged( boolean visible );

        void onBalloonData( ChartRenderer.CursorLabel label );
    }

    /**
     * Drives m_balloonOpacity linearly from 0 to 1 over one second and redraws each frame. It
     * reports no bounds or matrix changes, so the view itself is not transformed.
     */
    class AppearAnimation extends Animation implements Animation.AnimationListener {
        AppearAnimation() {
            setDuration( 1000 );
            setInterpolator( new LinearInterpolator() );
            setAnimationListener( this );
        }

        @Override
        protected void applyTransformation( float interpolatedTime, Transformation t ) {
            super.applyTransformation( interpolatedTime, t );
            m_balloonOpacity = interpolatedTime;
            invalidate();
        }

        @Override
        public void onAnimationStart( Animation animation ) {
        }

        @Override
        public void onAnimationEnd( Animation animation ) {
            m_appearAnimation = null;
        }

        @Override
        public void onAnimationRepeat( Animation animation ) {
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }
    }

    /**
     * Slides m_balloonX linearly over 500 ms and redraws only when the integer position changes.
     * Example: from 40 to 200, a quarter of the way through gives 40 + 40 = 80.
     */
    class BalloonAnimation extends Animation implements Animation.AnimationListener {
        private final int startX;
        private final int deltaX;

        BalloonAnimation( int startX, int endX ) {
            this.startX = startX;
            deltaX = endX - startX;
            setDuration( 500 );
            setInterpolator( new LinearInterpolator() );
            setAnimationListener( this );
        }

        @Override
        protected void applyTransformation( float interpolatedTime, Transformation t ) {
            super.applyTransformation( interpolatedTime, t );
            final int cx = startX + (int) (interpolatedTime * deltaX);
            if( cx != m_balloonX ) {
                m_balloonX = cx;
                invalidate();
            }
        }

        @Override
        public void onAnimationStart( Animation animation ) {
        }

        @Override
        public void onAnimationEnd( Animation animation ) {
            m_balloonAnimation = null;
        }

        @Override
        public void onAnimationRepeat( Animation animation ) {
        }

        @Override
        public boolean willChangeBounds() {
            return false;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }
    }

    /**
     * Stores the committed drag divided by the metrics count, so it can be restored at a different
     * width. Example: totalDragDx 300 and a count of 600 give 0.5; a count of 0 stores 0.
     */
    public void saveState( Bundle outState ) {
        if( s_zoomEnabled ) {
            int n = navigator.panController.getCount();
            float dragRate = n > 0 ? navigator.totalDragDx / n : 0;
            if( Control.isAuthenticating() ) {
                AppLog.info( "ChartView.saveState() plotWidth=" + n + ";" + " totalDragDx=" + navigator.totalDragDx + "; dragRate=" + dragRate );
            }
            outState.putFloat( DRAG_RATE, dragRate );
        }
    }

    /**
     * A missing key reads as 0. The rate is handed to the metrics padding, not to totalDragDx.
     */
    public void restoreState( Bundle state ) {
        if( s_zoomEnabled ) {
            float dragRate = state.getFloat( DRAG_RATE );
            if( Control.isAuthenticating() ) {
                AppLog.info( "ChartView.restoreState() initDragRate=" + dragRate );
            }
            navigator.panController.setPadding( dragRate );
        }
    }

    /**
     * Holds pan and zoom state. Offset = totalDragDx (committed) + dragDx (in progress); scale =
     * totalScaleFactor (committed) * pinchScaleFactor (current pinch). updateNavigator pushes both
     * into panController, which the paint data reads.
     */
    private class ChartNavigator {

        /**
         * dragDx is stored after division by totalScaleFactor. minDrag and maxDrag are the clamp
         * range captured at touch-down.
         */
        private float dragDx;
        private float minDrag;
        private float maxDrag;

        private float totalDragDx;
        /**
         * Committed zoom, reset to 1 or to the stored zoom in resetNavigation and multiplied in at
         * each pinch end.
         */
        private float totalScaleFactor = 1;
        private float pinchScaleFactor = 1;
        private float scaleFocusX;

        private boolean dragging;
        private boolean scaling;

        private ChartMetrics panController;
        private int touchSlop;

        /**
         * Anchor for pan-back detection: the snapshot's point count, the index of its first tick
         * in the data source, the last known data size, and that first tick's time.
         */
        private int initDataSize;
        private int lastDataSize;
        private int initDataOffset;
        private long firstTickTime;

        private ScaleGestureDetector scaleDetector;

        /**
         * touchSlop is the distance a finger must move before a drag starts.
         */
        ChartNavigator() {
            panController = new ChartMetrics();
            Context context = getContext();
            ViewConfiguration configuration = ViewConfiguration.get( context );
            touchSlop = configuration.getScaledTouchSlop();
            scaleDetector = new ScaleGestureDetector( context, new PinchListener() );
        }

        /**
         * Used when the chart settings change, so the committed and in-progress drag start over as
         * well as the zoom.
         */
        void resetDrag( ChartPaintData chartPaintData ) {
            totalDragDx = 0;
            dragDx = 0;
            resetNavigation( chartPaintData );
        }

        /**
         * Resets zoom and the pan-back anchor for a new chart. The stored zoom is loaded only for
         * a non-nested painter whose period is not LINE, with no label and zoom on; in every other
         * case m_saveZoom stays false. The anchor is the first data item whose time is at or after
         * the snapshot timestamp. The pan-back pending flag and spacing are cleared at the end.
         */
        void resetNavigation( ChartPaintData chartPaintData ) {
            pinchScaleFactor = 1;
            totalScaleFactor = 1;
            initDataOffset = 0;
            initDataSize = 0;
            lastDataSize = 0;
            firstTickTime = 0;
            m_saveZoom = false;

            ChartPainter painter = chartPaintData.getPainter();

            boolean isDebug = Control.isAuthenticating();

            if( painter != null ) {
                if( !painter.isNested() ) { // not inline
                    final TimeSeriesKey settings = painter.getSettings();
                    final ChartType chartType = settings.getPeriod();
                    final String barSize = settings.getBarCount();
                    final String timePeriod = settings.getLabel();
                    if( isDebug ) {
                        AppLog.info( "reset(): chartType=" + chartType + "; barSize=" + barSize + "; timePeriod=" + timePeriod );
                    }
                    if( chartType == ChartType.LINE ) {
                        if( isDebug ) {
                            AppLog.info( " zoom ignored - ChartType.LINE" );
                        }
                    } else if( timePeriod != null ) {
                        if( isDebug ) {
                            AppLog.info( " zoom ignored - timePeriod=" + timePeriod );
                        }
                    } else if( s_zoomEnabled ) {
                        PersistentStore store = UserPersistentStorage.getStore();
                        if( store != null ) {
                            float chartZoom = store.getChartZoom();
                            if( isDebug ) {
                                AppLog.info( " chartZoom=" + chartZoom );
                            }
                            totalScaleFactor = chartZoom;
                            m_saveZoom = true;
                        } else {
                            AppLog.logWithFlag( " saveZoom ignored - userPersistentStorage is null", true );
                        }
                    } else {
                        if( isDebug ) {
                            AppLog.info( " zoom ignored - zoomEnabled=false" );
                        }
                    }
                } else {
                    if( isDebug ) {
                        AppLog.info( " zoom ignored - inlineChart" );
                    }
                }
                initDataSize = painter.getPointCount();

                final long firstTickTimeInSnapshot = painter.getTimestamp();

                ChartDataSource dataSource = painter.getMainPainter().getChartData();
                lastDataSize = dataSource.getCount();
                if( isDebug ) {
                    AppLog.info( "NavigationHandler.reset() dataSize=" + lastDataSize + "; snapshotTicksCount=" + initDataSize + "; snapshotStartTime="
                            + firstTickTimeInSnapshot );
                }
                // Example: item times 100, 200, 300 with a snapshot time of 200 give offset 1 and
                // anchor 200; a snapshot time of 250 gives offset 2 and anchor 300.
                for( int i = 0; i < lastDataSize; i++ ) {
                    long t = dataSource.getItem( i ).getTime();
                    if( firstTickTimeInSnapshot <= t ) {
                        if( isDebug ) {
                            if( firstTickTimeInSnapshot == t ) {
                                AppLog.debug( " got initial start tick at index=" + i );
                            } else {
                                AppLog.debug( " got tick with time=" + t + " bigger than initial start tick=" + firstTickTimeInSnapshot + " at index=" + i );
                            }
                        }
                        firstTickTime = t;
                        initDataOffset = i;
                        break;
                    }
                }
                if( lastDataSize > 0 ) {
                    final long firstTickTimeInHistory = dataSource.getItem( 0 ).getTime();
                    if( isDebug ) {
                        AppLog.info( " firstTickTime=" + firstTickTimeInHistory );
                    }
                    // When no item reaches the snapshot time, the first item's time is used as the
                    // anchor and the offset stays 0.
                    if( firstTickTime == 0 ) {
                        firstTickTime = firstTickTimeInHistory;
                    }
                }
            } else {
                if( isDebug ) {
                    AppLog.info( " zoom ignored - painter==null" );
                }
            }
            panController.setVisible( false );
            panController.setSpacing( 0 );
        }

        /**
         * Finds the anchor tick again in the new data. Its index shift counts ticks prepended by
         * pan-back; for example, an offset moving from 1 to 51 means 50 prepended ticks.
         * lastDataSize grows by that count, so only growth beyond it is treated as new realtime
         * ticks, which move the committed drag by the spacing. Without an anchor time it does
         * nothing.
         */
        public void update( ChartPaintData chartPaintData ) {
            if( firstTickTime <= 0 ) {
                return;
            }
            ChartPainter painter = chartPaintData.getPainter();
            ChartDataSource dataSource = painter.getMainPainter().getChartData();
            final int dataSize = dataSource.getCount();
            final String errorText = chartPaintData.getErrorText();
            boolean isDebug = Control.isAuthenticating();
            if( isDebug ) {
                AppLog.info( "NavigationHandler.update() dataSize=" + dataSize + "; errorText=" + errorText + "; m_initDataSize=" + initDataSize
                        + "; initDataOffset=" + initDataOffset + "; lastDataSize=" + lastDataSize );
            }
            boolean found = false;
            for( int i = 0; i < dataSize; i++ ) {
                long t = dataSource.getItem( i ).getTime();
                if( firstTickTime <= t ) {
                    if( firstTickTime < t ) {
                        AppLog.debug( "ERROR: exact initial start tick not found for firstTickTime=" + firstTickTime + "; using next possible=" + t );
                    }
                    int panBackTicks = i - initDataOffset;
                    if( isDebug ) {
                        AppLog.info( " got initial start tick at index=" + i + "; m_firstTickTime=" + firstTickTime + "; tickTime=" + t
                                + "; panBackTicks=" + panBackTicks );
                    }
                    // New ticks in front end the pending pan-back. An unfinished PAN_BACK update
                    // with no new ticks clears the flag as well.
                    if( panBackTicks > 0 ) {
                        if( initDataOffset != i ) {
                            panController.setVisible( false );
                        }
                    } else {
                        // pan back request still in progress
                        if( painter.getRanges() == TimeSeriesManager.UpdateType.PAN_BACK ) {
                            if( !painter.isComplete() ) {
                                panController.setVisible( false );
                            }
                        }
                    }
                    initDataOffset = i;
                    lastDataSize += panBackTicks;
                    found = true;
                    break;
                }
            }
            if( !found ) {
                AppLog.debug( "ERROR: initial start tick not found for firstTickTime=" + firstTickTime );
            }

            if( isDebug ) {
                AppLog.info( " dataSize=" + dataSize + "; m_lastDataSize=" + lastDataSize );
            }
            if( dataSize > lastDataSize ) {
                float autoScrollDistance = panController.getSpacing();
                if( isDebug ) {
                    AppLog.info( "  more ticks detected: new realtime ticks comes?  autoScrollDistance=" + autoScrollDistance );
                }
                // Example: spacing 12 and total scale 2 give dx 6, so totalDragDx goes from 30 to
                // 24; the int cast truncates toward zero.
                if( autoScrollDistance > 0 ) {
                    float dx = autoScrollDistance / totalScaleFactor;
                    totalDragDx = (int) (totalDragDx - dx);
                }
            }
            lastDataSize = dataSize;
        }

        /**
         * Subtracts the shift reported by panController from the committed drag after each draw.
         */
        void checkZoomCorrect2() {
            float zoomPanFix = panController.takePendingShift();
            if( Control.isAuthenticating() ) {
                AppLog.info( "checkZoomCorrect() zoomPanFix=" + zoomPanFix );
            }
            totalDragDx -= zoomPanFix;
        }

        /**
         * Only a positive pending scroll is added to the committed drag.
         */
        void checkInitDragDx2() {
            float initDragDx = panController.takePendingScroll();
            if( initDragDx > 0 ) {
                if( Control.isAuthenticating() ) {
                    AppLog.info( "checkInitDragDx() initDragDx=" + initDragDx );
                }
                totalDragDx += initDragDx;
            }
        }

        /**
         * Example: totalDragDx 100 with dragDx 20 and zoom 1.5 times pinch 2 push offset 120 and
         * scale 3, together with the anchor size and offset.
         */
        void updateNavigator( ChartPaintData chartPaintData ) {
            panController.setBounds( totalDragDx + dragDx, totalScaleFactor * pinchScaleFactor, initDataSize, initDataOffset );
            chartPaintData.setChartInfo( panController );
        }

        /**
         * The detector is not fed during a drag, so a second finger cannot turn a drag into a
         * pinch. A true result, while scaling is in progress, makes onTouchEvent consume the
         * event.
         */
        public boolean handleScaleTouch( MotionEvent ev ) {
            if( dragging ) {
                if( Control.isAuthenticating() ) {
                    AppLog.info( "do not start scale while already dragging" );
                }
                return false;
            } else {
                scaleDetector.onTouchEvent( ev );
                return scaleDetector.isInProgress();
            }
        }

        void resetDragState() {
            dragging = false;
            scaling = false;
        }

        public boolean isDraggingOrScaling() {
            return dragging || scaling;
        }

        /**
         * Captures the drag clamp range from the metrics at touch-down, before any movement.
         */
        void prepareDrag() {
            minDrag = panController.getOffsetX();
            maxDrag = panController.getOffsetY();
            if( Control.isAuthenticating() ) {
                AppLog.info( "processDown() maybe drag started. totalScaleFactor=" + totalScaleFactor + "; minDrag=" + minDrag + "; maxDrag=" + maxDrag );
            }
        }

        /**
         * dx is measured from the down point, so each move replaces dragDx instead of adding to
         * it. A drag starts only with one pointer moving past touchSlop on either axis, and it
         * hides the balloon first. Only the horizontal distance is applied.
         */
        void handleMove( MotionEvent ev ) {
            if( m_downPoint != null && !scaling ) {
                final float curX = ev.getX();
                final float curY = ev.getY();
                final float dx = curX - m_downPoint.x;
                final float dy = curY - m_downPoint.y;
                boolean isDebug = Control.isAuthenticating();
                if( dragging ) {
                    if( isDebug ) {
                        AppLog.info( "continue drag: dx=" + dx );
                    }
                    if( dragDx != dx ) {
                        applyDrag( dx );
                    }
                } else {
                    int pointerCount = ev.getPointerCount();
                    if( isDebug ) {
                        AppLog.info( "  processMove() pointerCount=" + pointerCount + " start drag? dx=" + dx + "; TouchSlop=" + touchSlop );
                    }
                    if( pointerCount == 1 && (Math.abs( dx ) > touchSlop || Math.abs( dy ) > touchSlop) ) {
                        if( isDebug ) {
                            AppLog.info( "start drag: dx=" + dx );
                        }
                        stopBalloon();
                        dragging = true;
                        applyDrag( dx );
                    }
                }
            }
        }

        /**
         * Clamps the raw distance, then converts it to chart units. Example: limits [-50; 200]
         * turn 260 into 200, and at zoom 2 dragDx becomes 100.
         */
        private void applyDrag( float pendingDx ) {
            if( Control.isAuthenticating() ) {
                AppLog.info( "DragOffset limits: [" + minDrag + ";" + maxDrag + "]" );
            }

            float dx = pendingDx;
            dx = Math.max( minDrag, dx );
            dx = Math.min( maxDrag, dx );

            if( pendingDx != dx && Control.isAuthenticating() ) {
                AppLog.info( " DragOffset limited: dxIn=" + pendingDx + "; dx=" + dx );
            }

            dragDx = dx / totalScaleFactor;
            refresh();
        }

        /**
         * Commits the in-progress drag on up, or drops it on cancel, and then pushes the new
         * bounds.
         */
        void finishDrag( boolean saveDrag ) {
            float dx = saveDrag ? dragDx : 0;
            if( Control.isAuthenticating() ) {
                AppLog.info( "finish drag: dx=" + dx );
            }
            totalDragDx += dx;
            dragDx = 0;
            refresh();
        }

        /**
         * The null check covers a refresh arriving after destroy; the redraw is requested either
         * way.
         */
        private void refresh() {
            ChartPaintData chartPaintData = m_chartPaintData;
            if( chartPaintData != null ) {
                updateNavigator( chartPaintData );
            }
            invalidate();
        }

        /**
         * The visible flag of panController doubles as the "pan-back load pending" flag.
         */
        boolean isMoreLoading() {
            return panController.isVisible();
        }

        void setPanBackPending( boolean visible ) {
            panController.setVisible( visible );
        }

        String describe() {
            return "totalDragDx=" + totalDragDx + "; dragDx" + dragDx + "; dragging=" + dragging + "; scaling=" + scaling;
        }

        private class PinchListener implements ScaleGestureDetector.OnScaleGestureListener {

            private float startPinchScaleFactor;
            private float minZoom;
            private float maxZoom;

            /**
             * Derives the zoom range from the current bar width. At scale factor 1 the widths are
             * 3 and 50, so a bar of 10 px gives minZoom 0.3 and maxZoom 5. The metrics ratio, when
             * non-zero, can raise minZoom, and getScaleY, when positive, can raise maxZoom. Bars
             * already 3 px wide or narrower cannot shrink further, because minZoom then stays 1.
             */
            @Override
            public boolean onScaleBegin( ScaleGestureDetector detector ) {
                float startScreenBarSize = panController.getScaleX();
                minZoom = 1;
                if( startScreenBarSize > MIN_ZOOMED_BAR_WIDTH ) {
                    minZoom = MIN_ZOOMED_BAR_WIDTH / startScreenBarSize;
                }

                minZoom = Math.max( minZoom, MIN_BAR_ZOOM );

                float ratio = panController.getRatio();
                if( ratio != 0 ) {
                    minZoom = Math.max( minZoom, ratio );
                }

                maxZoom = startScreenBarSize < MAX_ZOOMED_BAR_WIDTH ? MAX_ZOOMED_BAR_WIDTH / startScreenBarSize : 1;
                float screenBarSizeLimit = panController.getScaleY();
                if( screenBarSizeLimit > 0 ) {
                    maxZoom = Math.max( maxZoom, screenBarSizeLimit / startScreenBarSize );
                }

                scaleFocusX = detector.getFocusX();
                // The detector's first factor is the baseline that later factors are divided by.
                startPinchScaleFactor = detector.getScaleFactor();
                pinchScaleFactor = limitZoom( 1 );

                if( Control.isAuthenticating() ) {
                    AppLog.info( "pinch-n-zoom started." + " startPinchScaleFactor=" + startPinchScaleFactor + "; pinchScaleFactor=" + pinchScaleFactor
                            + "; totalScaleFactor=" + totalScaleFactor + "; scaleFocusX=" + scaleFocusX + "; screenBarSize=" + startScreenBarSize + "; minZoom="
                            + minZoom + "; maxZoom=" + maxZoom );
                }
                scaling = true;
                // Clearing the down point stops a drag from following the pinch, and the balloon
                // is hidden.
                m_downPoint = null;
                refresh();
                stopBalloon();
                return true;
            }

            @Override
            public boolean onScale( ScaleGestureDetector detector ) {
                float scaleFactor = detector.getScaleFactor();
                float pinchScaleFactorAbs = scaleFactor / startPinchScaleFactor;
                pinchScaleFactor = limitZoom( pinchScaleFactorAbs );
                if( Control.isAuthenticating() ) {
                    float screenBarSize = panController.getScaleX();
                    AppLog.info( "pinch-n-zoom continue. scaleFactor=" + scaleFactor + "; pinchScaleFactor=" + pinchScaleFactorAbs + "; m_pinchScaleFactor="
                            + pinchScaleFactor + "; m_totalScaleFactor=" + totalScaleFactor + "; screenBarSize=" + screenBarSize );
                }
                dragDx = calcPinchCorrect2();
                refresh();
                return false;
            }

            @Override
            public void onScaleEnd( ScaleGestureDetector detector ) {
                float scaleFactor = detector.getScaleFactor();
                float pinchScaleFactorAbs = scaleFactor / startPinchScaleFactor;
                pinchScaleFactor = limitZoom( pinchScaleFactorAbs );
                float pinchCorrect = calcPinchCorrect2();
                totalScaleFactor *= pinchScaleFactor;
                totalDragDx += pinchCorrect;
                dragDx = 0;
                if( Control.isAuthenticating() ) {
                    AppLog.info( "pinch-n-zoom end. scaleFactor=" + scaleFactor + "; pinchScaleFactor=" + pinchScaleFactorAbs + "; m_pinchScaleFactor="
                            + pinchScaleFactor + "; m_totalScaleFactor=" + totalScaleFactor );
                }
                pinchScaleFactor = 1;
                refresh();
                saveScale( totalScaleFactor );
                scaling = false;
            }

            /**
             * Correction that keeps the pinch focus roughly in place. Example: count 600, focus
             * 200, pinch 2 and total 1 give (2 - 1) * 400 / 2 = 200.
             */
            private float calcPinchCorrect2() {
                final int n = panController.getCount();
                float point = n - scaleFocusX;
                float pinchCorrect = (pinchScaleFactor - 1) * point;
                float totalScaleFactor2 = totalScaleFactor * pinchScaleFactor;
                float pinchCorrectScaled = pinchCorrect / totalScaleFactor2;
                if( Control.isAuthenticating() ) {
                    AppLog.info( " calcPinchCorrect() plotWidth=" + n + "; scaleFocusX=" + scaleFocusX + " => pinchOffset=" + point + "; pinchScaleFactor="
                            + pinchScaleFactor + " => pinchCorrect=" + pinchCorrect + "; cumScaleFactor=" + totalScaleFactor2 + " => pinchCorrectScaled="
                            + pinchCorrectScaled );
                }
                return pinchCorrectScaled;
            }

            /**
             * Clamps a requested factor into [minZoom; maxZoom] as computed at pinch start.
             */
            private float limitZoom( float v ) {
                float r = Math.max( minZoom, v );
                r = Math.min( maxZoom, r );
                if( Control.isAuthenticating() ) {
                    if( v != r ) {
                        AppLog.info( " zoom limited. in=" + v + "; out=" + r + "; [min=" + minZoom + ";max=" + maxZoom + "]" );
                    }
                }
                return r;
            }
        }
    }

    /**
     * Writes only when the zoom came from the store during resetNavigation, and never for a nested
     * painter.
     */
    private void saveScale( float scale ) {
        if( m_saveZoom && s_zoomEnabled ) {
            ChartPainter painter = m_chartPaintData.getPainter();

            if( painter != null && !painter.isNested() ) {
                PersistentStore store = UserPersistentStorage.getStore();
                if( store != null ) {
                    store.setChartZoom( scale );
                    if( Control.isAuthenticating() ) {
                        AppLog.info( "saved chartZoom=" + scale );
                    }
                } else {
                    AppLog.logWithFlag( "save chartZoom ignored: userPersistentStorage is null", true );
                }
            }
        }
    }
}
