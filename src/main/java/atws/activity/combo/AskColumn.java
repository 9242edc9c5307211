/*
 * Defines the ask column of the option chain table, where each call or put cell shows the ask
 * price on the first line and the ask size on the second. create builds it with the shared
 * side-column weight. The holder from createHolder rewrites both lines, the content description
 * and the cell binding each time applyColors runs.
 */
package atws.activity.combo;

import android.view.Gravity;
import android.view.View;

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
 * Ask price and size column.
*/
public class AskColumn extends OptionChainColumn {

    /**
     * Read once when the class loads, from the same integer resource the bid, last and Greek
     * columns read, so each column made by create gets that weight.
     */
    private static final int sideColumnWeight = AppResources.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends Row> create() {
        TableColumn<Row> column = new AskColumn(sideColumnWeight);
        column.setSortPriority(R.layout.option_chain_text_cell);
        return column;
    }

    public AskColumn(int weight) {
        super("oc.a", weight, Gravity.RIGHT, 0, AppResources.getString(R.string.ASK));
        // initDefaults runs only after the base constructor has stored the id, weight, gravity and
        // title.
        initDefaults();
    }

    @Override
    public Integer[] getFieldIds() {
        // Both ask fields are requested because applyColors reads the price and the size for every
        // cell.
        return new Integer[]{FieldIds.ASK, FieldIds.ASK_SIZE};
    }

    @Override
    public CellViewHolder createHolder(View view, final boolean isCall, ColorResolver colorResolver) {
        // isCall is captured per holder, so one holder draws either the call half or the put half
        // of a row.
        return new OptionChainViewHolder(view, isCall, colorResolver) {

            @Override
            void applyColors(OptionChainData data, int defaultColor, int changeColor) {
                // Both lines take the buy color when this side's leg has side MessageType.BOOLEAN;
                // otherwise the price uses defaultColor and the size uses changeColor.
                boolean drawBuyPrice = data.getLeg(isCall).getSide() == MessageType.BOOLEAN;
                primaryText.setText(AppLog.formatDisplay(data.getAskPrice(isCall)));
                primaryText.setTextColor(drawBuyPrice ? buyColor : defaultColor);

                String sizeLabel = normalizeNumber(data.getAskSize(isCall));
                // The size text, not the price, is what goes into the view's content description
                // under the ask column key.
                UiUtils.setContentDescriptionPair(view, sizeLabel, "OPTION_CHAIN_ASK_COLUMN");
                secondaryText.setText(sizeLabel);
                secondaryText.setTextColor(drawBuyPrice ? buyColor : changeColor);
                OptionChainCellBinder.bind(data, isCall, view, colorResolver);
            }
        };
    }
}
