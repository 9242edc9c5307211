/*
 * Wraps one Order as a row of the trades table and derives its display text from the order's
 * fields. The title comes from the symbol and first contract description, and the subtitle from
 * the second description or the listing exchange. The date comes from the last trade time, and the
 * side gives both a MessageType and a colour. NoDataRow is the same row type with no order; it
 * carries a message and an index and returns false from isDataRow, so callers can tell it apart.
 */
package atws.activity.trades;

import android.content.Context;

import app.control.MessageType;
import app.core.AppLog;
import app.core.DateTimeUtils;
import app.orders.Order;
import app.orders.OrderProvider;
import ar.valsarex.ConnectionInfo;
import app.table.OrderRow;
import app.table.Row;

import atws.shared.connection.TextFormatter;
import atws.shared.row.ToggleState;
import atws.shared.ui.table.ChartCellData;
import atws.shared.util.UiUtils;

import java.util.Calendar;

/**
 * Execution Data Table Row
 */
public class TradesTableRow extends Row<ChartCellData,ConnectionInfo> implements OrderProvider, TextFormatter
{
    /**
     * One Calendar is shared by every row and reused for time formatting.
     */
    private static final Calendar calendar = Calendar.getInstance();

    private final MessageType tradeSide;
    private String cachedText;
    private final Order data;

    @Override
    public Order getOrder()
    {
        return data;
    }

    public MessageType getTradeSide()
    {
        return tradeSide;
    }

    public TradesTableRow( Order data )
    {
        this.data = data;
        // The side code is decoded once here; a null order or a null side leaves tradeSide null.
        this.tradeSide = (data == null || data.getSide() == null) ? null : MessageType.fromCode( data.getSide() );
    }

    @Override
    public String getSymbol()
    {
        // Only the combined currency-pair text is cached; the other branches are recomputed on
        // each call.
        if( !AppLog.isEmpty( cachedText ) ) {
            return cachedText;
        }

        final String cd1 = data.getContractDescription1();
        final String symbol = data.getSymbol();

        if (AppLog.isEmpty( cd1 )) {
            return symbol;
        }

        // For a currency pair, symbol "EUR" and description "USD" give "EUR USD"; for any other
        // security type only the description is shown.
        if( AppLog.isNotEmpty( symbol ) && OrderRow.isCurrencyPair( data.getSecurityType() ) ) {
            cachedText = symbol + " " + cd1;
            return cachedText;
        }
        else {
            return cd1;
        }
    }

    public CharSequence getSubtitle()
    {
        final String contractDescription2 = data.getContractDescription2();
        return AppLog.isEmpty( contractDescription2 ) ? data.getListingExchange() : contractDescription2;
    }

    public String getDateText()
    {
        return DateTimeUtils.formatTimeSeconds( data.getLastTradeTime(), calendar );
    }

    public int getSideColor( Context context )
    {
        return UiUtils.getPnlColorForCode( data.getSide(), context );
    }

    public String getSymbol2()
    {
        return data.getExecutionId();
    }

    /**
     * String representation for debugging
     */
    @Override
    public String toString()
    {
        return "TradesTableRow[" + getSymbol() + ", TradeRow=" + isDataRow() + "]";
    }

    @Override
    public String formatTitle( int columnIndex, ToggleState state ) {
        // Column text comes straight from the order by column index; a row without an order
        // returns null.
        return data != null ? data.getFieldValue( columnIndex ) : null;
    }

    public boolean isDataRow() {
        return true;
    }

    // row without trade data, carrying a message
    public static class NoDataRow extends TradesTableRow {
        private int index;
        private String m_message;

        public String getMessage() {
            return m_message;
        }

        NoDataRow( String message ) {
            super( null );
            m_message = message;
            // A row made without an index reports index 0.
            index = 0;
        }
        NoDataRow( String message, int index ) {
            this( message );
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public boolean isDataRow() {
            return false;
        }

        @Override
        public String toString() {
            return "TradesTableRow.NoDataRow[]";
        }
    }
}
