/*
 * Defines the default column layout for each table kind as a static LayoutType whose createLayout
 * builds a new ColumnLayout on every call. Each layout takes its name from
 * BaseLayoutManager.getInstance().uniqueLayoutName, so a manager instance must be installed before
 * any createLayout runs, as ColumnRegistry.clearLayouts does. Column lists are filled in order and
 * passed, together with the layout type, to one of two ColumnLayout constructor shapes: one takes
 * a separate symbol column and two lists, the other takes three lists. Some layouts read
 * ClientManager state at the moment they are built.
 */
package atws.ui.table;

import app.core.AppLog;

import atws.activity.combo.AskColumn;
import atws.activity.combo.LastColumn;
import atws.activity.contractdetails2.RelatedPositionsSymbolColumn;
import atws.activity.exercise.ExerciseSymbolColumn;
import atws.activity.exercise.OptionExerciseDescriptionColumn;
import atws.activity.liveorders.LiveOrdersActionColumn;
import atws.activity.liveorders.LiveOrdersContractColumn;
import atws.activity.liveorders.LiveOrdersFillPriceColumn;
import atws.activity.liveorders.LiveOrdersTypeColumn;
import atws.activity.partitions.PartitionedRowType;
import atws.activity.portfolio.PortfolioCashRow;
import atws.activity.portfolio.PortfolioLastColumn;
import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.activity.portfolio.UnrealizedPnlColumn;
import atws.activity.quotes.ColorTextRowFactory;
import atws.activity.quotes.QuotesSymbolColumn;
import atws.activity.trades.ActionColumn;
import atws.activity.trades.AvgPriceColumn;
import atws.activity.trades.CommissionColumn;
import atws.activity.trades.DescriptionColumn;
import atws.activity.trades.ExchangeColumn;
import atws.activity.trades.QuantityColumn;
import atws.activity.trades.SymbolColumn;
import atws.activity.trades.TimeColumn;
import atws.app.ClientManager;
import atws.shared.activity.liveorders.LiveOrderColumn;
import atws.shared.activity.liveorders.OrdersFillQtyColumn;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.BuyingPowerColumn;
import atws.shared.ui.table.ChangePercentColumn;
import atws.shared.ui.table.ChangePriceColumn;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.FakeRowColumn;
import atws.shared.ui.table.LastColumnWidth;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.PositionColumn;
import atws.shared.ui.table.RelatedAskColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextUtils2.GreekType;
import atws.shared.ui.table.VolumeColumn;
import atws.shared.ui.table.columns.DailyPnlColumn;
import atws.shared.ui.table.columns.GreekValueColumn;
import atws.shared.ui.table.columns.PositionCountColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creating an instance does nothing beyond the class initialisation that creates the static layout
 * types below; ColumnRegistry.clearLayouts relies on exactly that.
 */
public class TableTypes {

    public static LayoutType watchlist = new LayoutType("WATCHLIST") {

        @Override
        public ColumnLayout createLayout(String layoutName) {
            final QuotesSymbolColumn symbolColumn = new QuotesSymbolColumn();

            final List tradeableColumns = new ArrayList<>();

            tradeableColumns.add(LastColumnWidth.create());

            tradeableColumns.add(ChangePriceColumn.create());
            tradeableColumns.add(ChangePercentColumn.create());

            tradeableColumns.add(VolumeColumn.create());


            // The displayed entries always start with ColorTextRowFactory and end with
            // FakeRowColumn. When ClientManager.isVisible() is false, position,
            // UnrealizedPnlColumn and BuyingPowerColumn go between them, giving five entries;
            // otherwise there are two.
            List displayedColumns = new ArrayList<>();
            displayedColumns.add(new ColorTextRowFactory());
            if (!(ClientManager.getInstance().isVisible())) {
                displayedColumns.add(new PositionColumn());
                // Fully qualified because the simple name UnrealizedPnlColumn is imported from
                // atws.activity.portfolio for the portfolio layouts.
                displayedColumns.add(new atws.shared.ui.table.UnrealizedPnlColumn());
                displayedColumns.add(new BuyingPowerColumn());
            }
            displayedColumns.add(new FakeRowColumn());

            // The unique name is derived from the requested layoutName, whereas portfolio always
            // passes the fixed base 'PORTFOLIO'.
            String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, layoutName);
            return new ColumnLayout<>(uniqueName, this, symbolColumn, tradeableColumns, displayedColumns);
        }
    };

    public static LayoutType portfolio = new LayoutType("PORTFOLIO") {
        @Override
        public ColumnLayout createLayout(String layoutName) {

            List tradeableColumns = new ArrayList<>();
            final PortfolioSymbolColumn symbolColumn = new PortfolioSymbolColumn();

            // There are four tradeable columns: last, change, position count, and one PnL column.
            // The PnL column is DailyPnlColumn when isLoggedIn() is true at build time and the
            // portfolio UnrealizedPnlColumn otherwise.
            tradeableColumns.add(PortfolioLastColumn.createLastColumn());
            tradeableColumns.add(atws.shared.ui.table.columns.ChangeColumn.create());
            tradeableColumns.add(PositionCountColumn.create());
            if (ClientManager.getInstance().isLoggedIn()) {
                tradeableColumns.add(DailyPnlColumn.create());
            } else {
                tradeableColumns.add(UnrealizedPnlColumn.createUnrealizedPnlColumn());
            }

            String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, "PORTFOLIO");
            // Passes null for the displayed columns, unlike partitionedPortfolio, which adds a
            // PartitionedRowType entry.
            return new ColumnLayout<>(uniqueName, this, symbolColumn, tradeableColumns, null);
        }
    };


    public static LayoutType trades = new LayoutType("TRADES") {
        @Override
        public ColumnLayout createLayout(String layoutName) {

            // Uses the three-list constructor with no symbol column. Time and symbol are
            // tradeable, action through commission are displayed, and a DescriptionColumn built
            // from an empty String array is the only secondary column.
            final List tradeableColumns = new ArrayList<>();
            tradeableColumns.add(new TimeColumn());
            tradeableColumns.add(new SymbolColumn());

            List displayedColumns = new ArrayList<>();
            displayedColumns.add(new ActionColumn());
            displayedColumns.add(new QuantityColumn());
            displayedColumns.add(new AvgPriceColumn());
            displayedColumns.add(new ExchangeColumn());
            displayedColumns.add(new CommissionColumn());

            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new DescriptionColumn(new String[0]));
            String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, layoutName);
            return new ColumnLayout<>(uniqueName, this, tradeableColumns, displayedColumns, secondaryColumns);


        }
    };


    public static LayoutType orders = new LayoutType("ORDERS") {
        @Override
        public ColumnLayout createLayout(String layoutName) {

            // The contract column fills the symbol-column argument and the four order columns are
            // tradeable. A single LiveOrderColumn with the configurable-columns style is the only
            // displayed entry.
            final LiveOrdersContractColumn tableColumn = new LiveOrdersContractColumn();
            final List tradeableColumns = new ArrayList<>();
            tradeableColumns.add(new LiveOrdersActionColumn());
            tradeableColumns.add(new LiveOrdersTypeColumn());
            tradeableColumns.add(new OrdersFillQtyColumn());
            tradeableColumns.add(new LiveOrdersFillPriceColumn());

            final List displayedColumns = new ArrayList<>();
            displayedColumns.add(new LiveOrderColumn(LayoutType.LayoutStyle.CONFIGURABLE_COLUMNS_STYLE));
            String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, layoutName);
            return new ColumnLayout<>(uniqueName, this, tableColumn, tradeableColumns, displayedColumns);


        }
    };

    public static LayoutType partitionedPortfolio = new LayoutType("PARTITIONED_PORTFOLIO") {

        @Override
        public ColumnLayout createLayout(String layoutName) {
            List tradeableColumns = new ArrayList<>();

            // Same shape as portfolio, but every column comes from a partition factory. The same
            // isLoggedIn() check picks the daily or unrealized PnL column, and a
            // PartitionedRowType is the only displayed entry.
            final PortfolioSymbolColumn symbolColumn = PortfolioSymbolColumn.createPartitionSymbolColumn();

            tradeableColumns.add(PortfolioLastColumn.createPartitionLastColumn());

            tradeableColumns.add(atws.shared.ui.table.columns.ChangeColumn.createPartition());

            tradeableColumns.add(PositionCountColumn.createPartition());

            if (ClientManager.getInstance().isLoggedIn()) {
                tradeableColumns.add(DailyPnlColumn.createPartition());
            } else {
                tradeableColumns.add(UnrealizedPnlColumn.createPartitionUnrealizedPnlColumn());
            }

            String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, "PARTITIONED_PORTFOLIO");

            List displayedColumns = new ArrayList<>();
            displayedColumns.add(new PartitionedRowType());

            return new ColumnLayout<>(uniqueName, this, symbolColumn, tradeableColumns, displayedColumns);
        }
    };

    public static LayoutType cashRow = new LayoutType("CASH_ROW") {
        @Override
        public ColumnLayout createLayout(String layoutName) {

            List displayedColumns = new ArrayList<>();

            // One LayoutType serves both cash rows, and layoutName decides which row is added. The
            // partitioned key is tested first; a name matching neither key leaves displayedColumns
            // empty, so the layout holds three empty lists.
            if (AppLog.matchesKey("PARTITIONED_PORTFOLIO_CASH_ROW", layoutName)) {
                displayedColumns.add(PortfolioCashRow.createPartitionRow());
            } else if (AppLog.matchesKey("PORTFOLIO_CASH_ROW", layoutName)) {
                displayedColumns.add(new PortfolioCashRow());
            }

            String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, "CASH_ROW");
            return new ColumnLayout<>(uniqueName, this, Collections.emptyList(), Collections.emptyList(), displayedColumns);
        }
    };

    public static LayoutType optionChain = new LayoutType("OPTION_CHAIN") {
        @Override
        public ColumnLayout createLayout(String layoutName) {

            // The tradeable and secondary lists stay empty, so the combo bid, ask and last columns
            // are the only ones in the layout. The combo BidColumn is qualified because the simple
            // name BidColumn is imported from atws.shared.ui.table.
            final List tradeableColumns = new ArrayList<>();

            final List displayedColumns = new ArrayList<>();
            displayedColumns.add(atws.activity.combo.BidColumn.create());
            displayedColumns.add(AskColumn.create());
            displayedColumns.add(LastColumn.create());

            final List secondaryColumns = new ArrayList<>();

            final String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, layoutName);
            return new ColumnLayout<>(uniqueName, this, tradeableColumns, displayedColumns, secondaryColumns);
        }
    };

    public static LayoutType optionExercise = new LayoutType("OPTION_EXERCISE") {
        @Override
        public ColumnLayout createLayout(String layoutName) {
            // Position count comes first and delta second. Delta is built with the same
            // GreekValueColumn.create(DELTA) call that ColumnRegistry uses for 'p.delta'.
            final List tradeableColumns = new ArrayList<>();

            tradeableColumns.add(PositionCountColumn.create());
            tradeableColumns.add(GreekValueColumn.create(GreekType.DELTA));

            String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, "OPTION_EXERCISE");

            ExerciseSymbolColumn symbolColumn = new ExerciseSymbolColumn();

            final List displayedColumns = new ArrayList<>();
            displayedColumns.add(new OptionExerciseDescriptionColumn());

            return new ColumnLayout<>(uniqueName, this, symbolColumn, tradeableColumns, displayedColumns);
        }
    };

    public static LayoutType relatedPositions = new LayoutType("RELATED_POSITIONS") {
        // Returns a new list on each call, in the order position, last, bid, ask. The factories
        // are the ones ColumnRegistry uses for the 'rp.' ids.
        public List<TableColumn> createColumns() {
            List<TableColumn> response = new ArrayList<>();
            response.add(PositionColumn.create());
            response.add(LastColumnWidth.createForRelatedPositions());
            response.add(BidColumn.createForRelatedPositions());
            response.add(RelatedAskColumn.createForRelatedPositions());
            return response;
        }

        @Override
        public ColumnLayout createLayout(String layoutName) {
            List tradeableColumns = createColumns();
            String uniqueName = BaseLayoutManager.getInstance().uniqueLayoutName(this, "RELATED_POSITIONS");

            RelatedPositionsSymbolColumn symbolColumn = new RelatedPositionsSymbolColumn();

            // Passes null for the displayed columns, as portfolio does.
            return new ColumnLayout<>(uniqueName, this, symbolColumn, tradeableColumns, null);
        }
    };
}
