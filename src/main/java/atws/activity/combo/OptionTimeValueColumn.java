/*
 * Defines the option chain column for the time value percent of each option. create builds it with
 * the shared side column weight, and the constructor sets its id, right alignment and translated
 * title. Each holder draws the value of its own side (call or put). It shows the value in the
 * default color, then hands the cell to the shared option chain binder.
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
 * Time value column: the part of the option's price above its intrinsic value, in percent.
 */
public class OptionTimeValueColumn extends OptionChainColumn {

    /**
     * Read from resources once, when the class loads, so every column made by create shares this
     * weight.
     */
    private static final int sideColumnWeight = AppResources.getInteger(R.integer.side_column_weight);

    public static TableColumn<? extends Row> create() {
        TableColumn<Row> column = new OptionTimeValueColumn(sideColumnWeight);
        column.setSortPriority(R.layout.option_chain_text_cell);
        return column;
    }

    public OptionTimeValueColumn(int weight) {
        super("oc.time.val", weight, Gravity.RIGHT, 0, AppResources.getString(R.string.TIME_VALUE));
        initDefaults();
    }

    @Override
    public Integer[] getFieldIds() {
        // The column asks for this single market data field, and the holder reads it back from the
        // row data.
        return new Integer[]{FieldIds.TIME_VALUE_PCT};
    }

    @Override
    public CellViewHolder createHolder(View view, final boolean isCall, ColorResolver colorResolver) {
        return new OptionChainViewHolder(view, isCall, colorResolver) {

            @Override
            void applyColors(OptionChainData data, int defaultColor, int changeColor) {
                // The percent is read for this holder's side, so one column class serves both the
                // call and the put lists.
                String value = AppLog.formatDisplay(data.getTimeValuePct(isCall));
                UiUtils.setContentDescriptionPair(view, value, "OPTION_CHAIN_TIME_VALUE_COLUMN");
                primaryText.setText(value);
                primaryText.setTextColor(defaultColor);
                // Runs after the text and color are set, so the shared binder does its work on the
                // cell last.
                OptionChainCellBinder.bind(data, isCall, view, colorResolver);
            }
        };
    }
}
