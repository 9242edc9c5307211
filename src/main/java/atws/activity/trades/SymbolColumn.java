/*
 * Left-aligned instrument column whose cell shows the row's symbol and, in the ADD_INFO view, the
 * order's listing exchange. It asks for four field ids and has SortComparator.stringComparator set
 * as its action handler. Its holder extends the shared TradeCell, so only the extra text is set
 * here.
 */
package atws.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.table.Row;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.sorting.SortComparator;
import app.core.AppLog;
import app.orders.Order;
import app.prompt.SecType;

public class SymbolColumn extends TradeColumn {

    protected static final int columnWeight = AppResources.getInteger( R.integer.trade_symbol_column_weight );
    
    public SymbolColumn() {
        super( "t.sy", columnWeight, Gravity.LEFT, AppResources.getString( R.string.INSTRUMENT ) );
        setSortPriority( R.layout.contract_and_addinfo_trades_new );
        setContentType( R.id.SYMBOL );
        setActionHandler( SortComparator.stringComparator );
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[] { 1, 15, 16, 19 };
    }

    @Override
    protected String cellText( TradesTableRow rowObj ) {
        CharSequence symbol = rowObj.getSymbol();
        // A null symbol gives null cell text rather than "null".
        return symbol != null ? symbol.toString() : null;
    }
    
    @Override
    public CellViewHolder createHolder(final View itemView) {
        int textViewId = getContentType();
        // The ADD_INFO view is looked up once per holder and reused on each bind.
        final TextView addInfo = (TextView) itemView.findViewById(R.id.ADD_INFO);
        return new TradeCell(itemView, textViewId, getWidthWeight()) {
            
            @Override
            public void bind(Row r) {
                super.bind(r);
                // Starting from an empty string clears text left by an earlier row when this
                // holder is reused.
                String lse = "";
                if (r instanceof TradesTableRow) {
                    TradesTableRow tr = (TradesTableRow) r;
                    Order order = tr.getOrder();
                    if (order != null) {
                        String listingExchange = order.getListingExchange();
                        boolean isForex = SecType.FOREX.getCode().equals(order.getSecurityType());
                        // Forex orders never show the listing exchange, and neither do orders
                        // whose listing exchange is empty.
                        if (AppLog.isNotEmpty(listingExchange) && !isForex)
                            lse = listingExchange;
                    }
                }
                addInfo.setText(lse);
            }
        };
    }
}
