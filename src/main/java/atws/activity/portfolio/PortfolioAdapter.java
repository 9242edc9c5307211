/*
 * Table adapter for portfolio screens: it builds row and footer view holders, picks leg layouts
 * when partition details are enabled, and maps the saved portfolio sort onto a column of its
 * layout. Binding a row opens contract details for its order leg through the hosting
 * BasePortfolioActivity. Footer spacers are intro and end-of-list holders whose updateFooter runs
 * on every bind and reads flags from ApplicationSettings. Their dismiss buttons set a flag and
 * rebind their own position, so the footer hides itself. The controller field is only stored and
 * returned here.
 */
package atws.activity.portfolio;

import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;
import app.ui.base.BaseItem;
import app.table.Row;
import app.fix.OrderNode;
import app.portfolio.PortfolioSorting;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.config.TimezoneDialog;
import atws.shared.activity.partitions.PartitionDetailsView;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.localization.AppResources;
import atws.shared.row.WebAppColumn;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FixedColumnRowLayout;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableDataView;
import atws.shared.ui.table.TableHost;
import atws.shared.util.UiUtils;

import sorting.SortCriterion;

public abstract class PortfolioAdapter<RowType extends BaseItem> extends TableDataView<RowType> {

    /**
     * Each bound row goes through openLegDetails, which does nothing for rows with no order.
     */
    @Override
    protected void onRowBound(RowType row) {
        openLegDetails(row);
    }


    public PortfolioController getController() {
        return controller;
    }

    public void setController(PortfolioController c) {
        controller = c;
    }

    private PortfolioController controller;

    /**
     * Opens contract details for the row's order leg and does nothing when the row has no order.
     */
    protected void openLegDetails(RowType row) {
        OrderNode leg = row.getOrder();
        if (leg != null) {
            try {
                BasePortfolioActivity activity = (BasePortfolioActivity) getActivity();
                activity.openContractDetails(leg);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.logError("Failed to open contract details for leg.", e);
            }
        }
    }

    public PortfolioAdapter(TableHost host, PausableTableModel model, final int INSTRUMENT_COLUMN,
                            int SORT_STANDARD_RESOURCE_ID, int POSITION_SORT_RESOURCE_ID,
                            ColumnLayout columnLayout) {
        super(host, model, INSTRUMENT_COLUMN, SORT_STANDARD_RESOURCE_ID, POSITION_SORT_RESOURCE_ID, columnLayout);
    }

    /**
     * Builds a fixed-column row for the given view type. The row view is inflated without being
     * attached to the parent, because RecyclerView attaches it itself, and its cells come from the
     * column layout of that view type.
     */
    protected RecyclerView.ViewHolder createRowViewHolder(ViewGroup parent, int viewType, int layoutId) {
        ColumnLayout<RowType> columnLayout = getColumnLayoutFor(viewType);
        View rowView = m_inflater.inflate(layoutId, parent, false);
        BaseFixedColumnTableRowAdapter<RowType>.FixedRowHolder rowCells = createFixedRowHolder(rowView, createCellsFor(true, rowView, columnLayout, viewType));
        return new BaseFixedColumnTableRowAdapter.RowHolder(rowView, rowCells, null);
    }

    @Override
    protected int getChildRowLayoutRes() {
        // When partition details are enabled, child rows use the scrollable leg layout and child
        // headers use the fixed one; otherwise the base class's layouts apply.
        return PartitionDetailsView.isPartitionDetailsEnabled() ? R.layout.leg_row_layout_scrollable : super.getChildRowLayoutRes();
    }

    @Override
    protected int getChildHeaderLayoutRes() {
        return PartitionDetailsView.isPartitionDetailsEnabled() ? R.layout.leg_row_layout_fixed : super.getChildHeaderLayoutRes();
    }

    @Override
    protected int getCellContainerId() {
        return R.id.row_scrollable;
    }

    protected String getDisplayText(WebAppColumn column) {
        // The client version info flag, with false passed as the default, picks the column's
        // lookup value when set and its server sort field otherwise; findSortColumn branches on
        // the same flag.
        return AppLog.orDefaultBoolean(Control.getInstance().stopAuth().getClientVersionInfo(), false) ? column.getLookupValue() : column.getServerSortField();
    }

    protected boolean hasSlowSorting(WebAppColumn column) {
        // A null column gives false; otherwise the first criterion of kind SLOW_SORTING returns
        // true, and a column without one gives false.
        if (column != null) {
            for (SortCriterion sc : column.getColumnInfo().getCriteria()) {
                if (sc.getKind() == SortCriterion.Kind.SLOW_SORTING) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void applySavedSort() {
        // The saved portfolio sorting is resolved to a column; when none matches, the current sort
        // state is left unchanged.
        TableColumn column = findSortColumn(ApplicationSettings.instance.getPortfolioSorting());
        if (column != null) {
            // The second argument is the negation of the saved ascending flag, so a saved
            // ascending sort passes false; the abs flag is passed through unchanged.
            m_sortModel.setSortState(column, !ApplicationSettings.instance.isPortfolioSortingAscending(),
                    ApplicationSettings.instance.isPortfolioSortingAbs());
        }
    }

    private TableColumn findSortColumn(PortfolioSorting sortCriterion) {
        final TableColumn column;
        // With the flag set, the id of the criterion's account variant is looked up directly among
        // the layout's columns.
        if (AppLog.orDefaultBoolean(Control.getInstance().stopAuth().getClientVersionInfo(), false)) {
            column = getColumnLayout().findColumnById(PortfolioSorting.toAccountVariant(sortCriterion).getId());
        } else {
            String criterionId = sortCriterion.getId();
            // Otherwise only two criteria map to columns: SORT_STANDARD to the INSTRUMENT column
            // and POSITION_SORT to UNREALIZED_PL. Any other id yields null, which applySavedSort
            // skips.
            if (PortfolioSorting.SORT_STANDARD.getId().equals(criterionId)) {
                column = getColumnLayout().findColumnById("INSTRUMENT");
            } else if (PortfolioSorting.POSITION_SORT.getId().equals(criterionId)) {
                column = getColumnLayout().findColumnById("UNREALIZED_PL");
            } else {
                column = null;
            }
        }
        return column;
    }

    public void resetSort() {
        // Hands the table's current rows to the sort model's reset.
        m_sortModel.resetSort(getRows());
    }

    @Override
    protected RecyclerView.ViewHolder createSpacerHolder(ViewGroup parent, int viewType) {
        // spacer view types: 7 and 8 are intro footers, 5 is the end of the list
        switch (viewType) {
            case 7:
                // Both intro view types inflate the same footer layout; only the holder class
                // differs, and each holder sets its own text and button actions.
                View introLearnMoreContentView = m_inflater.inflate(R.layout.portfolio_recyclerview_intro_footer, parent, false);
                return new IntroLearnMoreHolder(introLearnMoreContentView);
            case 8:
                View baseCurrencyContentView = m_inflater.inflate(R.layout.portfolio_recyclerview_intro_footer, parent, false);
                return new BaseCurrencyIntroHolder(baseCurrencyContentView);
            case 5:
                View emptyFooterContentView = m_inflater.inflate(R.layout.portfolio_recyclerview_empty_footer, parent, false);
                return new EmptyFooterHolder(emptyFooterContentView);
            // Any other spacer type falls back to the base class's holder.
            default:
                return super.createSpacerHolder(parent, viewType);
        }
    }

    @Override
    protected void onBindSpacer(RecyclerView.ViewHolder holder) {
        ((PortfolioViewHolder) holder).updateFooter();
    }

    public void resortAndNotify() {
    }

    @Override
    protected boolean hasSummaryRows() {
        return true;
    }

    /**
     * Common base for the footer holders, so onBindSpacer can refresh any of them through
     * updateFooter.
     */
    private abstract class PortfolioViewHolder extends RecyclerView.ViewHolder {
        PortfolioViewHolder(View itemView) {
            super(itemView);
        }

        abstract void updateFooter();
    }

    private abstract class IntroHolder extends PortfolioViewHolder {
        final TextView messageView;
        final Button actionButton;
        final View dismissButton;
        final View contentContainer;
        final View restartMessage;

        /**
         * Looks up the shared intro views once; both intro holders reuse the same layout ids.
         */
        IntroHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.intro_message);
            actionButton = (Button) itemView.findViewById(R.id.intro_action);
            dismissButton = itemView.findViewById(R.id.intro_dismiss);
            contentContainer = itemView.findViewById(R.id.content_container);
            restartMessage = itemView.findViewById(R.id.restart_message);
        }

        protected void showIntroDialog(int position) {
            BaseActivity activity = (BaseActivity) getActivity();
            // Returns without showing the dialog when the activity's state list is empty or the
            // activity is finishing.
            if (activity.states().isEmpty() || activity.isFinishing()) {
                return;
            }
            // The position selects the intro page: 0 from the PnL holder, 1 from the base currency
            // holder.
            IntroBottomSheetDialog dialog = IntroBottomSheetDialog.create(position);
            dialog.show(activity.getSupportFragmentManager(), "");
        }
    }

    private class IntroLearnMoreHolder extends IntroHolder {
        IntroLearnMoreHolder(View itemView) {
            super(itemView);
            actionButton.setText(R.string.PORTFOLIO_INTRO_LEARN_MORE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showIntroDialog(0);
                }
            });
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the PnL intro as seen and rebinds this position, so updateFooter runs
                    // again and hides the content container.
                    ApplicationSettings.instance.setPnlInfoSeen(true);
                    notifyItemChanged(getAdapterPosition());
                }
            });
            ((FixedColumnRowLayout) itemView).setScrollable(false);
        }

        @Override
        void updateFooter() {
            // If the intro is seen, only the container is hidden. If not, the restart message is
            // visible only while the time zone dialog is shown. The message uses the plain text
            // for a rolling time zone, and otherwise a text formatted with the daily PnL reset
            // time.
            boolean isPnlInfoSeen = ApplicationSettings.instance.isPnlInfoSeen();
            if (isPnlInfoSeen) {
                contentContainer.setVisibility(View.GONE);
            } else {
                contentContainer.setVisibility(View.VISIBLE);
                restartMessage.setVisibility(TimezoneDialog.isShown() ? View.VISIBLE : View.GONE);
                if (UiUtils.isRollingTimeZone()) {
                    messageView.setText(R.string.PNL_TIMEZONE_INTRO_MESSAGE);
                } else {
                    String dailyPnlResetText = UiUtils.getDailyPnlResetText(itemView.getContext(), true);
                    messageView.setText(
                            AppResources.getFormattedString(R.string.PNL_TIMEZONE_INTRO_MESSAGE_WITH_TIME_ZONE, dailyPnlResetText)
                    );
                }
            }
        }
    }

    private class BaseCurrencyIntroHolder extends IntroHolder {
        BaseCurrencyIntroHolder(View itemView) {
            super(itemView);
            // The message text is set once here, unlike the PnL footer, which sets it on every
            // bind.
            messageView.setText(R.string.BASE_CURRENCY_INTRO_MESSAGE);
            actionButton.setText(R.string.PORTFOLIO_INTRO_LEARN_MORE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showIntroDialog(1);
                }
            });
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationSettings.instance.setBaseCurrencyIntroSeen(true);
                    notifyItemChanged(getAdapterPosition());
                }
            });
        }

        @Override
        void updateFooter() {
            // The row is made non-scrollable when this intro is seen, or while it is shown if the
            // PnL intro is seen; otherwise its scrollability is left as it was.
            if (ApplicationSettings.instance.isBaseCurrencyIntroSeen()) {
                contentContainer.setVisibility(View.GONE);
                ((FixedColumnRowLayout)itemView).setScrollable(false);
            } else {
                contentContainer.setVisibility(View.VISIBLE);
                if (ApplicationSettings.instance.isPnlInfoSeen()) {
                    ((FixedColumnRowLayout)itemView).setScrollable(false);
                }
            }
        }
    }

    private class EmptyFooterHolder extends PortfolioViewHolder {
        private final View fabPlaceholder;

        EmptyFooterHolder(View itemView) {
            super(itemView);
            fabPlaceholder = itemView.findViewById(R.id.fab_placeholder);
            ((FixedColumnRowLayout) itemView).setScrollable(false);
        }

        @Override
        void updateFooter() {
            // Re-evaluated on each bind, so a changed auto login setting shows or removes the
            // placeholder.
            boolean isAutoLoginEnabled = UiUtils.isAutoLoginEnabled();
            UiUtils.setVisibleOrGone(fabPlaceholder, isAutoLoginEnabled);
        }
    }
}
