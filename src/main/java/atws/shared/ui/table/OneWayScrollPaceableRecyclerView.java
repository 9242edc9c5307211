/*
 * RecyclerView that locks each touch gesture to a single axis, damps flings, and switches the
 * adapter's update pace between idle and scrolling. On touch down both axes are turned off in the
 * FixedColumnTableLayoutManager. The first move past TOLERANCE then picks vertical or horizontal,
 * and that choice holds until the next touch down. Scroll-state changes set the idle pace, plus a
 * full refresh, when scrolling stops, and the scroll pace otherwise. A stats overlay, when
 * enabled, times draw, measure, layout and invalidate.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.StatsOverlay;
import atws.shared.util.UiUtils;

public class OneWayScrollPaceableRecyclerView extends RecyclerView {
    
    /**
     * SPEC means this gesture's axis is chosen; UNSPEC means it is not chosen yet.
     */
    private static final int SPEC = 0;
    private static final int UNSPEC = 1;
    /**
     * Fling velocities are cut to 82%, so 1000 px/s becomes 820.
     */
    private static final double FLING_SCALE = 0.82;
    
    private BaseFixedColumnTableRowAdapter<?> m_adapter;   
    private BaseFixedColumnTableRowAdapter.OnRowClickListener m_clickListener;
    private int m_scrollDir = UNSPEC;        // Tags SPEC or UNSPEC, used to track next scroll direction.
    private int m_scrollState;               // Either SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, or SCROLL_STATE_SETTLING = 2
    
    private FixedColumnTableLayoutManager m_manager;
    
    /* adapter update paces while idle and while scrolling */
    private long m_pace = BaseFixedColumnTableRowAdapter.paceDelay;
    /**
     * Pace used from touch down and while the list is dragging or settling.
     */
    private long m_scrollPace = BaseFixedColumnTableRowAdapter.maxPace;
    /**
     * Distance in pixels from the touch-down point before a gesture's axis is chosen.
     */
    private static final int TOLERANCE = AppResources.getDimensionPixels(R.dimen.watchlist_scroll_tolerance);
    private float m_initX;
    private float m_initY;

    private FixedColumnTableLayoutManager.ScrollListener m_listener;
    
    /**
     * Tracks the scroll state for eventManipulation, and when the list goes idle restores the idle
     * pace and rebinds all rows.
     */
    private final RecyclerView.OnScrollListener m_scrollListener = new RecyclerView.OnScrollListener() {
        
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
        
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            m_scrollState = newState;
            boolean idle = newState == RecyclerView.SCROLL_STATE_IDLE;
            long pace = idle ? m_pace : m_scrollPace;
            setPaceInAdapter(pace);
            
            if (idle && m_adapter != null) m_adapter.notifyDataSetChanged();
        }
    };

    public OneWayScrollPaceableRecyclerView(Context context) {
        super(context);
        
        // Registered in every constructor so pacing works however the view is inflated.
        super.addOnScrollListener(m_scrollListener);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        super.addOnScrollListener(m_scrollListener);
    }

    public OneWayScrollPaceableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        super.addOnScrollListener(m_scrollListener);
    }
    
    public FixedColumnTableLayoutManager.ScrollListener getHScrollListener() {
        return m_listener;
    }
    
    public void setHScrollListener(FixedColumnTableLayoutManager.ScrollListener l) {
        m_listener = l;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Touch interception and handling both pass through eventManipulation, which updates axis
        // and pace state but returns the same event.
        return super.onInterceptTouchEvent(eventManipulation(e));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(eventManipulation(e));
    }
    
    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling((int)(velocityX * FLING_SCALE), (int)(velocityY * FLING_SCALE));
    }
    
    /**
     * The pace is forwarded only when a pacing adapter is attached and the idle pace is positive.
     */
    private void setPaceInAdapter(long pace) {
        if (m_adapter != null && m_pace > 0) {
            m_adapter.setPace(pace);
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof FixedColumnTableLayoutManager) {
            m_manager = (FixedColumnTableLayoutManager) layout;
        }
    }

    private MotionEvent eventManipulation(MotionEvent e) {
        float distanceTolerance = TOLERANCE;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        // Only the first pointer's coordinates are used.
        e.getPointerCoords(0, pc);
        
        boolean setSpec = false;

        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture starts with both axes blocked and the horizontal remainder reset until
            // the direction is known.
            m_scrollDir = UNSPEC;
            
            if (m_manager != null) {
                m_manager.setHorizontalScrollActive(false);
                m_manager.setVerticalScrollEnabled(false);
                
                m_manager.resetHorizontalRemainder();
            }
            
            m_initX = pc.x;
            m_initY = pc.y;
            
            // Switches to the scroll pace at touch down, before any scroll-state change is
            // reported.
            setPaceInAdapter(m_scrollPace);

            // Touch down returns early, so the idle-pace check below does not undo the scroll
            // pace.
            return e;
        case MotionEvent.ACTION_MOVE:
            switch (m_scrollDir) {
            case UNSPEC:
                float changeX = Math.abs(m_initX - pc.x);
                float changeY = Math.abs(m_initY - pc.y);
                
                boolean xGreater = changeX > distanceTolerance;
                boolean yGreater = changeY > distanceTolerance;
                
                if (xGreater || yGreater) {
                    
                    // Ties go vertical: with a tolerance of 20, a move of 30 across and 30 down
                    // scrolls vertically, while 40 across and 10 down scrolls horizontally.
                    setSpec = changeY >= changeX;

                    if (m_manager != null) {
                        // will only scroll horizontally in one direction, either left or right.
                        m_manager.setHorizontalScrollActive(!setSpec);
                        // will only scroll vertically in one direction, either up or down.
                        m_manager.setVerticalScrollEnabled(setSpec);
                    }
                    
                    // Once set, later moves skip this check until the next touch down.
                    m_scrollDir = SPEC;
                }
                
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            break;
        // Other actions, such as extra pointers, return without touching the pace.
        default:
            return e;
        }
        
        // After a move, up or cancel that left the list idle, such as a tap, the idle pace comes
        // back.
        if (m_scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            setPaceInAdapter(m_pace);
        }
        
        return e;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setAdapter(Adapter a) {
        // need to cast here to set the pace
        super.setAdapter(a);

        // Any other adapter type, or a non-positive idle pace, clears m_adapter, which stops
        // pacing and click forwarding.
        if (a instanceof BaseFixedColumnTableRowAdapter<?> && m_pace > 0) {
            m_adapter = (BaseFixedColumnTableRowAdapter<?>) a;
            m_adapter.setPace(m_pace);
            if (m_clickListener != null) {
                m_adapter.setRowClickListener(m_clickListener);
            }
        } else {
            m_adapter = null;
        }
    }
    
    /**
     * The listener is kept so an adapter set later receives it as well.
     */
    public void setOnRowClickListener(BaseFixedColumnTableRowAdapter.OnRowClickListener listener) {
        m_clickListener = listener;
        if (m_adapter != null) {
            m_adapter.setRowClickListener(listener);
        }
    }
    
    public void scrollToRow(int pos) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        // Layout managers of other types ignore the request.
        if (layoutManager instanceof FixedColumnTableLayoutManager) {
            ((FixedColumnTableLayoutManager) layoutManager).setFirstVisibleRow(pos);
        }
    }
    
    @Override
    public void smoothScrollBy(int dx, int dy) {
        // Programmatic scrolls re-enable the axes that touch handling may have left disabled.
        if(m_manager != null) {
            m_manager.setVerticalScrollEnabled(true);
            m_manager.setHorizontalScrollActive(true);
        }
        super.smoothScrollBy(dx, dy);
    }
    
    @Override
    public void smoothScrollToPosition(int pos) {
        if(m_manager != null) {
            m_manager.setVerticalScrollEnabled(true);
        }
        super.smoothScrollToPosition(pos);
    }
    
    /* Testing */

    private final StatsOverlay m_stat = StatsOverlay.enabled ? new InfoStat(Color.CYAN) : null;
    private final boolean m_countStat = m_stat != null;
    
    /**
     * Adds the adapter's pending count to the overlay text.
     */
    private class InfoStat extends StatsOverlay {

        public InfoStat(int color) {
            super(color);
        }
        
        @Override
        public String describe() {
            return super.describe()
                    + " inf:" + BaseFixedColumnTableRowAdapter.pendingCount;
        }
    }
    
    @Override
    public void draw(Canvas c) {
        if (m_countStat) m_stat.drawCounter.begin();
        
        super.draw(c);
        
        if (m_countStat) m_stat.drawCounter.end();
    }
    
    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        if (m_countStat) m_stat.drawStats(c, this, false);    
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (m_countStat) m_stat.measureCounter.begin();
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (m_countStat) m_stat.measureCounter.end();
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        if (m_countStat) m_stat.layoutCounter.begin();
        // When the adapter reports a consumed click, the table jumps back to row 0 before layout.
        if (m_adapter != null && m_adapter.consumeClick()) {
            scrollToRow(0);
        }
        super.onLayout(changed, left, top, right, bottom);
        if (m_countStat) m_stat.layoutCounter.end();
    }
    
    @Override
    public void invalidate () {
        if (m_countStat) m_stat.invalidateCounter.begin();
        
        super.invalidate();
        
        if (m_countStat) m_stat.invalidateCounter.end();
    }
    
    public static OneWayScrollPaceableRecyclerView findChildParent(View childView) {
        return UiUtils.findAncestorView(childView, OneWayScrollPaceableRecyclerView.class);
    }

    public void onRowsRemoved(int positionStart, int itemCount) {
        // Forwards the removed range to the layout manager; a FixedColumnTableLayoutManager must
        // have been set through setLayoutManager.
        m_manager.onItemsRemoved(positionStart, itemCount);
    }
}
