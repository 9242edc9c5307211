/*
 * RecyclerView adapter for the portfolio list. It builds a PortfolioModel from saved settings and
 * reuses or creates the PortfolioSubscription controller shared with that model. It maps header
 * sort clicks to PortfolioSorting values, picks view types and layouts for cash, expandable and
 * child rows, and connects row expansion to the subscription's keyed holder. Bind attaches the
 * activity's AccountDataAdapter and refreshes the data; unbind detaches the adapter.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import ar.valsarex.ConnectionInfo;
import app.core.AppLog;
import app.prompt.ContractSpec;
import app.table.Row;
import app.portfolio.OrderCode;
import app.portfolio.PortfolioSorting;

import atws.activity.partitions.CurrencyConversionViewHolder;
import atws.activity.portfolio.PortfolioModel.PortfolioRow;
import atws.app.R;
import atws.shared.activity.account.AccountDataAdapter;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.RowExpandController;
import atws.shared.ui.table.ScannerRowHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableDataView;
import atws.shared.ui.table.sorting.SortingModel;
import atws.shared.util.UiUtils;
import atws.shared.row.WebAppColumn;

import java.util.List;

/**
 * Portfolio list case view implementation.
 */
public class PortfolioTable extends PortfolioTableSection<PortfolioRow > {

    PortfolioSubscription getPortfolioSubscription() {
        return (PortfolioSubscription) getController();
    }

    @Override
    public PortfolioModel getModel() {
        return (PortfolioModel) super.getModel();
    }

    private static ColumnLayout createTableHeader() {
        return BaseLayoutManager.portfolioLayout();
    }

    private PortfolioActivity getPortfolioActivity() {
        return (PortfolioActivity) getActivity();
    }

    /**
     * When set, the model is built with a viewport of one row instead of the activity's row count.
     */
    public static boolean singleRowMode;

    PortfolioTable(PortfolioActivity activity, PortfolioModel tableModel) {
        super(activity, tableModel, R.layout.portfolio_position_row, -1, R.layout.table_header_row, createTableHeader());
        // An existing controller from the activity is reused, and a new one is made only when none
        // is found. The same controller is then given to both the table and the model.
        PortfolioSubscription controller = activity.locateSubscription();
        if (controller == null) {
            controller = new PortfolioSubscription(getModel(), activity.createSubscriptionKey());
        }
        setController(controller);
        getModel().setController(controller);
        setHasStableIds(true);
        // The saved sort is applied only after the controller is in place.
        applySavedSort();
    }

    @Override
    protected SortingModel<PortfolioRow> createSortModel(Context context) {
        return new SortingModel<PortfolioRow>(context, this, false);
    }

    @Override
    public boolean onSortChanged(TableColumn<PortfolioRow> column, Boolean asc, boolean advanceState) {
        // True only for an explicit Boolean.FALSE; null and TRUE both give false.
        boolean descending = asc != null && !asc.booleanValue();
        if (column instanceof PortfolioSymbolColumn) {
            return getModel().applySort(PortfolioSorting.SORT_STANDARD, descending, advanceState);
        } else if (column instanceof UnrealizedPnlColumn) {
            return getModel().applySort(PortfolioSorting.POSITION_SORT, descending, advanceState);
        } else if (column instanceof WebAppColumn) {
            // For web app columns the sort key is the column's display text mapped through
            // PortfolioSorting.fromId. Empty text falls through to the alert below.
            String sortField = getDisplayText((WebAppColumn) column);
            if (AppLog.isNotEmpty(sortField)) {
                PortfolioSorting sortType = PortfolioSorting.fromId(sortField);
                return getModel().applySort(sortType, descending, advanceState);
            }
        }

        // Any other column, or a web app column with empty text, is logged and reported as not
        // sorted.
        AppLog.logAlert(String.format("Portfolio doesn't support sorting by column with id=%s & Column Name =%s )", column.getColumnId(),
                column.getDisplayText()));
        return false;
    }

    @Override
    protected PausableTableModel createModel(TableDataView dataView) {
        PortfolioActivity activity = getPortfolioActivity();

        // The FX portfolio setting groups by PENDING_CODE, and otherwise OPEN_CODE is used.
        // Sorting comes from saved settings, the first row is 0, and there are no row bounds.
        OrderCode group = ApplicationSettings.instance.isFxPortfolio() ? OrderCode.PENDING_CODE : OrderCode.OPEN_CODE;
        PortfolioSorting sortType = ApplicationSettings.instance.getPortfolioSorting();
        boolean ascending = ApplicationSettings.instance.isPortfolioSortingAscending();
        boolean advanceState = ApplicationSettings.instance.isPortfolioSortingAbs();
        return new PortfolioModel((PortfolioTable) dataView, group, sortType, ascending, advanceState, getViewportRowCount(activity), 0, null, null, activity.accountDataAdapter());
    }

    private static int getViewportRowCount(PortfolioActivity activity) {
        return singleRowMode ? 1 : activity.getViewportRowsCount();
    }

    @Override
    public void bind() {
        super.bind();
        // The adapter is attached before data is requested, so values that come back reach the
        // listener's adapter.
        AccountDataAdapter adapter = getPortfolioActivity().accountDataAdapter();
        getModel().getRowsAdapter().setAccountDataAdapter(adapter);
        getModel().refreshData();
        getModel().onSubscribe();
    }

    @Override
    public void unbind() {
        super.unbind();
        // Clearing the adapter makes the listener drop callbacks that arrive while the table is
        // unbound.
        getModel().getRowsAdapter().clearAccountAdapter();
    }

    @Override
    protected int getRowViewType(PortfolioRow row) {
        // The checks run in order: a row with children gets 14 even when it is also expandable,
        // then expandable rows get 15, active child rows 13, and all others 4.
        if (row.hasChildren()) {
            return 14;
        } else if (row.isExpandable()) {
            return 15;
        } else if (row.isActive()) {
            return 13;
        }
        return 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cash rows with children and expandable rows use their own layouts, and the other types
        // use the default row layout.
        if (viewType == 14) {
            return createRowViewHolder(parent, viewType, R.layout.portfolio_cash_row);
        } else if (viewType == 15) {
            return createRowViewHolder(parent, viewType, R.layout.portfolio_cash_header_row);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    protected ColumnLayout<PortfolioRow> getColumnLayoutFor(int viewType) {
        // Only type 14 gets the cash row column layout. Type 15 keeps the default layout.
        if (viewType == 14) {
            return BaseLayoutManager.cashRowLayout(false);
        }
        return super.getColumnLayoutFor(viewType);
    }

    @Override
    protected RowExpandController<PortfolioRow, ContractSpec, ConnectionInfo> createExpandLogic() {
        return new PortfolioTableAdapter();
    }

    @Override
    public void resortAndNotify() {
        // Re-sorting refreshes the subscription keys, and only when they have changed.
        getModel().onRefresh2();
    }

    private class PortfolioTableAdapter extends RowExpandController<PortfolioRow, ContractSpec, ConnectionInfo> {
        @Override
        protected CellViewHolder createCellForRow(View headerCellView, PortfolioRow expandableRow) {
            return new ScannerRowHolder(headerCellView);
        }

        @Override
        protected CellViewHolder createCell(final View view, final int viewType) {
            if (viewType == 4) {
                // The legs label is looked up in the cell's parent view, so the view must already
                // be attached to a parent. The label is shown only when the bound row's spec has
                // legs.
                final View legsLabel = ((ViewGroup)view.getParent()).findViewById(R.id.legs_label);

                return new ScannerRowHolder(view) {

                    @Override
                    public void bind(Row<ChartCellData, ConnectionInfo> row) {
                        super.bind(row);
                        ChartCellData model = row.getModel();
                        boolean hasLegs = model != null && model.getRow().getSpec().hasLegs();
                        UiUtils.setVisibleOrGone(legsLabel, hasLegs);
                    }
                };
            } else if (viewType == 14) {
                // Type 14 gets a currency conversion holder. Other view types get no expanded
                // cell.
                return new CurrencyConversionViewHolder(view);
            }
            return null;
        }

        @Override
        protected KeyedParamHolder<ContractSpec, ConnectionInfo> getSubscription() {
            // Expansion uses the keyed holder of this table's subscription.
            return PortfolioTable.this.getPortfolioSubscription().getKeyedHolder();
        }

        @Override
        public void onReset() {
            PortfolioTable.this.notifyRowsChanged();
        }

        @Override
        public void onRowExpanded(PortfolioRow pairModelRow) {
            PortfolioTable.this.notifyRowChanged(pairModelRow);
        }

        @Override
        public boolean expandAt(int index, List<PortfolioRow> items) {
            boolean expanded = super.expandAt(index, items);
            // After each expansion, the expanded key is passed to the model as the search symbol.
            PortfolioTable.this.getModel().setRowKey(getExpandedKey());
            return expanded;
        }
    }
}
