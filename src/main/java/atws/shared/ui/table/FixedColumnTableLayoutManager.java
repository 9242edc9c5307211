/*
 * Lays out RecyclerView rows top to bottom from firstVisibleRow, with sticky rows pinned above
 * them: row 0 when the adapter has a header row, plus the adapter's highlighted indices. fillRows
 * is the central pass, run by onLayoutChildren and after each vertical scroll step: it scraps
 * every child, re-obtains the sticky rows up to firstVisibleRow, stacks regular rows below the
 * sticky height until the viewport is full, closes gaps at the bottom and top, and only then
 * appends the sticky views as the last children. Horizontal scrolling moves rows by a shared
 * horizontalOffset that addView and layoutRow also apply to newly added rows, while screen-width
 * rows stay put. Overscroll past a threshold is reported to a ScrollListener. onAdapterChanged
 * must run first, since updateStickyRows reads the adapter.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ResourceIds.DimenIds;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.ToggleListener;
import atws.shared.util.UiUtils;
import com.connection.util.Counter;
import app.control.Control;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout for RecyclerView with following features:
 * <ul>
 * <li>vertical scrolling</li>
 * <li>horizontal scrolling for inner rows</li>
 * <li>sticky rows which stay on top while the rest of the table scrolls vertically</li>
 * <li>{@link FixedColumnScreenWidthRowLayout} rows keep the screen width and do not scroll horizontally</li>
 * </ul>
 */
public class FixedColumnTableLayoutManager extends RecyclerView.LayoutManager {

    /**
     * When set, each fillRows call starts this counter and logs its elapsed value divided by
     * 1,000,000 as milliseconds.
     */
    public static Counter profiler = null;

    /**
     * Computed once at class load from the service provider's context, so that provider must be
     * ready before this class is first used; it is a third of the shorter screen side.
     */
    private static final float scrollThreshold = (float) (UiUtils.getShorterScreenSide(Providers.getServiceProvider().getContext()) * 0.33);
    private static final int shadowWidth = AppResources.getDimensionPixels(DimenIds.fixed_column_shadow_width);
    /**
     * Horizontal offset, in scaled pixels, past which updateFixedState reports a row as scrolled;
     * with a scale factor of 2 this is 6.
     */
    private static final int hideThreshold = (int) (UiUtils.getScaleFactor() * 3.0F);

    /**
     * Max scroll step for vertical scroll.
     */
    private final int maxScrollStep;

    private BaseFixedColumnTableRowAdapter adapter;
    private OrientationHelper orientationHelper;
    /**
     * Position of the first row in the table.
     */
    private int firstVisibleRow = 0;
    /**
     * Last row laid out by the main loop of fillRows.
     */
    private int lastVisibleRow = 0;
    /**
     * Set by onRestoreInstanceState so the next fill pulls back a restored offset that leaves
     * empty space on the right.
     */
    private boolean m_pendingRestore;
    /**
     * Horizontal offset applied to each scrollable row when it is laid out.
     */
    private int horizontalOffset = 0;
    /**
     * Total decorated height of the sticky rows from the last fill; regular rows start below it.
     */
    private int stickyHeight = 0;
    /**
     * Width of the fixed column area; 0 means unknown, and the next row that reports a fixed width
     * fills it in.
     */
    private int fixedWidth;
    /**
     * Horizontal scroll that could not be applied because the content edge was reached, summed
     * until it passes scrollThreshold.
     */
    private int horizontalScrollRemainder = 0;

    private boolean m_stickyHeadersEnabled = true;
    /**
     * Enables horizontal scrolling of the rows.
     */
    private boolean horizontalScrollActive = false;
    /**
     * Until enabled, scrollVerticallyBy consumes nothing.
     */
    private boolean verticalScrollEnabled = false;

    private ScrollListener m_scrollListener;
    /**
     * Number of sticky header rows currently on screen.
     */
    private int stickyHeaderCount = 0;
    /**
     * Number of sticky rows at the very top of the table = rows 0, 1, 2... which are all sticky.
     */
    private int leadingStickyRows = 0;
    /**
     * Direction of vertical scrolling, null when not scrolling.
     */
    private Boolean scrollDownward = null;
    /**
     * True, if the next fill should not shift rows by the change of the sticky header height.
     */
    private boolean skipNextAdjust = false;
    /**
     * Sticky rows positions, used to get or exclude sticky rows from the range of visible rows.
     */
    private final List<Integer> stickyRowPositions = new ArrayList<>();
    private boolean positionRequested = false;
    /**
     * Width used for {@link FixedColumnScreenWidthRowLayout} rows.
     */
    private int viewportWidth;
    private boolean hasFixedRow;
    /**
     * Forces measuring of each laid out row, set by {@link #resetColumnLayout}.
     */
    private boolean forceRemeasure;

    public FixedColumnTableLayoutManager(Context ctx, int maxScrollStep) {
        this.maxScrollStep = maxScrollStep;
        viewportWidth = UiUtils.getScreenWidth(ctx);
        // Auto-measure is off, so RecyclerView sizes itself from its own specs rather than by
        // measuring the rows.
        setMeasurementCacheEnabled(true);
        setAutoMeasureEnabled(false);
    }

    public FixedColumnTableLayoutManager(Context ctx, int maxScrollStep, int marginHorizontal) {
        this(ctx, maxScrollStep);
        // Screen-width rows then span the screen minus the given margin.
        viewportWidth -= marginHorizontal;
    }

    /**
     * @return first visible row, do not confuse with sticky rows ({@link #getStickyPositionsUpTo}).
     */
    public int getFirstVisibleRow() {
        return firstVisibleRow;
    }

    /**
     * @return last laid out row.
     */
    public int getLastVisibleRow() {
        return lastVisibleRow;
    }

    public void setScrollListener(ScrollListener listener) {
        m_scrollListener = listener;
    }

    public void setHorizontalScrollActive(boolean status) {
        horizontalScrollActive = status;
    }

    public void setVerticalScrollEnabled(boolean status) {
        verticalScrollEnabled = status;
    }

    /**
     * Forgets the horizontal overscroll collected so far.
     */
    public void resetHorizontalRemainder() {
        horizontalScrollRemainder = 0;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A null direction tells fillRows this is a layout pass and not a scroll step, which
        // enables the sticky height adjustment and skipping of sticky positions.
        scrollDownward = null;
        fillRows(recycler, m_stickyHeadersEnabled);
        if (orientationHelper == null) {
            // Created after the first fill; the vertical scroll computations only use it when
            // children exist.
            orientationHelper = OrientationHelper.createOrientationHelper(this, OrientationHelper.VERTICAL);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putInt("first_visible_row", firstVisibleRow);
        bundle.putInt("horizontal_offset", horizontalOffset);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            firstVisibleRow = bundle.getInt("first_visible_row");
            horizontalOffset = bundle.getInt("horizontal_offset");
            // The restored offset may exceed the width of the current content; the flag makes the
            // next fill correct it.
            m_pendingRestore = true;
            requestLayout();
        }
    }

    @Override
    public int scrollHorizontallyBy(final int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (horizontalScrollActive) {
            int delta;
            int availableSpace;
            View widest = findWidestVisibleView();
            if (widest != null) {
                // Scrolling toward the start: the widest row's left edge is at most 0 when
                // scrolled, so the move stops at 0. Left -50 and dx -80 give delta -50; left -200
                // and dx -80 give the full -80.
                if (dx < 0) {
                    availableSpace = getDecoratedLeft(widest);
                    delta = availableSpace - Math.min(availableSpace - dx, 0);
                } else {
                    // Scrolling toward the end stops when the right edge meets the view width:
                    // right 1200, width 1000 and dx 300 give delta 200.
                    availableSpace = getDecoratedRight(widest);
                    delta = availableSpace - Math.max(availableSpace - dx, getWidth());
                }
            } else {
                delta = 0;
            }
            scrollContentBy(delta);
            // Rows may need to change their scrolled state once the offset crosses hideThreshold.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                updateFixedState(getChildAt(i));
            }
            // collect the part of the scroll which could not be applied
            horizontalScrollRemainder = delta != dx ? horizontalScrollRemainder + dx - delta : 0;
            // TRUE for overscroll past the end, FALSE past the start, null while under the
            // threshold.
            Boolean scrollDirection = horizontalScrollRemainder > scrollThreshold ? Boolean.TRUE : horizontalScrollRemainder < -scrollThreshold ? Boolean.FALSE : null;
            if (scrollDirection != null) {
                horizontalScrollRemainder = 0;
                View view = getChildAt(0);
                if (view != null) {
                    final OneWayScrollPaceableRecyclerView recyclerView = (OneWayScrollPaceableRecyclerView) view.getParent();
                    // During a fling the scroll is not stopped and the listener is not notified.
                    if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                        // While disabled, further horizontal scroll calls report the whole dx as
                        // consumed without moving the rows, until the posted task turns scrolling
                        // back on.
                        horizontalScrollActive = false;
                        // stop the scroll and notify the listener after the current scroll step
                        recyclerView.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.stopScroll();
                                notifyScrollListener(scrollDirection);
                                horizontalScrollActive = true;
                            }
                        });
                        // The content has already moved by delta; RecyclerView is now told that
                        // nothing was consumed.
                        delta = 0;
                    }
                }
            }
            return delta;
        }
        return dx;
    }

    /**
     * Positive offsets move content left. Rows without fixed columns are left in place; other
     * FixedColumnRowLayout rows also shift their own children. The offset is subtracted from
     * horizontalOffset in every case, so it is 0 or negative after scrolling toward the end.
     */
    private void scrollContentBy(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof FixedColumnScreenWidthRowLayout) {
                // screen width rows do not scroll horizontally
            } else {
                boolean moved = true;
                if (child instanceof FixedColumnRowLayout) {
                    FixedColumnRowLayout layout = (FixedColumnRowLayout) child;
                    moved = !layout.hasNoFixedColumns();
                    if (moved) {
                        layout.scrollChildrenBy(offset);
                    }
                }
                if (moved) {
                    child.offsetLeftAndRight(-offset);
                }
            }
        }
        horizontalOffset -= offset;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (!verticalScrollEnabled) {
            return 0;
        }
        if (dy > 0) {
            scrollDownward = true;
            // Sticky views are the last stickyHeaderCount children, so this is one past the last
            // regular row; reaching the item count means the end is on screen, and dy is limited
            // to how far the last row reaches below the bottom.
            int lastPos = firstVisibleRow + getChildCount() - stickyHeaderCount;
            if (lastPos >= getItemCount()) {
                View view = findLastVisibleView();
                if (view != null) {
                    int available = view.getBottom() - getHeight();
                    dy = available <= 0 ? 0 : Math.min(available, dy);
                } else {
                    dy = 0;
                }
            }
        } else {
            scrollDownward = false;
            // At the top of the table the upward move is limited to the gap between the first row
            // and the sticky area: first top 80 and sticky height 100 allow only 20 pixels up.
            if (firstVisibleRow <= leadingStickyRows) {
                View view = findFirstVisibleView();
                dy = view != null ? Math.max(view.getTop() - stickyHeight, dy) : 0;
            }
        }
        // Rows move by at most maxScrollStep per call, while dy is what is returned as consumed.
        int step = dy > maxScrollStep ? maxScrollStep : dy < -maxScrollStep ? -maxScrollStep : dy;
        if (step != 0) {
            offsetRowsVertically(-step, true);
            updateFirstVisibleRow();
            // Sticky rows are measured again only if the count of sticky rows above the new first
            // row has changed.
            fillRows(recycler, getStickyPositionsUpTo(firstVisibleRow).size() == stickyHeaderCount ? false : true);
        }
        return dy;
    }

    private void offsetRowsVertically(int dy, boolean skipSticky) {
        // Sticky views are added last in fillRows, so leaving out the tail of the child list keeps
        // them pinned.
        int count = getChildCount() - (skipSticky ? stickyHeaderCount : 0);
        for (int i = count - 1; i >= 0; i--) {
            getChildAt(i).offsetTopAndBottom(dy);
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : ScrollComputer.computeScrollOffset(state, orientationHelper, findFirstVisibleView(), findLastVisibleView(), this, true, false);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : ScrollComputer.computeScrollExtent(state, orientationHelper, findFirstVisibleView(), findLastVisibleView(), this, true);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : ScrollComputer.computeScrollRange(state, orientationHelper, findFirstVisibleView(), findLastVisibleView(), this, true);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        // horizontalOffset is 0 or negative after scrolling toward the end, so its negation is the
        // scrolled distance.
        return -horizontalOffset;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        // Only the part of the width outside the fixed column scrolls.
        return getWidth() - fixedWidth;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        final View widest = findWidestVisibleView();
        if (widest != null) {
            if (widest instanceof FixedColumnRowLayout) {
                return ((FixedColumnRowLayout) widest).getHorizontalScrollRange();
            } else {
                return widest.getWidth();
            }
        }
        return 0;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    public void setFirstVisibleRow(int position) {
        // Out-of-range positions are ignored; otherwise the next layout starts at this row.
        if (position < getItemCount() && position >= 0) {
            firstVisibleRow = position;
            positionRequested = true;
            requestLayout();
        }
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        if (newAdapter instanceof BaseFixedColumnTableRowAdapter) {
            adapter = (BaseFixedColumnTableRowAdapter) newAdapter;
            hasFixedRow = adapter.hasHeaderRow();
            if (!hasFixedRow) {
                // Without a header row the fixed width comes from the adapter's column layout;
                // with one, it is taken from the rows during the fill.
                fixedWidth = adapter.getColumnLayoutFor(adapter.getColumnLayout());
            }
            stickyHeaderCount = 0;
            if (hasFixedRow) {
                // Row 0 is the sticky header, so scrolling content starts at row 1.
                firstVisibleRow = 1; // header row is at position 0
            }
        }
        // Reads the new adapter's highlighted rows and requests a layout.
        updateStickyRows();
    }

    /**
     * Recomputes the first visible row from the topmost row below the sticky headers, skipping sticky rows
     * in the scroll direction.
     */
    private void updateFirstVisibleRow() {
        // The topmost row reaching below the sticky area, so rows hidden under the sticky headers
        // are ignored.
        View view = findFirstVisibleView();
        if (view != null) {
            int position = getPosition(view);
            // Uses the sticky list for the previous first row, before it is updated below.
            List<Integer> stickyPositions = getStickyPositionsUpTo(firstVisibleRow);
            while (stickyPositions.contains(position)) {
                // Sticky positions are skipped in the scroll direction; without a direction the
                // sticky position is kept.
                Boolean downward = scrollDownward;
                if (downward == null) {
                    break;
                }
                if (downward) {
                    position++;
                    continue;
                }
                position--;
            }
            // A row starting below the sticky area leaves a gap above it, so the row before it is
            // taken as first and the fill can lay it there.
            if (view.getTop() > stickyHeight) {
                position--;
            }
            // Never earlier than the first row after the leading sticky rows.
            firstVisibleRow = position >= leadingStickyRows ? position : leadingStickyRows;
        }
    }

    private View findFirstVisibleView() {
        int count = getChildCount();
        View firstView = null;
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            if (view.getBottom() > stickyHeight) {
                // Among rows ending below the sticky area the smallest top wins; on equal tops the
                // taller row wins.
                if (firstView == null || firstView.getTop() > view.getTop()) {
                    firstView = view;
                } else if (firstView.getTop() == view.getTop() && firstView.getBottom() < view.getBottom()) {
                    firstView = view;
                }
            }
        }
        return firstView;
    }

    private View findLastVisibleView() {
        int count = getChildCount();
        View lastView = null;
        int recyclerHeight = getHeight();
        for (int i = count - 1; i >= 0; i--) {
            final View view = getChildAt(i);
            // Among rows starting above the bottom edge, the one whose bottom is lowest wins.
            if (view.getTop() < recyclerHeight && (lastView == null || lastView.getBottom() < view.getBottom())) {
                lastView = view;
            }
        }
        return lastView;
    }

    /**
     * @return widest view suitable for measuring/computing so the horizontal scroll range can be handled properly.
     */
    private View findWidestVisibleView() {
        int count = getChildCount();
        if (hasFixedRow) {
            // With a header row the last child is used; after a fill this is the last sticky view
            // added.
            return getChildAt(count - 1);
        }
        int widestWidth = 0;
        View result = null;
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                int width = view.getWidth();
                if (width > widestWidth) {
                    widestWidth = width;
                    result = view;
                }
            }
        }
        return result;
    }

    private void fillRows(RecyclerView.Recycler recycler, boolean forceMeasuredSpecRecalculation) {
        Counter startCounter = profiler;
        if (startCounter != null) {
            startCounter.start();
        }
        // Positions on screen before the fill decide which rows must be measured again and where
        // the first row starts.
        final View firstVisible = findFirstVisibleView();
        final View lastVisible = findLastVisibleView();

        int top = 0;
        // With no rows on screen every position counts as new, so each row is measured.
        int firstVisiblePosition = firstVisible == null ? Integer.MAX_VALUE : getPosition(firstVisible);
        int lastVisiblePosition = lastVisible == null ? 0 : getPosition(lastVisible);
        // The first row keeps its pixel position across the fill.
        top = firstVisible != null ? getDecoratedTop(firstVisible) : top;
        // All children are detached; getViewForPosition below takes them back from the scrap.
        detachAndScrapAttachedViews(recycler);

        List<Integer> stickyPositionsUpTo = getStickyPositionsUpTo(firstVisibleRow);
        stickyHeaderCount = stickyPositionsUpTo.size();
        int totalHeight = 0;
        List<View> views = new ArrayList<>();
        boolean hasNoFixed = false;
        for (Integer stickyRow : stickyPositionsUpTo) {
            View stickyView;
            try {
                stickyView = recycler.getViewForPosition(stickyRow);
            } catch (IndexOutOfBoundsException ex) {
                // sticky row is no longer in the adapter, try again with a new layout pass
                AppLog.logAlert(ex.getMessage());
                requestLayout();
                return;
            }

            // Sticky rows are measured again only when asked; a row without its own fixed width is
            // given the known fixedWidth as extra width before measuring.
            if (forceMeasuredSpecRecalculation) {
                if (stickyView instanceof FixedColumnRowLayout && fixedWidth > 0) {
                    FixedColumnRowLayout fixedColumnRowLayout = (FixedColumnRowLayout) stickyView;
                    if (fixedColumnRowLayout.getFixedWidth() == 0) {
                        fixedColumnRowLayout.setExtraWidth(fixedWidth);
                    }
                }
                measureChildWithMargins(stickyView, 0, 0);
            }

            totalHeight += getDecoratedMeasuredHeight(stickyView);
            if (fixedWidth == 0 && stickyView instanceof FixedColumnRowLayout) {
                // The first sticky row supplies a missing fixed width, minus its shadow, and its
                // views are later also measured with unspecified specs.
                fixedWidth = ((FixedColumnRowLayout) stickyView).getFixedWidth() - shadowWidth; //remove shadow width
                hasNoFixed = true;
            }
            views.add(stickyView);
        }
        // On a layout pass without a header row, rows below shift by the change in sticky height:
        // going from 100 to 150 moves a row at 120 to 170. updateStickyRows sets skipNextAdjust to
        // suppress this once.
        if (scrollDownward == null && !hasFixedRow && totalHeight != stickyHeight && !skipNextAdjust) {
            // sticky header height changed: move the rows below by the difference
            top += totalHeight - stickyHeight;
        }
        skipNextAdjust = false;
        stickyHeight = totalHeight;
        if (firstVisible == null) {
            // With nothing on screen, rows start right under the sticky area.
            top = stickyHeight;
        }
        int height = getHeight();
        int itemCount = getItemCount();
        if (scrollDownward == null) {
            // On a layout pass the first row must not be a sticky row, which is already drawn at
            // the top.
            while (stickyPositionsUpTo.contains(firstVisibleRow)) {
                firstVisibleRow += 1;
            }
        }
        // Rows at and after the first row were removed; the log lines are written only while
        // Control reports authenticating.
        if (firstVisibleRow >= itemCount) {
            boolean isAuthenticating = Control.isAuthenticating();
            if (isAuthenticating) {
                AppLog.logAlert(" all visible rows removed at once: m_firstVisibleRow=" + firstVisibleRow + "; itemCount=" + itemCount);
            }
            // show at least the last row
            if (itemCount > stickyPositionsUpTo.size()) {
                firstVisibleRow = itemCount - 1;
                if (isAuthenticating) {
                    AppLog.logAlert("  make at least one last row visible on the screen: set m_firstVisibleRow to " + firstVisibleRow);
                }
            }
        }
        int lastLaidOutRow = lastVisibleRow;
        // Rows are stacked until the bottom edge is passed or rows run out.
        for (int position = firstVisibleRow; top < height && position < itemCount; position++) {
            // Only rows outside the earlier visible range are measured again: with rows 10 to 20
            // on screen before and 12 to 22 now, rows 21 and 22 are measured and 12 to 20 keep
            // their sizes.
            boolean measure = forceMeasuredSpecRecalculation || position - 1 >= lastVisiblePosition || position <= firstVisiblePosition;
            try {
                top = layoutRow(recycler, position, top, measure);
            } catch (IndexOutOfBoundsException ex) {
                AppLog.logAlert(ex.getMessage());
                // The adapter shrank during the pass; layout restarts from row 0.
                firstVisibleRow = 0;
                requestLayout();
                return;
            }
            lastLaidOutRow = position;
        }
        if (lastLaidOutRow != lastVisibleRow) {
            lastVisibleRow = lastLaidOutRow;
        }
        View lastView = findLastVisibleView();
        if (lastView != null) {
            int lastBottom = getDecoratedBottom(lastView);
            int lastPosition = getPosition(lastView);
            if (lastBottom < height && lastPosition >= itemCount - 1) {
                boolean isAuthenticating = Control.isAuthenticating();
                if (isAuthenticating) {
                    if (firstVisibleRow > 0) {
                        AppLog.logAlert(" bottom of last visible row is above recycler bottom = we have empty area/gap at the bottom");
                        AppLog.logAlert("  lastBottom=" + lastBottom + "; height=" + height + "; m_firstVisibleRow=" + firstVisibleRow + "; m_stickyHeadersOnScreen=" + stickyHeaderCount);
                    }
                }
                // Rows are pulled down only when there are rows above to take their place, so the
                // gap at the bottom closes.
                if (firstVisibleRow > stickyHeaderCount) {
                    // gap below the last row: move all rows down to the bottom edge
                    int dy = -lastBottom + height;
                    if (isAuthenticating) {
                        AppLog.logAlert("   move all rows down: dy=" + dy);
                    }
                    if (!shouldSkipFill()) {
                        // Sticky views are not attached yet, so every child here is a regular row.
                        offsetRowsVertically(dy, false);
                    }
                }
            }
        }
        positionRequested = false;
        // fill the gap between the sticky headers and the top row with previous rows
        View first = findFirstVisibleView();
        // Earlier rows are laid out upward one at a time: with the first row at 300, sticky height
        // 100 and a previous row 80 high, that row is placed at 220 to 300. The row just added is
        // the last child and becomes the new first.
        while (first != null && getDecoratedTop(first) > stickyHeight && firstVisibleRow > leadingStickyRows) {
            layoutRow(recycler, --firstVisibleRow, getDecoratedTop(first), true);
            first = getChildAt(getChildCount() - 1);
        }
        // no more rows above: move the rows up under the sticky headers
        if (first != null && getDecoratedTop(first) > stickyHeight && firstVisibleRow <= leadingStickyRows) {
            offsetRowsVertically(-getDecoratedTop(first) + stickyHeight, false);
        }
        top = 0;
        // Sticky views are added after all regular rows so they are drawn on top and sit at the
        // tail of the child list.
        for (View view : views) {
            addView(view);
            updateFixedState(view);
            if (hasNoFixed) {
                // UNSPECIFIED specs let the view report its natural size.
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            }
            // Sticky views are stacked from the top only when remeasured; otherwise
            // layoutDecorated is not called for them here.
            if (forceMeasuredSpecRecalculation) {
                boolean noFixedColumns = view instanceof FixedColumnScreenWidthRowLayout
                        || view instanceof FixedColumnRowLayout && ((FixedColumnRowLayout) view).hasNoFixedColumns();
                final int left = noFixedColumns ? 0 : horizontalOffset;
                int right = left + (noFixedColumns ? viewportWidth : getDecoratedMeasuredWidth(view));
                int bottom = top + getDecoratedMeasuredHeight(view);
                layoutDecorated(view, left, top, right, bottom);
                top = bottom;
            }
        }
        // A forced remeasure from resetColumnLayout lasts for one fill only.
        forceRemeasure = false;
        if (m_pendingRestore) {
            fixRightOverscroll();
        }
        // Views that were scrapped but not added back in this pass are recycled.
        List<RecyclerView.ViewHolder> scrapList = recycler.getScrapList();
        if (!scrapList.isEmpty()) {
            for (int i = scrapList.size() - 1; i >= 0; i--) {
                recycler.recycleView(scrapList.get(i).itemView);
            }
        }
        Counter endCounter = profiler;
        if (endCounter != null) {
            AppLog.logAlert("fill in " + endCounter.elapsed() / 1000000L + "ms");
        }
    }

    /**
     * After a restore, content narrower than the saved offset would leave empty space on the
     * right; the offset is moved back toward 0 by the gap, but no further than 0. Width 1000,
     * right edge 900 and offset -250 move it to -150.
     */
    private void fixRightOverscroll() {
        int count = getChildCount();
        if (count > 0) {
            int lastRight = -1;
            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                // For FixedColumnRowLayout the scrollable right edge is relative to the row, so
                // the row's left is added.
                int right = view instanceof FixedColumnRowLayout ? ((FixedColumnRowLayout) view).getScrollableRight() : view.getRight();
                if (right > 0 && view instanceof FixedColumnRowLayout) {
                    right += view.getLeft();
                }
                lastRight = Math.max(lastRight, right);
            }
            if (lastRight > 0) {
                int deltaRight = getWidth() - lastRight;
                if (deltaRight > 0 && horizontalOffset < 0) {
                    int offset = -Math.min(deltaRight, -horizontalOffset);
                    scrollContentBy(offset);
                }
            }
        }
        m_pendingRestore = false;
    }

    /**
     * Adds and lays out the row at the given position starting at {@code top}.
     *
     * @return bottom of the laid out row
     */
    private int layoutRow(RecyclerView.Recycler recycler, int position, int top, boolean measure) {
        final View view = recycler.getViewForPosition(position);
        addView(view);

        // forceRemeasure measures each row even if the caller would reuse its size.
        if (measure || forceRemeasure) {
            measureChildWithMargins(view, 0, 0);
        }
        updateFixedState(view);
        if (fixedWidth == 0) {
            int type = getItemViewType(view);
            // The fixed width is taken from the first row whose view type is neither 1 nor 2.
            if (type != 1 && type != 2) {
                if (view instanceof FixedColumnRowLayout) {
                    fixedWidth = ((FixedColumnRowLayout) view).getFixedWidth();
                }
            }
        }
        boolean noFixedColumns = view instanceof FixedColumnScreenWidthRowLayout
                || view instanceof FixedColumnRowLayout && ((FixedColumnRowLayout) view).hasNoFixedColumns();
        final int left = noFixedColumns ? 0 : horizontalOffset;
        // Rows with fixed columns start at the current offset and reach at least the viewport's
        // right edge: left -200, viewport width 1080 and a measured width of 900 give a right edge
        // of 1080.
        int right = left + (noFixedColumns ? viewportWidth : Math.max(getDecoratedMeasuredWidth(view), viewportWidth - left));
        int bottom = top + getDecoratedMeasuredHeight(view);
        // Used by the gap filling in fillRows: the first row with a top below the sticky area is
        // placed to end at that top instead of starting there.
        if (position == firstVisibleRow && top > stickyHeight) {
            top = top - getDecoratedMeasuredHeight(view);
            bottom = top + getDecoratedMeasuredHeight(view);
        }
        // Without measuring, the row keeps its previous bounds, but the bottom is still computed
        // from its measured height.
        if (measure) {
            layoutDecorated(view, left, top, right, bottom);
        }
        return bottom;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Rows taken from the recycler get the current offset, fixed width and RecyclerView width,
        // so they match rows already on screen.
        if (child instanceof FixedColumnRowLayout) {
            FixedColumnRowLayout fixedChild = (FixedColumnRowLayout) child;
            fixedChild.setScrollOffset(horizontalOffset);
            fixedChild.setExtraWidth(fixedWidth);
            fixedChild.setScreenWidth(getWidth());
        }
        if (child instanceof FixedColumnScreenWidthRowLayout) {
            child.getLayoutParams().width = viewportWidth;
        }
    }

    private void notifyScrollListener(boolean isForward) {
        ScrollListener listener = m_scrollListener;
        if (listener != null) {
            listener.onScrolled(isForward);
        }
    }

    /**
     * Tells the row whether the content is scrolled horizontally past the threshold.
     */
    private void updateFixedState(View child) {
        // Gets true once the content is scrolled past hideThreshold toward the end.
        if (child instanceof ToggleListener) {
            ((ToggleListener) child).onToggled(horizontalOffset < -hideThreshold);
        }
    }

    /**
     * Forces new measuring of the rows and recomputing of the fixed width.
     *
     * @param resetHorizontalOffset true to reset horizontal offset as well.
     */
    public void resetColumnLayout(boolean resetHorizontalOffset) {
        // Nothing is laid out here; the flags take effect on the next fill.
        forceRemeasure = true;
        fixedWidth = 0;
        if (resetHorizontalOffset) {
            horizontalOffset = 0;
        }
    }

    public void setStickyHeadersEnabled(boolean headersEnabled) {
        m_stickyHeadersEnabled = headersEnabled;
    }

    private PointF computeScrollVector(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        // Only the direction matters: targets above the first row scroll up, the rest down;
        // without children the scroller gets null.
        final int firstChildPos = firstVisibleRow;
        final int direction = targetPosition < firstChildPos ? -1 : 1;
        return new PointF(0, direction);
    }

    /**
     * Smooth scroll, the target position is shifted by the leading sticky rows.
     *
     * @see #computeScrollVector
     * @see LinearSmoothScroller
     */
    @Override
    public void smoothScrollToPosition(RecyclerView parent, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(parent.getContext()) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return computeScrollVector(targetPosition);
            }
        };
        // The position counts rows after the leading sticky rows: with one leading sticky row,
        // position 5 scrolls to adapter position 6.
        linearSmoothScroller.setTargetPosition(position + leadingStickyRows);
        startSmoothScroll(linearSmoothScroller);
    }

    /**
     * Moves the first visible row up by the number of removed rows above it.
     */
    public void onItemsRemoved(int start, int removed) {
        // Only removals starting above the first row move it. Removing 8 to 12 with the first row
        // at 10 counts only rows 8 and 9, giving 8; removing 2 to 4 gives 7.
        if (start < firstVisibleRow) {
            int visibleRemove = start + removed - 1; //last removed position
            visibleRemove = visibleRemove >= firstVisibleRow ? removed - (visibleRemove - firstVisibleRow + 1) : removed;
            firstVisibleRow = Math.max(firstVisibleRow - visibleRemove, 0);
        }
    }

    /**
     * Rebuilds the sticky list from the header row and the adapter's highlighted rows, then counts
     * the leading run 0, 1, 2 and so on: positions 0, 1 and 5 give two leading rows.
     */
    public void updateStickyRows() {
        stickyRowPositions.clear();
        if (hasFixedRow) {
            stickyRowPositions.add(0);
        }
        List<Integer> highlightedRows = adapter.getHighlightedIndices();
        if (highlightedRows != null) {
            stickyRowPositions.addAll(highlightedRows);
        }
        leadingStickyRows = 0;
        for (int i = 0; i < stickyRowPositions.size(); i++) {
            if (!stickyRowPositions.contains(i)) {
                break;
            }
            leadingStickyRows += 1;
        }
        // fewer sticky rows above the first visible row: move the first visible row up
        int newStickyHeaderCount = getStickyPositionsUpTo(firstVisibleRow).size();
        // When sticky rows above firstVisibleRow were removed, firstVisibleRow moves back by that
        // difference, but not above row 0, and the next fill skips the height adjustment.
        if (stickyHeaderCount > newStickyHeaderCount) {
            firstVisibleRow = Math.max(firstVisibleRow - (stickyHeaderCount - newStickyHeaderCount), 0);
            skipNextAdjust = true;
        }
        requestLayout();
    }

    /**
     * @return sticky row positions not greater than {@code upTo}.
     */
    private List<Integer> getStickyPositionsUpTo(int upTo) {
        // Keeps the order of stickyRowPositions; the bound is inclusive.
        List<Integer> result = new ArrayList<>();
        for (Integer position : stickyRowPositions) {
            if (position <= upTo) {
                result.add(position);
            }
        }
        return result;
    }

    /**
     * @return True if moving the rows down to the bottom edge should be skipped.
     */
    protected boolean shouldSkipFill() {
        // Subclasses may return true to keep rows in place when the last row ends above the bottom
        // edge.
        return false;
    }

    public interface ScrollListener {
        /**
         * Direction for horizontal scroll = right {@code true} or left {@code false}
         */
        void onScrolled(boolean isForward);
    }

    private static class ScrollComputer {

        /**
         * Estimates the scroll offset from the average height of the laid out rows: rows 10 to 19
         * spanning -20 to 980 with no padding give an average of 100 and an offset of 10 times 100
         * plus 20, so 1020.
         */
        static int computeScrollOffset(RecyclerView.State state, OrientationHelper helper, View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout) {
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && firstChild != null && lastChild != null) {
                int minPosition = Math.min(layoutManager.getPosition(firstChild), layoutManager.getPosition(lastChild));
                int maxPosition = Math.max(layoutManager.getPosition(firstChild), layoutManager.getPosition(lastChild));
                int itemsBeforePosition = reverseLayout ? Math.max(0, state.getItemCount() - maxPosition - 1) : Math.max(0, minPosition);
                if (!smoothScrollbarEnabled) {
                    return itemsBeforePosition;
                } else {
                    int laidOutArea = Math.abs(helper.getDecoratedEnd(lastChild) - helper.getDecoratedStart(firstChild));
                    int itemRange = Math.abs(layoutManager.getPosition(firstChild) - layoutManager.getPosition(lastChild)) + 1;
                    float avgSizePerView = (float) laidOutArea / (float) itemRange;
                    float offset = (float) itemsBeforePosition * avgSizePerView + (float) (helper.getStartAfterPadding() - helper.getDecoratedStart(firstChild));
                    return Math.round(offset);
                }
            } else {
                return 0;
            }
        }

        /**
         * With a smooth scrollbar, the pixel span of the rows on screen, capped at the available
         * space.
         */
        static int computeScrollExtent(RecyclerView.State state, OrientationHelper helper, View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && firstChild != null && lastChild != null) {
                if (!smoothScrollbarEnabled) {
                    int extend = Math.abs(layoutManager.getPosition(firstChild) - layoutManager.getPosition(lastChild)) + 1;
                    return extend;
                } else {
                    int extend = helper.getDecoratedEnd(lastChild) - helper.getDecoratedStart(firstChild);
                    return Math.min(helper.getTotalSpace(), extend);
                }
            } else {
                return 0;
            }
        }

        /**
         * With a smooth scrollbar, the average row height times the item count: 100 pixels and 50
         * items give 5000.
         */
        static int computeScrollRange(RecyclerView.State state, OrientationHelper helper, View firstChild, View lastChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled) {
            if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && firstChild != null && lastChild != null) {
                if (!smoothScrollbarEnabled) {
                    return state.getItemCount();
                } else {
                    int laidOutArea = helper.getDecoratedEnd(lastChild) - helper.getDecoratedStart(firstChild);
                    int itemRange = Math.abs(layoutManager.getPosition(firstChild) - layoutManager.getPosition(lastChild)) + 1;
                    float avgSizePerView = (float) laidOutArea / (float) itemRange;
                    return (int) (avgSizePerView * (float) state.getItemCount());
                }
            } else {
                return 0;
            }
        }
    }
}
