/*
 * Defines the symbol column, which sorts with a string comparator. Its holder shows the partition
 * as the symbol, left empty for forex, in the theme's light text color. A second line shows the
 * display name, or the position's order type when the name is empty and company names are enabled,
 * colored by sec type. A leg arrow is shown only for active rows. The partition variant differs in
 * id, width and header and cell layouts.
 */
package atws.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.fix.SymbolInfo;
import app.prompt.SecType;

import atws.app.R;
import atws.activityhelper.ActivityHelper;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.UiUtils;

public class PortfolioSymbolColumn extends ContractDetailsColumn {

    private static final int portfolioSymbolWidth = AppResources.getInteger(R.integer.portfolio_symbol_width_port);
    private static final int partitionSymbolWidth = AppResources.getInteger(R.integer.partition_portfolio_symbol_width_port);
    
    public PortfolioSymbolColumn() {
        this("p.sy",
                portfolioSymbolWidth,
                R.layout.symbol_header_cell_new,
                R.layout.contract_and_addinfo_new);
    }

    private PortfolioSymbolColumn(String id, int width, int headerLayoutId, int cellLayoutId) {
        super(id, width, headerLayoutId, cellLayoutId);
        // Clicks on this column's header sort the rows as strings.
        setActionHandler(SortComparator.stringComparator);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new SymbolViewHolder(view);
    }

    /**
     * Partition variant with its own width and its own header and cell layouts.
     */
    public static PortfolioSymbolColumn createPartitionSymbolColumn() {
        return new PortfolioSymbolColumn("pp.sy",
                partitionSymbolWidth,
                R.layout.partition_symbol_header_cell,
                R.layout.partition_contract_and_addinfo);
    }

    private static class SymbolViewHolder extends ContractRowHolder {
        /**
         * Gray is the fallback color for the second line when the row has no SecType.
         */
        private final int color = AppResources.getColor(R.color.GRAY);
        private final View arrowView;
        private final int textColor2;

        SymbolViewHolder(View view) {
            super(view);
            arrowView = view.findViewById(R.id.leg_arrow);
            // The symbol color comes from the view's theme attribute light_text, resolved once per
            // holder.
            textColor2 = UiUtils.getThemeColorForView(view, R.attr.light_text);
        }

        @Override
        protected void onBindPosition(SymbolInfo positionInfo) {

            SecType secType = positionInfo.getContract();

            // Forex rows get an empty symbol. A null partition on any other row also becomes the
            // empty string.
            String symText = "";
            if (secType != SecType.FOREX) {
                symText = positionInfo.getPartition();
            }
            setSymbol(symText != null ? symText : "");
            setSymbolColor(textColor2);

            TextView view = getSymbolView2();
            if (view != null) {
                String text = positionInfo.getDisplayName();
                // The order type is used only when the display name is empty and the company name
                // setting is on.
                if (AppLog.isEmpty(text) && ApplicationSettings.instance.isShowCompanyName()) {
                    text = positionInfo.getPosition().getOrderType();
                }
                // Empty text hides the second line with GONE instead of leaving a blank line.
                if (AppLog.isNotEmpty(text)) {
                    view.setVisibility(View.VISIBLE);
                    view.setText(text);
                } else {
                    view.setVisibility(View.GONE);
                }
                view.setTextColor(secType != null ? getColorFor(secType.getCode()) : color);
            }
            // The arrow is visible only for active rows, meaning child rows of PortfolioModel, and
            // is removed from layout otherwise.
            ActivityHelper.setViewVisibleOrGone(arrowView, positionInfo.isActive());
        }
    }
}
