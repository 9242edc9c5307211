/*
 * Draws the cash row of the portfolio table in one left-aligned column under the localized SYMBOL
 * header. The public constructor gives the column id "p.cash" and createPartitionRow gives
 * "pp.cash". Each cell view gets a CashViewHolder, whose bind fills a currency label and a market
 * value line from the row's SymbolInfo and its position.
 */
package atws.activity.portfolio;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.fix.OrderNode;
import app.fix.SymbolInfo;
import app.table.Row;

import atws.activity.partitions.PartitionedRowType;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

/**
 * The fixed width of 100 and the COLUMN_0 view id are the same for both ids, so the two variants
 * differ only by the id string.
 */
public class PortfolioCashRow extends TableColumn {

    public PortfolioCashRow() {
        this("p.cash");
    }

    private PortfolioCashRow(String id) {
        super(id, 100, Gravity.LEFT, R.id.COLUMN_0, new String[]{AppResources.getString(R.string.SYMBOL)});
    }

    /**
     * Partition variant: the same cell layout and binding as the public constructor, under the
     * separate id "pp.cash".
     */
    public static PortfolioCashRow createPartitionRow() {
        return new PortfolioCashRow("pp.cash");
    }

    @Override
    public CellViewHolder createHolder(View view) {
        // The holder caches its child views once, so bind only sets text, color and visibility on
        // them.
        return new CashViewHolder(view, getWidthWeight());
    }

    private static class CashViewHolder extends PartitionedRowType.PartitionedRowViewHolder {

        private final TextView symbolView;
        private final PrivacyModeTextView marketValueView;
        private final TextView marketValueCaption;

        CashViewHolder(View view, int widthWeight) {
            super(view);
            symbolView = (TextView) view.findViewById(R.id.SYMBOL);
            // The symbol and market value views are null-checked before their content description
            // is set from the text they hold at inflation time.
            if (symbolView != null) {
                UiUtils.setContentDescriptionPair(symbolView, symbolView.getText().toString(), "SYMBOL");
            }

            marketValueView = (PrivacyModeTextView) view.findViewById(R.id.MARKET_VALUE);
            if (marketValueView != null) {
                UiUtils.setContentDescriptionPair(marketValueView, marketValueView.getText().toString(), "MARKET_VALUE");
            }

            marketValueCaption = (TextView) view.findViewById(R.id.MARKET_VALUE_CAPTION);
            // The caption's content description comes from the MARKET_VALUE string resource rather
            // than from its text.
            UiUtils.setContentDescriptionRes(marketValueCaption, R.string.MARKET_VALUE, "MARKET_VALUE_CAPTION");
        }

        @Override
        public String toString() {
            return "PortfolioCashViewHolder[rowType=" + getRowType() + "]";
        }

        @Override
        public void bind(Row row) {
            super.bind(row);
            // Rows that are not SymbolInfo get only the base binding, and the cash views keep
            // whatever they showed before.
            if (row instanceof SymbolInfo) {
                SymbolInfo symbolInfo = (SymbolInfo) row;
                OrderNode position = symbolInfo.getPosition();
                if (position == null) {
                    // With no position the alert is logged and all three views are left unchanged.
                    AppLog.logAlert("no position for row: " + row);
                } else {
                    String groupId = symbolInfo.getGroupId();
                    String currencyLabel = UiUtils.getCashRowLabel(groupId);
                    symbolView.setText(currencyLabel);

                    String account = position.getAccount();
                    // A non-empty account string is shown as the value, colored by getPriceColor
                    // of that same string, set in italics when the position is expired, and shown
                    // with its caption. Otherwise the text is cleared and the caption is set to
                    // GONE, so it takes no space.
                    if (AppLog.isNotEmpty(account)) {
                        marketValueView.setText(account);
                        marketValueView.setTextColor(UiUtils.getPriceColor(position.getAccount(), getContext()));
                        marketValueView.setTypeface(null, position.isExpired() ? Typeface.ITALIC : Typeface.NORMAL);
                        marketValueCaption.setVisibility(View.VISIBLE);
                    } else {
                        marketValueView.setText("");
                        marketValueCaption.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
