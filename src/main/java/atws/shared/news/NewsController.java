/*
 * Drives a news table whose model is a NewsLoadMoreLogic built from the host's load-more message
 * id and row limit, and passes header, prefix, contract, identifier and filter calls through to
 * that host. It also keeps screen state for the host: the saved list state, the selected row, the
 * news details and an optional pending action. A 1000 ms Scheduler task hands a BoldRowsChecker to
 * post2 while m_polling is set. Range events and data refreshes set that flag, and the checker
 * clears it once no row is highlighted.
 */
package atws.shared.news;

import android.os.Parcelable;

import app.table.Row;
import app.table.RowList;
import app.table.TableModel;

import atws.shared.activity.liveorders.LiveOrderBaseRow;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.TableHolder;

import app.prompt.ContractSpec;

import app.core.AppLog;
import app.core.Predicate;
import app.core.RowFilter;
import app.core.Scheduler;

import app.news.NewsDataRecord;
import app.news.NewsDetailsCollector;

public class NewsController extends LiveOrderBaseRow<NewsLoadMoreLogic> {

    private NewsStorageProvider m_host;
    private Parcelable m_savedState;
    private NewsRow m_selectedRow;
    private NewsDetailsCollector.NewsDetailsProxy m_newsDetails;
    /**
     * Runs at the end of every onDataRefreshed call until it is replaced or release() sets it to
     * null.
     */
    private Runnable m_pendingAction;
    /**
     * Turned on by fireRangeEvent and by onDataRefreshed when a listener is attached, and turned
     * off by BoldRowsChecker once it finds no highlighted row.
     */
    private boolean m_polling;

    private final Runnable m_checkTask = new Runnable() {
        @Override
        public void run() {
            // While polling is off the timer keeps ticking but posts nothing, so idle ticks cost
            // only this check.
            if (m_polling) {
                post2(new BoldRowsChecker(NewsController.this, rowRefreshRule));
            }
        }
    };
    /**
     * Runs from construction with no initial delay at a 1000 ms period; only release() cancels it,
     * and onAttach() starts it again.
     */
    private Scheduler m_checkTimer = Scheduler.schedule("News_Bold_Rows_Checker", 0, 1000, m_checkTask);

    // Rows stay highlighted for 10 seconds after they were created
    private static final RowRefreshRule rowRefreshRule = new RowRefreshRule() {
        @Override
        public boolean test(Object object) {
            NewsRow row = (NewsRow) object;
            // Math.abs makes the age test symmetric, so a row whose creation time lies ahead of
            // the clock also expires. A row created at 1000 is cleared at 11001 but not at 11000,
            // because the limit uses a strict greater-than.
            return row.isHighlighted3() && Math.abs(System.currentTimeMillis() - row.getCreationTime()) > 10000;
        }

        @Override
        public void refresh(Object object) {
            ((NewsRow) object).clearHighlight();
        }
    };

    /**
     * The controller is passed twice to the load-more logic, and the check timer is already
     * running from field initialisation before this body runs.
     */
    public NewsController(NewsStorageProvider host) {
        m_host = host;
        setModel(new NewsLoadMoreLogic(this, this, host.getLoadMoreMessageId(), host.getRowLimit()));
    }

    public Parcelable getSavedState() {
        return m_savedState;
    }

    public NewsRow getSelectedRow() {
        return m_selectedRow;
    }

    public NewsDetailsCollector.NewsDetailsProxy getNewsDetails() {
        return m_newsDetails;
    }

    public String getCodePrefix() {
        return m_host.getCodePrefix();
    }

    public ContractSpec getContractSpec() {
        return m_host.getContractSpec();
    }

    public String getIdentifier() {
        return m_host.getIdentifier();
    }

    private void startChecking() {
        m_polling = true;
    }

    private void stopChecking() {
        m_polling = false;
    }

    public void setPendingAction(Runnable pendingAction) {
        this.m_pendingAction = pendingAction;
    }

    public void setSavedState(Parcelable savedState) {
        m_savedState = savedState;
    }

    public void setSelectedRow(NewsRow selectedRow) {
        this.m_selectedRow = selectedRow;
        if (AppLog.isTraceEnabled() && selectedRow != null) {
            AppLog.warn("News Row selected ID=" + selectedRow.getSymbol());
        }
    }

    public void setNewsDetails(NewsDetailsCollector.NewsDetailsProxy newsDetails) {
        this.m_newsDetails = newsDetails;
    }

    @Override
    public void showMessage(String message) {
        // Messages are not shown here but are handed to the host as a filter string.
        m_host.applyFilter(message);
    }

    @Override
    public Row resolve(RowFilter filter, Row oldRow) {
        // oldRow is ignored, and a fresh NewsRow is always built. A filter that is not a
        // NewsDataRecord fails with a ClassCastException.
        return new NewsRow((NewsDataRecord) filter);
    }

    /**
     * The timer is cancelled and nulled so that a later onAttach() can schedule a new one.
     */
    public void release() {
        getModel().refresh();
        if (m_checkTimer != null) {
            m_checkTimer.cancel();
            m_checkTimer = null;
        }
        m_pendingAction = null;
    }

    @Override
    public void onAttach() {
        // The null check keeps a second timer from starting when attach happens without a
        // release() before it.
        if (m_checkTimer == null) {
            m_checkTimer = Scheduler.schedule("News_Bold_Rows_Checker", 0, 1000, m_checkTask);
        }
        super.onAttach();
    }

    public void resume() {
        getModel().loadMore();
    }

    public void pause() {
        getModel().pauseLoadMoreRow();
    }

    public NewsRow getLoadMoreRow() {
        return getModel().getLoadMoreRow();
    }

    protected void notifyRangeChanged(int from, int to) {
        // Calls the superclass directly and skips the override below, so the checker's own update
        // does not turn polling back on.
        super.fireRangeEvent(from, to);
    }

    @Override
    protected void fireRangeEvent(int from, int to) {
        // Any range change from the model may bring new highlighted rows, so polling resumes
        // first.
        startChecking();
        super.fireRangeEvent(from, to);
    }

    public void onDataRefreshed() {
        TableHolder holder = getListener();
        // The holder refresh and polling start happen only while a listener is attached, but the
        // pending action below runs either way.
        if (holder != null) {
            startChecking();
            holder.refresh();
        }
        if (m_pendingAction != null) {
            m_pendingAction.run();
        }
    }

    @Override
    public String getHeader() {
        return AppResources.getString(m_host.getEmptyMessageId());
    }

    @Override
    public int getRowLimit() {
        return m_host.getRowLimit();
    }

    /**
     * Pairs the Predicate test with the action applied to each row that passes it.
     */
    private interface RowRefreshRule extends Predicate {
        void refresh(Object object);
    }

    private static final class BoldRowsChecker implements Runnable {
        private final NewsController owner;
        private final RowRefreshRule filter;

        BoldRowsChecker(NewsController owner, RowRefreshRule filter) {
            this.owner = owner;
            this.filter = filter;
        }

        @Override
        public void run() {
            // Copies the rows into a new list, so the loop works on a snapshot of the table.
            RowList rows = new RowList();
            rows.addAll(owner.getRows());
            boolean hasHighlighted = false;
            boolean hasToRefresh = false;
            for (int i = 0; i < rows.size(); i++) {
                NewsRow row = (NewsRow) rows.get(i);
                if (filter.test(row)) {
                    filter.refresh(row);
                    hasToRefresh = true;
                }
                // This runs after the refresh step, so it reads each row's state after
                // clearHighlight has been applied.
                if (!hasHighlighted && row.isHighlighted3()) {
                    hasHighlighted = true;
                }
            }
            if (hasToRefresh) {
                // Goes through notifyRangeChanged so that this update does not restart polling.
                owner.notifyRangeChanged(TableModel.EVENT_UPDATE, rows.size());
            }
            if (!hasHighlighted) {
                // With nothing left highlighted, later timer ticks stop posting checkers until the
                // next range event or refresh.
                owner.stopChecking();
            }
        }
    }
}
