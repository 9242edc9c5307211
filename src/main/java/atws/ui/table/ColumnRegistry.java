/*
 * Maps column id strings to table column objects and picks which layout a quote page uses, on top
 * of the BaseLayoutManager singleton. clearLayouts installs a new ColumnRegistry as that singleton
 * and then touches TableTypes so its static layout types exist. getLayout reads either one shared
 * watchlist layout from that singleton or the page's own layout, depending on a persisted setting.
 * columnById is the manager's factory hook: it tests the id against a fixed set of strings one at
 * a time and hands anything it does not know to the base class.
 */
package atws.ui.table;

import atws.activity.combo.AskColumn;
import atws.activity.combo.GreekColumn;
import atws.activity.combo.LastColumn;
import atws.activity.combo.OptionTimeValueColumn;
import atws.activity.contractdetails2.RelatedPositionsSymbolColumn;
import atws.activity.exercise.ExerciseSymbolColumn;
import atws.activity.liveorders.LiveOrdersActionColumn;
import atws.activity.liveorders.LiveOrdersContractColumn;
import atws.activity.liveorders.LiveOrdersFillPriceColumn;
import atws.activity.liveorders.LiveOrdersLastColumn;
import atws.activity.liveorders.LiveOrdersTypeColumn;
import atws.activity.portfolio.PortfolioLastColumn;
import atws.activity.portfolio.PortfolioLastSizeColumn;
import atws.activity.portfolio.PortfolioSymbolColumn;
import atws.activity.portfolio.UnrealizedPnlColumn;
import atws.activity.trades.ActionColumn;
import atws.activity.trades.AvgPriceColumn;
import atws.activity.trades.CommissionColumn;
import atws.activity.trades.ExchangeColumn;
import atws.activity.trades.QuantityColumn;
import atws.activity.trades.SymbolColumn;
import atws.activity.trades.TimeColumn;
import atws.shared.activity.liveorders.OrdersFillQtyColumn;
import atws.shared.activity.quotes.QuotePage;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.BidColumn;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.LastColumnWidth;
import atws.shared.ui.table.PositionColumn;
import atws.shared.ui.table.RelatedAskColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TextUtils2;
import atws.shared.ui.table.TextUtils2.GreekType;
import atws.shared.ui.table.columns.AskNbboColumn;
import atws.shared.ui.table.columns.AskPriceColumn;
import atws.shared.ui.table.AskSizeColumn;
import atws.shared.ui.table.columns.AveragePriceColumn;
import atws.shared.ui.table.AvgVolumeColumn;
import atws.shared.ui.table.BidNbboColumn;
import atws.shared.ui.table.columns.BidPriceColumn;
import atws.shared.ui.table.BidSizeColumn;
import atws.shared.ui.table.columns.ChangeColumn;
import atws.shared.ui.table.columns.ChangePercentRowColumn;
import atws.shared.ui.table.CloseColumn;
import atws.shared.ui.table.columns.CostBasisColumn;
import atws.shared.ui.table.columns.DailyPnlColumn;
import atws.shared.ui.table.columns.DailyVolumeColumn;
import atws.shared.ui.table.columns.DaysToExpiryColumn;
import atws.shared.ui.table.DividendAmountColumn;
import atws.shared.ui.table.DividendDateColumn;
import atws.shared.ui.table.DividendYieldColumn;
import atws.shared.ui.table.columns.GreekValueColumn;
import atws.shared.ui.table.HighColumn;
import atws.shared.ui.table.InTheMoneyColumn;
import atws.shared.ui.table.LastNbboColumn;
import atws.shared.ui.table.LowColumn;
import atws.shared.ui.table.columns.MarketValueColumn;
import atws.shared.ui.table.OpenColumn;
import atws.shared.ui.table.columns.OptionActivityColumn;
import atws.shared.ui.table.columns.PositionCountColumn;
import atws.shared.ui.table.RealizedPnlColumn;
import atws.shared.ui.table.columns.TimeValuePercentColumn;
import atws.shared.ui.table.columns.TotalBenefitsColumn;
import atws.shared.ui.table.columns.UnrealizedPnlPercentColumn;

/**
 * Declares no fields; beyond BaseLayoutManager it adds only the columnById override and two static
 * helpers.
 */
public class ColumnRegistry extends BaseLayoutManager {

    /**
     * Swaps in a new registry as the manager singleton, so later getInstance calls, including the
     * uniqueLayoutName calls made inside TableTypes, reach this class's columnById.
     */
    public static void clearLayouts() {
        // The instance is set before TableTypes is touched. Java runs the static initialisers of
        // TableTypes only on first use within a class loader, so on a repeat call only the
        // registry swap has any effect.
        setInstance(new ColumnRegistry());
        // creating an instance makes sure the layout types are initialized
        new TableTypes();
    }


    /**
     * With column syncing on, every quote page gets the one layout stored under type WATCHLIST and
     * name SharedLayout, so they all show the same columns. Otherwise each page gets its own sort
     * spec, and aQuotePage is read only in that case. The setting is checked on every call, so a
     * change applies the next time a page asks.
     */
    public static ColumnLayout getLayout(QuotePage aQuotePage) {
        if (ApplicationSettings.instance.isSyncColumnsLayout()) {
            return getInstance().getLayout("WATCHLIST", "SharedLayout");
        } else {
            return aQuotePage.getSortSpec();
        }
    }

    /**
     * Matching is exact and case-sensitive through String.equals, and the first match wins. Every
     * id below appears once, so the order of the tests does not change the result. A null id
     * throws NullPointerException at the first equals.
     */
    @Override
    protected TableColumn columnById(String columnId) {
        // Ids starting 't.' build columns from the trades activity package with plain
        // constructors. These are the same classes TableTypes.trades puts in its default layout.
        if (columnId.equals("t.tm")) {
            return new TimeColumn();
        }
        if (columnId.equals("t.sy")) {
            return new SymbolColumn();
        }
        if (columnId.equals("t.ac")) {
            return new ActionColumn();
        }
        if (columnId.equals("t.qt")) {
            return new QuantityColumn();
        }
        if (columnId.equals("t.ap")) {
            return new AvgPriceColumn();
        }
        if (columnId.equals("t.ex")) {
            return new ExchangeColumn();
        }
        if (columnId.equals("t.co")) {
            return new CommissionColumn();
        }
        // The 'o.' ids build live-orders columns. 'o.qt' returns the shared OrdersFillQtyColumn
        // rather than a class from atws.activity.liveorders, which matches the orders layout in
        // TableTypes.
        if (columnId.equals("o.sy")) {
            return new LiveOrdersContractColumn();
        }
        if (columnId.equals("o.ac")) {
            return new LiveOrdersActionColumn();
        }
        if (columnId.equals("o.ty")) {
            return new LiveOrdersTypeColumn();
        }
        if (columnId.equals("o.qt")) {
            return new OrdersFillQtyColumn();
        }
        if (columnId.equals("o.fp")) {
            return new LiveOrdersFillPriceColumn();
        }
        if (columnId.equals("o.lst")) {
            return new LiveOrdersLastColumn();
        }
        // The 'p.' ids build portfolio columns through a constructor, a static create(), or a
        // named factory. 'p.lst' and 'p.unr.pnl' call the same factories as TableTypes.portfolio,
        // so a column built from its id is made the same way as the one in the default portfolio
        // layout.
        if (columnId.equals("p.sy")) {
            return new PortfolioSymbolColumn();
        }
        if (columnId.equals("p.lst")) {
            return PortfolioLastColumn.createLastColumn();
        }
        if (columnId.equals("p.lst.sz")) {
            return PortfolioLastSizeColumn.createLastSizeColumn();
        }
        // The imported ChangeColumn is atws.shared.ui.table.columns.ChangeColumn, the class
        // TableTypes names in full for both portfolio layouts.
        if (columnId.equals("p.ch")) {
            return ChangeColumn.create();
        }
        if (columnId.equals("p.ch.pct")) {
            return ChangePercentRowColumn.create();
        }
        if (columnId.equals("p.time.val.pct")) {
            return TimeValuePercentColumn.create();
        }
        // 'p.pos' builds PositionCountColumn, not PositionColumn; PositionColumn is reached only
        // through 'rp.pos'.
        if (columnId.equals("p.pos")) {
            return PositionCountColumn.create();
        }
        // This is atws.activity.portfolio.UnrealizedPnlColumn. The watchlist layout uses a
        // different class with the same simple name from atws.shared.ui.table, and no id in this
        // method builds that one.
        if (columnId.equals("p.unr.pnl")) {
            return UnrealizedPnlColumn.createUnrealizedPnlColumn();
        }
        if (columnId.equals("p.mkt.val")) {
            return MarketValueColumn.create();
        }
        if (columnId.equals("p.volume")) {
            return DailyVolumeColumn.create();
        }
        if (columnId.equals("p.avg.price")) {
            return AveragePriceColumn.create();
        }
        if (columnId.equals("p.bid")) {
            return BidPriceColumn.create();
        }
        if (columnId.equals("p.ask")) {
            return AskPriceColumn.create();
        }
        if (columnId.equals("p.open")) {
            return OpenColumn.create();
        }
        if (columnId.equals("p.close")) {
            return CloseColumn.create();
        }
        if (columnId.equals("p.high")) {
            return HighColumn.create();
        }
        if (columnId.equals("p.low")) {
            return LowColumn.create();
        }
        if (columnId.equals("p.bid.sz")) {
            return BidSizeColumn.create();
        }
        if (columnId.equals("p.ask.sz")) {
            return AskSizeColumn.create();
        }
        if (columnId.equals("p.avg.vol")) {
            return AvgVolumeColumn.create();
        }
        if (columnId.equals("p.cost.basis")) {
            return CostBasisColumn.create();
        }
        if (columnId.equals("p.daily.pnl")) {
            return DailyPnlColumn.create();
        }
        if (columnId.equals("p.rlz.pnl")) {
            return RealizedPnlColumn.create();
        }
        if (columnId.equals("p.urlzd.pnl.perc")) {
            return UnrealizedPnlPercentColumn.create();
        }
        if (columnId.equals("p.dvdnd.yld")) {
            return DividendYieldColumn.create();
        }
        if (columnId.equals("p.dvdnd.date")) {
            return DividendDateColumn.create();
        }
        if (columnId.equals("p.dvdnd.amt")) {
            return DividendAmountColumn.create();
        }
        if (columnId.equals("p.cldr.days")) {
            return DaysToExpiryColumn.create();
        }

        // Every 'p.' id in this method has a 'pp.' counterpart that swaps each factory for its
        // partition variant. For example, 'p.ch' gives ChangeColumn.create() while 'pp.ch' gives
        // ChangeColumn.createPartition(). The same pairing holds for the Greek, nbbo and option
        // ids further down.
        if (columnId.equals("pp.sy")) {
            return PortfolioSymbolColumn.createPartitionSymbolColumn();
        }
        if (columnId.equals("pp.lst")) {
            return PortfolioLastColumn.createPartitionLastColumn();
        }
        if (columnId.equals("pp.lst.sz")) {
            return PortfolioLastSizeColumn.createPartitionLastSizeColumn();
        }
        if (columnId.equals("pp.ch")) {
            return ChangeColumn.createPartition();
        }

        if (columnId.equals("pp.ch.pct")) {
            return ChangePercentRowColumn.createPartition();
        }
        if (columnId.equals("pp.time.val.pct")) {
            return TimeValuePercentColumn.createPartition();
        }

        if (columnId.equals("pp.pos")) {
            return PositionCountColumn.createPartition();
        }
        if (columnId.equals("pp.unr.pnl")) {
            return UnrealizedPnlColumn.createPartitionUnrealizedPnlColumn();
        }
        if (columnId.equals("pp.mkt.val")) {
            return MarketValueColumn.createPartition();
        }
        if (columnId.equals("pp.volume")) {
            return DailyVolumeColumn.createPartition();
        }
        if (columnId.equals("pp.bid")) {
            return BidPriceColumn.createPartition();
        }
        if (columnId.equals("pp.bid.sz")) {
            return BidSizeColumn.createPartition();
        }
        if (columnId.equals("pp.ask")) {
            return AskPriceColumn.createPartition();
        }
        if (columnId.equals("pp.ask.sz")) {
            return AskSizeColumn.createPartition();
        }
        if (columnId.equals("pp.open")) {
            return OpenColumn.createPartition();
        }
        if (columnId.equals("pp.close")) {
            return CloseColumn.createPartition();
        }
        if (columnId.equals("pp.high")) {
            return HighColumn.createPartition();
        }
        if (columnId.equals("pp.low")) {
            return LowColumn.createPartition();
        }
        if (columnId.equals("pp.avg.price")) {
            return AveragePriceColumn.createPartition();
        }
        if (columnId.equals("pp.avg.vol")) {
            return AvgVolumeColumn.createPartition();
        }
        if (columnId.equals("pp.cost.basis")) {
            return CostBasisColumn.createPartition();
        }
        if (columnId.equals("pp.daily.pnl")) {
            return DailyPnlColumn.createPartition();
        }
        if (columnId.equals("pp.rlz.pnl")) {
            return RealizedPnlColumn.createPartition();
        }
        if (columnId.equals("pp.urlzd.pnl.perc")) {
            return UnrealizedPnlPercentColumn.createPartition();
        }
        if (columnId.equals("pp.dvdnd.yld")) {
            return DividendYieldColumn.createPartition();
        }
        if (columnId.equals("pp.dvdnd.date")) {
            return DividendDateColumn.createPartition();
        }
        if (columnId.equals("pp.dvdnd.amt")) {
            return DividendAmountColumn.createPartition();
        }
        if (columnId.equals("pp.cldr.days")) {
            return DaysToExpiryColumn.createPartition();
        }

        // 'oe.sy' and the 'rp.' ids build the columns of the option exercise and related positions
        // layouts. The 'rp.' factories are the same calls that
        // TableTypes.relatedPositions.createColumns makes.
        if (columnId.equals("oe.sy")) {
            return new ExerciseSymbolColumn();
        }
        if (columnId.equals("rp.sy")) {
            return new RelatedPositionsSymbolColumn();
        }
        if (columnId.equals("rp.pos")) {
            return PositionColumn.create();
        }
        if (columnId.equals("rp.bid")) {
            return BidColumn.createForRelatedPositions();
        }
        if (columnId.equals("rp.ask")) {
            return RelatedAskColumn.createForRelatedPositions();
        }
        if (columnId.equals("rp.last")) {
            return LastColumnWidth.createForRelatedPositions();
        }

        // Greek ids come in four families that differ only in the factory. 'q.' goes through
        // TextUtils2.createQuoteGreek, 'p.' and 'pp.' go through GreekValueColumn.create and
        // createPartition, and 'oc.' goes through the combo GreekColumn. Each family covers DELTA,
        // THETA, GAMMA and VEGA, so 'q.vega' and 'oc.vega' yield different column classes for the
        // same GreekType.
        if (columnId.equals("q.delta")) {
            return TextUtils2.createQuoteGreek(GreekType.DELTA);
        }
        if (columnId.equals("q.theta")) {
            return TextUtils2.createQuoteGreek(GreekType.THETA);
        }
        if (columnId.equals("q.gamma")) {
            return TextUtils2.createQuoteGreek(GreekType.GAMMA);
        }
        if (columnId.equals("q.vega")) {
            return TextUtils2.createQuoteGreek(GreekType.VEGA);
        }
        if (columnId.equals("p.delta")) {
            return GreekValueColumn.create(GreekType.DELTA);
        }
        if (columnId.equals("p.theta")) {
            return GreekValueColumn.create(GreekType.THETA);
        }
        if (columnId.equals("p.gamma")) {
            return GreekValueColumn.create(GreekType.GAMMA);
        }
        if (columnId.equals("p.vega")) {
            return GreekValueColumn.create(GreekType.VEGA);
        }

        // p.xxx.nbbo

        if (columnId.equals("p.bid.nbbo.ec")) {
            // Because matching is exact, these ids must include the full '.nbbo.ec' suffix; a
            // shorter 'p.bid.nbbo' would fall through to the base class.
            return BidNbboColumn.create();
        }
        if (columnId.equals("p.ask.nbbo.ec")) {
            return AskNbboColumn.create();
        }
        if (columnId.equals("p.lst.nbbo.ec")) {
            return LastNbboColumn.create();
        }

        // These three ids map to a create() factory, and their 'pp.' versions further down use
        // createPartition().
        if (columnId.equals("p.in.the.money")) {
            return InTheMoneyColumn.create();
        }
        if (columnId.equals("p.total.bfts")) {
            return TotalBenefitsColumn.create();
        }
        if (columnId.equals("p.opt.act")) {
            return OptionActivityColumn.create();
        }

        //pp.xxx
        if (columnId.equals("pp.delta")) {
            return GreekValueColumn.createPartition(GreekType.DELTA);
        }
        if (columnId.equals("pp.theta")) {
            return GreekValueColumn.createPartition(GreekType.THETA);
        }
        if (columnId.equals("pp.gamma")) {
            return GreekValueColumn.createPartition(GreekType.GAMMA);
        }
        if (columnId.equals("pp.vega")) {
            return GreekValueColumn.createPartition(GreekType.VEGA);
        }

        //pp.xxx.nbbo.ec
        if (columnId.equals("pp.bid.nbbo.ec")) {
            return BidNbboColumn.createPartition();
        }
        if (columnId.equals("pp.ask.nbbo.ec")) {
            return AskNbboColumn.createPartition();
        }
        if (columnId.equals("pp.lst.nbbo.ec")) {
            return LastNbboColumn.createPartition();
        }

        if (columnId.equals("pp.in.the.money")) {
            return InTheMoneyColumn.createPartition();
        }
        if (columnId.equals("pp.total.bfts")) {
            return TotalBenefitsColumn.createPartition();
        }
        if (columnId.equals("pp.opt.act")) {
            return OptionActivityColumn.createPartition();
        }


        // 'oc.b' spells out atws.activity.combo.BidColumn because the simple name BidColumn is
        // imported from atws.shared.ui.table for 'rp.bid'. The combo AskColumn and LastColumn need
        // no qualifier because their names do not clash in this file.
        if (columnId.equals("oc.b")) {
            return atws.activity.combo.BidColumn.create();
        }
        if (columnId.equals("oc.a")) {
            return AskColumn.create();
        }
        if (columnId.equals("oc.l")) {
            return LastColumn.create();
        }
        if (columnId.equals("oc.delta")) {
            return GreekColumn.create(GreekType.DELTA);
        }
        if (columnId.equals("oc.theta")) {
            return GreekColumn.create(GreekType.THETA);
        }
        if (columnId.equals("oc.gamma")) {
            return GreekColumn.create(GreekType.GAMMA);
        }
        if (columnId.equals("oc.vega")) {
            return GreekColumn.create(GreekType.VEGA);
        }
        if (columnId.equals("oc.time.val")) {
            return OptionTimeValueColumn.create();
        }
        // An id not matched above, whether another prefix or a misspelling, is resolved by the
        // columnById of BaseLayoutManager.
        return super.columnById(columnId);
    }
}
