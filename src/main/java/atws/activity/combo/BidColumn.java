/*
 * Defines the bid column of the option chain table, where each call or put cell shows the bid
 * price and, below it, the bid size. Its holder paints both lines in the sell color when that
 * side's leg is marked MessageType.STRING. It also overrides row selection so that a tap updates
 * the selection held by the list's OptionChainAdapter.RowAdapter.
 */
package atws.activity.combo;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import fields.FieldIds;
import app.control.MessageType;
import app.core.AppLog;
import app.table.Row;
import atws.app.R;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainCellBinder;
import atws.shared.activity.optionchain.OptionChainData;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

/**
 * Bid price and size column.
 */
public class BidColumn extends OptionChainColumn {

    /**
     * Same side-column weight resource as the ask, last and Greek columns, read once at class
     * load.
     */
    private static final int sideColumnWeight = AppResources.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends Row> create() {
        TableColumn<Row> column = new BidColumn(sideColumnWeight);
        column.setSortPriority(R.layout.option_chain_text_cell);
        return column;
    }

    public BidColumn(int weight) {
        super("oc.b", weight, Gravity.RIGHT, 0, AppResources.getString(R.string.BID));
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.BID, FieldIds.BID_SIZE};
    }

    @Override
    public CellViewHolder createHolder(View view, final boolean isCall, ColorResolver colorResolver) {
        return new OptionChainViewHolder(view, isCall, colorResolver) {

            @Override
            void applyColors(OptionChainData data, int defaultColor, int changeColor) {
                // The sell color applies only when this side's leg has side MessageType.STRING;
                // otherwise the price keeps defaultColor and the size keeps changeColor.
                boolean drawSellColor = data.getLeg(isCall).getSide() == MessageType.STRING;
                primaryText.setText(AppLog.formatDisplay(data.getBidPrice(isCall)));
                primaryText.setTextColor(drawSellColor ? redColor : defaultColor);

                String sizeLabel = normalizeNumber(data.getBidSize(isCall));
                // The size text is what the content description pairs under the bid column key.
                UiUtils.setContentDescriptionPair(view, sizeLabel, "OPTION_CHAIN_BID_COLUMN");
                secondaryText.setText(sizeLabel);
                secondaryText.setTextColor(drawSellColor?redColor:changeColor);
                // Binding runs after the text and colors are set, with the same data, side and
                // color resolver.
                OptionChainCellBinder.bind(data, isCall, view, colorResolver);
            }

            // Selection goes to the adapter's selection object with the list position and checked
            // flag; the cast needs the ListView's adapter to be an OptionChainAdapter.RowAdapter,
            // or a ClassCastException is thrown.
            @Override
            protected void selectItem(ListView listView, int listPosition, boolean checked) {
                ((OptionChainAdapter.RowAdapter) listView.getAdapter()).getSelection().setSelected(listPosition,checked,true);
            }
        };
    }
}
