/*
 * Base class for portfolio screens whose table reports its scroll position to a portfolio model.
 * The nested scroll listener reports the position at once while the list is dragged. While the
 * list is settling after a fling, it waits and reports once the list goes idle. It also switches
 * the table section's viewport-change mode on when dragging starts and off at idle. Subclasses
 * supply that section through regularPortfolioAdapter and receive positions through
 * onViewportPositionChanged, while viewportSynch pushes the position straight to the section's
 * portfolio base.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import app.core.AppLog;

import atws.activity.base.ActivityMarker;
import atws.activity.base.Describable;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.TableHost;
import atws.shared.util.UiUtils;

public abstract class BaseRegularPortfolioActivity<T extends BaseSubscription<?>>
        extends BasePortfolioActivity<T>
        implements ActivityMarker, Describable, ContentHost, PageConfigHost, TableHost {
    /**
     * Cached row count, zero until the first getViewportRowsCount call computes it.
     */
    private int m_viewportRowsCount;

    public class ViewportScrollListener extends RecyclerView.OnScrollListener {
        private int scrollState;
        private boolean scrollPending;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The state is stored first so that onScrolled can tell whether a fling is still
            // settling.
            scrollState = newState;
            // A report held back during settling is delivered once, when the list reaches idle.
            if (scrollPending && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollPending = false;
                notifyViewportChanged(recyclerView);
            }
            // Dragging turns the adapter's viewport-change mode on and idle turns it off; settling
            // leaves the mode unchanged.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                regularPortfolioAdapter()
                        .applyViewportChange(true);
                AppLog.warn("onScroll SCROLL_STATE_DRAGGING");
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                regularPortfolioAdapter().applyViewportChange(false);
                AppLog.warn("onScroll SCROLL_STATE_IDLE");
            }
        }

        private boolean suppressed = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (suppressed) return;

            // scrolling in progress waiting for scrolling to finish
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                scrollPending = true;
                return;
            }
            // Any state other than settling reports at once, so a drag reports on every onScrolled
            // call and clears a pending report.
            scrollPending = false;
            notifyViewportChanged(recyclerView);
        }

        private void notifyViewportChanged(RecyclerView recyclerView) {
            // the row before the first visible one is reported as the viewport position
            int position = ((FixedColumnTableLayoutManager) recyclerView.getLayoutManager()).getFirstVisibleRow() - 1;

            onViewportPositionChanged(position);
        }
    }

    protected abstract PortfolioTableSection regularPortfolioAdapter();

    /**
     * The count comes from the longer screen side, so it does not change with orientation, and
     * once it reaches 12 or more the cached value is returned without recomputing.
     */
    public int getViewportRowsCount() {
        // recompute the row count while it is below 12 rows
        if (m_viewportRowsCount < 12) {
            int larger = UiUtils.getLongerScreenSide(this);
            m_viewportRowsCount = UiUtils.getPortfolioRowLimit(larger, true);
        }
        return m_viewportRowsCount;
    }

    /**
     * Unlike the scroll listener, this passes the first visible row itself, and lets the caller
     * choose the `now` flag.
     */
    public void viewportSynch(boolean now) {
        int position = ((FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager()).getFirstVisibleRow();
        regularPortfolioAdapter().getPortfolioBase().setViewportPosition(position, now);
    }

    @Override
    public Activity activity() {
        return this;
    }
}
