/*
 * Drives a one-time tooltip that introduces expandable cash rows in the portfolio table. The
 * static factory uses a shared, lazily loaded expanded flag and the startup mode to decide whether
 * an instance is needed at all. During scrolling, recheckCashRowsVisibility picks a cash row
 * inside the visible range, marks it ready and asks the table holder to expand it. The static
 * showCashRowTooltip later attaches a tooltip to a ready row and marks it loading, and the next
 * recheck moves that tooltip into the instance so stop, onDetach or dismissTooltip can cancel it.
 * Pausing blocks rechecks and flags cash rows active, which keeps the tooltip from being shown.
 */
package atws.shared.activity.partitions;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import app.core.AppLog;
import app.core.PrefixedLogger;

import app.table.Row;
import app.table.RowList;
import app.ui.base.BaseItem;

import atws.shared.localization.AppResources;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHolder;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.UiUtils;

public class CashRowIntro {
    private static final PrefixedLogger LOG = new PrefixedLogger("BM: ");
    private final PausableTableModel portfolio;
    /**
     * Cash row chosen for the intro; once set, rechecks only revisit this row instead of picking a
     * new one, until stop clears it.
     */
    private BaseItem requestedIntroRow;
    /**
     * Tooltip taken over from the requested row; it is cancelled and forgotten by dismissTooltip.
     */
    private Tooltip tooltip;
    /**
     * Whether the last recheck found an eligible cash row in the visible range.
     */
    private boolean cashRowsInView;
    private boolean paused;
    /**
     * Process-wide tri-state flag: null means not yet read from settings, so create loads it once;
     * true suppresses any further intro.
     */
    private static Boolean expandedByUser = null;

    /**
     * Forgets the cached flag, so the next create reads it from settings again.
     */
    public static void resetState() {
        expandedByUser = null;
    }

    /**
     * Returns null when no intro is needed, so callers must handle null. For a new user the row is
     * also recorded as expanded, so all later checks skip. It also returns null when the user
     * already expanded the row.
     */
    public static CashRowIntro create(PortfolioHolder holder) {
        if (expandedByUser == null) {
            expandedByUser = ApplicationSettings.instance.isPortfolioCashRowExpanded();
        }

        if (BaseTwsPlatform.getStartupMode() == BaseTwsPlatform.StartupMode.NEW_USER) {
            markCashRowExpanded();
            AppLog.info("UpgradeState.NEW_USER - do no show CashRowIntro");
            return null;
        }

        if (expandedByUser) {
            AppLog.info("!UpgradeState.NEW_USER; portfolioCashRowExpandedByUser");
            return null;
        }

        return new CashRowIntro(holder.getPortfolio());
    }

    private CashRowIntro(PausableTableModel portfolio) {
        this.portfolio = portfolio;
    }

    /**
     * Persists the expanded state only the first time; after that the cached true makes later
     * calls write nothing.
     */
    public static void markCashRowExpanded() {
        if (isCashRowNotExpanded()) {
            ApplicationSettings.instance.setPortfolioCashRowExpanded(true);
            expandedByUser = true;
        }
    }

    private static boolean isCashRowNotExpanded() {
        return expandedByUser == null || !expandedByUser;
    }

    /**
     * Fully resets the instance. The requested row loses readiness, so showCashRowTooltip will
     * skip it. Its tooltip model is taken here and cancelled, and the pause is lifted.
     */
    public void stop() {
        if (requestedIntroRow != null) {
            requestedIntroRow.setReady(false);
            Tooltip rowTooltip = requestedIntroRow.getTooltipModel();
            if (rowTooltip != null && tooltip != rowTooltip) {
                tooltip = rowTooltip;
            }
            requestedIntroRow.setModel((Tooltip) null);
            requestedIntroRow = null;
        }
        dismissTooltip();
        cashRowsInView = false;
        paused = false;
    }

    /**
     * Takes the inclusive indexes of the first and last visible rows; the scan ignores any index
     * at or beyond the row count.
     */
    public void recheckCashRowsVisibility(int firstVisible, int lastVisible) {
        if (expandedByUser != null && expandedByUser) {
            LOG.logInfo(" user already expanded cash row");
            return;
        }

        if (TooltipType.CASH_ROW.isSeen()) {
            LOG.logInfo(" intro already displayed to user");
            return;
        }

        if (paused) {
            LOG.logInfo(" pausedCashRowIntro");
            return;
        }

        LOG.logInfo("PartitionedPortfolioLogic.recheckCashRowsVisibility() requestedIntroCashRow=" + requestedIntroRow);

        // A loading row already has a tooltip scheduled by showTooltipInGroup. The tooltip is
        // moved into this instance so it can be cancelled, and nothing else happens on this pass.
        if (requestedIntroRow != null && requestedIntroRow.isLoading()) {
            Tooltip rowTooltip = requestedIntroRow.getTooltipModel();
            if (rowTooltip != null) {
                tooltip = rowTooltip;
                requestedIntroRow.setModel((Tooltip) null);
            }
            return;
        }

        RowList rows = portfolio.getRows();
        int size = rows.size();

        int requestedIntroCashRowIndex = -1;
        boolean haveVisibleCashRows = false;
        BaseItem firstVisibleCashRow = null;
        int firstVisibleCashRowIndex = -1;
        // Scans only the visible window. Example: with firstVisible=3, lastVisible=9 and cash rows
        // at 3 and 6, firstVisibleCashRowIndex becomes 6, because row 3 sits at the top of the
        // view.
        for (int i = firstVisible; i <= lastVisible && i < size; i++) {
            BaseItem item = (BaseItem) rows.getRow(i);
            if (requestedIntroRow == item) {
                requestedIntroCashRowIndex = i;
            }
            boolean isCashRow = item.isCashRow();
            if (isCashRow && (i == firstVisible || (i == firstVisible + 1 && item.isChildRow()))) {
                isCashRow = false; // cash row is at the top of the view so no need to show intro for it
            } else if (isCashRow && !item.isExpanded() && BaseItem.isDisabled(item)) {
                isCashRow = false;
            }

            if (isCashRow) {
                if (firstVisibleCashRow == null) {
                    firstVisibleCashRowIndex = i;
                    haveVisibleCashRows = true;
                    firstVisibleCashRow = item;
                } else {
                    haveVisibleCashRows = true;
                }
            }
        }

        LOG.logInfo("recheckCashRowsVisibility: firstVisibleCashRowIndex=" + firstVisibleCashRowIndex
                + "; requestedIntroCashRowIndex=" + requestedIntroCashRowIndex + "; haveVisibleCashRows="
                + haveVisibleCashRows + "; firstVisibleCashRow=" + firstVisibleCashRow);
        // Once a row has been requested, no other row is considered. It is re-requested only while
        // it lies strictly between the first and last visible positions, so the intro never
        // targets an edge row.
        if (requestedIntroRow != null) {
            LOG.logInfo("requestedIntroCashRow=" + requestedIntroRow + " " + requestedIntroRow.getExpandKey());
            if (requestedIntroCashRowIndex != -1) {
                if (requestedIntroCashRowIndex != firstVisible && requestedIntroCashRowIndex != lastVisible) {
                    requestIntroInRow(requestedIntroRow, requestedIntroCashRowIndex);
                } else {
                    LOG.logInfo("expand ignored: requestedIntroCashRowIndex is first or last visible");
                }
            }
            return;
        }

        // The first candidate can sit on the last visible position only when it is the sole
        // candidate, so clearing it leaves no cash rows in view.
        if (firstVisibleCashRowIndex != -1 && firstVisibleCashRowIndex == lastVisible) { // ignore rows on last visible position
            haveVisibleCashRows = false;
            firstVisibleCashRow = null;
            firstVisibleCashRowIndex = -1;
        }

        boolean cashRowsInViewNew = cashRowsInView ? haveVisibleCashRows : haveVisibleCashRows;
        // cashRowsInViewNew is true only when a candidate was found, so firstVisibleCashRow is
        // non-null here.
        if (requestedIntroRow == null && cashRowsInViewNew && !firstVisibleCashRow.isExpanded()) {
            requestIntroInRow(firstVisibleCashRow, firstVisibleCashRowIndex);
        }

        if (cashRowsInView != cashRowsInViewNew) {
            LOG.logInfo("cashRowsInView changed: " + cashRowsInView + " -> " + cashRowsInViewNew);
            if (cashRowsInViewNew) {
                cashRowsInView = true;
            } else {
                cashRowsInView = false;
                LOG.logInfo("cash rows exit the view");
            }
        }
    }

    /**
     * Marks the row ready, which showCashRowTooltip requires, and asks the table holder to expand
     * it if it is collapsed; the expand result is only logged.
     */
    private void requestIntroInRow(BaseItem row, int index) {
        boolean isRowExpanded = row.isExpanded();
        LOG.logInfo("requestIntroInRow index=" + index + "; expandedRowKey=" + row.getExpandKey()
                + "; row.expanded=" + isRowExpanded);
        requestedIntroRow = row;
        requestedIntroRow.setReady(true);

        if (!isRowExpanded) {
            TableHolder holder = portfolio.getListener();
            if (holder != null) {
                LOG.logInfo(" expandRow index=" + index);
                boolean result = holder.canExpandRow(index);
                LOG.logInfo("  expandResult=" + result + "; row.expanded=" + row.isExpanded());
            }
        }
    }

    /**
     * Unlike stop, this keeps the requested row. While the intro is still pending, clearing the
     * row's loading flag lets the next recheck re-request it instead of returning early.
     */
    public void onDetach() {
        boolean cashRowExpanded = ApplicationSettings.instance.isPortfolioCashRowExpanded();
        boolean cashRowIntroSeen = TooltipType.CASH_ROW.isSeen();
        if (!cashRowExpanded && !cashRowIntroSeen) {
            if (requestedIntroRow != null) {
                requestedIntroRow.setLoading(false);
            }
        }

        dismissTooltip();
        cashRowsInView = false;
    }

    /**
     * Cancels and forgets the held tooltip; does nothing when none is held.
     */
    private void dismissTooltip() {
        if (tooltip != null) {
            tooltip.cancel();
            tooltip = null;
        }
    }

    /**
     * Pausing blocks rechecks and marks every cash row active, and showCashRowTooltip skips active
     * rows; resuming clears that flag on each cash row.
     */
    public void setPaused(boolean v) {
        this.paused = v;
        RowList rows = portfolio.getRows();
        int size = rows.size();
        for (int i = 0; i < size; i++) {
            BaseItem item = (BaseItem) rows.getRow(i);
            if (item.isCashRow()) {
                item.setActive(paused);
            }
        }
    }

    /**
     * Shows the tooltip only while the cash row has never been expanded and the row is ready, has
     * no tooltip and is not active. The anchor is the holder view found three parents above the
     * close button, so the button must sit at that depth in the row layout.
     */
    public static void showCashRowTooltip(
            final Row row,
            final Button closeButton
    ) {
        if (isCashRowNotExpanded() && row instanceof BaseItem) {
            final BaseItem item = (BaseItem) row;
            if (item.isReady()
                    && item.getTooltip() == null
                    && !item.isActive()
            ) {
                final ViewGroup parent = (ViewGroup) closeButton.getParent().getParent().getParent();
                final View holder = parent.findViewById(AppResources.ViewIds.holder);
                if (holder != null) {
                    final Tooltip tooltip = TooltipFactory.getInstance().getTooltip(holder.getContext(), TooltipType.CASH_ROW, Gravity.TOP | Gravity.LEFT);
                    if (tooltip != null) {
                        item.setModel(tooltip);
                        // The tooltip needs a FrameLayout ancestor to draw into. If none is found
                        // yet, one retry is posted to the calling thread's Looper, so this must
                        // run on a thread that has a Looper.
                        ViewGroup group = (ViewGroup) UiUtils.findAncestorView(parent, FrameLayout.class);
                        if (group != null) {
                            AppLog.warn("displayTooltip...");
                            showTooltipInGroup(item, holder, tooltip, group);
                        } else {
                            AppLog.warn("handler.post displayTooltip..");
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup group = (ViewGroup) UiUtils.findAncestorView(parent, FrameLayout.class);
                                    if (group != null) {
                                        AppLog.warn("handler.post displayTooltip...");
                                        showTooltipInGroup(item, holder, tooltip, group);
                                    } else {
                                        AppLog.debug("no container to displayTooltip after handler.post");
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the tooltip after 300 ms and marks the row loading, which makes the next recheck take
     * over the tooltip.
     */
    private static void showTooltipInGroup(BaseItem item, View holder, Tooltip tooltip, ViewGroup group) {
        Tooltip.showAfterDelay(group, holder, tooltip, 300L);
        item.setLoading(true);
    }

    /**
     * Lets create obtain the table model from the screen that owns it.
     */
    public interface PortfolioHolder {
        PausableTableModel getPortfolio();
    }
}
