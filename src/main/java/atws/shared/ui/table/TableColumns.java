/*
 * Defines the instrument column of order tables and two cell holders for order rows.
 * InstrumentCell binds only unselected OrderRow rows. It resets the name view's size and style,
 * builds the symbol from the row's formatted text plus the exchange for expired rows, and sets the
 * exchange label except for forex. It then sets the name text and its color by security type
 * through bindText. TextCellHolder shows any order row's label with HTML turned into plain text
 * and picks a color for special symbols.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.table.OrderRow;
import app.table.Row;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.localization.AppResources.DimenIds;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.localization.AppResources;
import app.core.AppLog;
import atws.shared.util.UiUtils;
import app.core.HtmlFormatter;
import app.prompt.SecType;

public class TableColumns extends TableColumn {

    /**
     * Pixel sizes read once when the class loads; bindRow decides which of the two sizes a row
     * gets.
     */
    private static final int ordersFontSize = AppResources.getDimensionPixels(DimenIds.orders_font_size);
    private static final int ordersExchangeFontSize = AppResources.getDimensionPixels(DimenIds.orders_exchange_font_size);

    public TableColumns() {
        this(50, AppResources.getString(StringIds.INSTRUMENT));
    }

    public TableColumns(int width, String... text) {
        super(width, Gravity.LEFT, ViewIds.COLUMN_0, text);
    }

    @Override
    public CellViewHolder createHolder(View view) {
        return new InstrumentCell(view);
    }

    public static class InstrumentCell extends SymbolCell {

        /**
         * Defaults to true. Only the three-argument constructor can turn it off, and it affects
         * only the font size of expired rows.
         */
        private boolean largeFontEnabled = true;

        public InstrumentCell(View view, int width) {
            super(view, width);
        }

        protected InstrumentCell(View view) {
            this(view, 95);
        }

        public InstrumentCell(View view, int width, boolean enableLargeFont) {
            this(view, width);
            largeFontEnabled = enableLargeFont;
        }

        @Override
        public void bindRow(Row row) {
            if (row instanceof OrderRow && !row.isSelected()) {
                OrderRow orderRow = (OrderRow) row;
                boolean expired = row.isExpired();

                TextView name = getSymbolView2();
                // Only a FixedColumnTextView gets a size. Expired rows with large fonts enabled
                // use the exchange font size, and all other rows use the orders font size.
                if (name instanceof FixedColumnTextView) {
                    ((FixedColumnTextView) name).textSize(expired && largeFontEnabled ?
                            ordersExchangeFontSize : ordersFontSize);
                }

                ViewGroup.LayoutParams layoutParams = name.getLayoutParams();
                // Margin, typeface and line count are reset on every bind because a reused view
                // may still carry another row's settings.
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) layoutParams).leftMargin = 0;
                }
                name.setTypeface(null, Typeface.NORMAL);
                // Expired rows may wrap over up to 100 lines, and others stay on one; bindText
                // sets the same limit again.
                name.setMaxLines(expired ? 100 : 1);

                setExchangeVisibility(expired ? View.GONE : View.VISIBLE);


                StringBuilder buf = new StringBuilder(AppLog.orEmpty(orderRow.formatText(false)));

                // For an expired row, the exchange from getExchange(true) is appended after a
                // space, so text T and exchange E give "T E". An empty exchange adds nothing.
                if (orderRow.isExpired()) {
                    String exchange = orderRow.getSource().getExchange(true);
                    if (!AppLog.isNullOrEmpty(exchange)) {
                        buf.append(" ").append(AppLog.isNullOrEmpty(exchange) ? "" : exchange);
                    }
                }

                setSymbol(buf.toString());
                setSymbolColor(getPrimaryTextColor());

                // The label uses getExchange(false), unlike the symbol suffix above. A forex row
                // or an empty exchange clears the label.
                String exchange = orderRow.getSource().getExchange(false);
                if (AppLog.isNotEmpty(exchange)) {
                    if (!SecType.FOREX.getCode().equals(orderRow.getSource().getSecType())) {
                        setExchange(exchange);
                        setExchangeColor(getSecondaryTextColor());
                    } else {
                        setExchange("");
                    }
                } else {
                    setExchange("");
                }
                // Runs last, so the name view's text and color are set after the symbol and
                // exchange are in place.
                bindText(orderRow);
            }
        }

        protected void bindText(OrderRow orderRow) {
            TextView name = getSymbolView2();

            name.setMaxLines(orderRow.isExpired() ? 100 : 1);
            // A null name becomes empty before HTML is converted to plain text.
            String text = AppLog.orEmpty(orderRow.getName());
            name.setText(HtmlFormatter.htmlToText(text));

            final String secType = orderRow.getSource().getSecType();
            // The color comes from getColorFor for the row's security type and is applied on every
            // bind.
            name.setTextColor(getColorFor(secType));
        }
    }

    /**
     * A cell of one line of text of an order row, its label by default; a row of another kind leaves the cell
     * as it is.
     */
    public static class TextCellHolder extends WidthLimitedCell {
        private final int m_secondaryTextColor;

        public TextCellHolder(View view) {
            super(view, ViewIds.TEXT, Integer.MAX_VALUE);
            // Without a view, the secondary color falls back to the primary text color, so
            // colorFor then gives the same color for every symbol.
            m_secondaryTextColor = view != null ? UiUtils.getThemeColorForView(view, ColorIds.secondary_text) : getTextColor();
        }

        /**
         * Special symbols (of an exchange or a security type) in the secondary color, all others in the primary
         * one, as in SymbolCell.
         */
        protected int colorFor(String exchange) {
            return OrderRow.isSpecialSymbol(exchange) ? m_secondaryTextColor : getTextColor();
        }

        @Override
        public void bind(Row row) {
            if (row instanceof OrderRow) {
                bind((OrderRow) row);
            }
        }

        protected void bind(OrderRow row) {
            // HTML in the label is turned into plain text, and a null label shows as empty.
            getTextView().setText(HtmlFormatter.htmlToText(AppLog.orEmpty(row.getLabel())));
        }
    }
}
