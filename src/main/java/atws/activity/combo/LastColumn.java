/*
 * Defines the last-price column, where each call or put cell shows the last price on the first
 * line and the change on the second. Unlike the ask and bid columns, it replaces the changeColor
 * it receives with a color worked out from the change sign and change text through
 * UiUtils.getPriceColorForUpdate.
 */
package atws.activity.combo;

import android.view.Gravity;
import android.view.View;

import fields.FieldIds;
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
 * Last price and change column.
 */
public class LastColumn extends OptionChainColumn {

    /**
     * Same side-column weight resource as the other side columns, read once at class load.
     */
    private static final int sideColumnWeight = AppResources.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends Row> create() {
        TableColumn<Row> column = new LastColumn(sideColumnWeight);
        column.setSortPriority(R.layout.option_chain_text_cell);
        return column;
    }

    public LastColumn(int weight) {
        super("oc.l", weight,  Gravity.RIGHT, 0, AppResources.getString(R.string.LAST));
    }

    @Override
    public Integer[] getFieldIds() {
        // The strike field is requested along with the last price; the change and its sign are
        // read through OptionChainData getters without their own ids here.
        return new Integer[]{FieldIds.STRIKE, FieldIds.LAST};
    }

    @Override
    public CellViewHolder createHolder(View view, final boolean isCall, ColorResolver colorResolver) {
        return new OptionChainViewHolder(view, isCall, colorResolver) {

            @Override
            void applyColors(OptionChainData data, int defaultColor, int changeColor) {
                String changeSign = data.getLastSign(isCall);
                String change = data.getLastChange(isCall);
                String value = AppLog.formatDisplay(data.getLastPrice(isCall));
                // Here the price, not a size, is paired into the content description under the
                // last column key.
                UiUtils.setContentDescriptionPair(view, value, "OPTION_CHAIN_LAST_COLUMN");
                primaryText.setTextColor(defaultColor);
                primaryText.setText(value);
                secondaryText.setText(AppLog.formatDisplay(change));
                // The changeColor parameter is overwritten, so the caller's value has no effect on
                // this cell; the color is computed from the sign and change text with the holder's
                // context.
                changeColor = UiUtils.getPriceColorForUpdate(changeSign, change, context);
                secondaryText.setTextColor(changeColor);
                OptionChainCellBinder.bind(data, isCall, view, colorResolver);
            }
        };
    }
}
