/*
 * Builds the centre column of the option chain, between the call and put data. It shows the strike
 * label and tints the cell background by the sides of that row's call and put legs.
 * createRowHolder resolves the three tint colors once per holder from the given ColorResolver. The
 * holder's applyColors then sets the text, the content description and the background.
 */
package atws.activity.combo;

import android.view.Gravity;
import android.view.View;

import fields.FieldIds;
import app.control.MessageType;
import app.table.Row;
import atws.app.R;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainData;
import combo.LegContract;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BaseDataColumn;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

/**
 * Strike column between call and put data.
 * Its background shows the sides of the selected call and put legs.
*/
public class StrikeColumn extends BaseDataColumn {

    /**
     * Uses its own weight resource, separate from the side-column weight the other columns share.
     */
    private static final int strikeColumnWeight = AppResources.getInteger(R.integer.strike_column_weight);

    public static TableColumn<? extends Row> create() {
        TableColumn<Row> column = new StrikeColumn(strikeColumnWeight);
        column.setSortPriority(R.layout.option_chain_middle_cell);
        return column;
    }

    public StrikeColumn(int weight) {
        // Centered, with an empty title and column id oc.s.
        super("oc.s", weight, Gravity.CENTER, Gravity.NO_GRAVITY, "");
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{FieldIds.STRIKE};
    }

    @Override
    public CellViewHolder createHolder(View view) {
        // This resolver returns 0 for every attribute, so the three tint colors resolve to 0 in
        // holders made through this method.
        return createRowHolder(view, new ColorResolver() {@Override public int resolve(int colorAttr) {
            return 0;
        }});
    }

    public CellViewHolder createRowHolder(View view, ColorResolver colorResolver) {

        // Resolved once when the holder is created, not on each update.
        final int buyBlueColor = colorResolver.resolve(R.attr.buy_blue_5);
        final int commonRedColor  = colorResolver.resolve(R.attr.common_red_5);
        final int buySellColor = colorResolver.resolve(R.attr.buy_sell_color);

        // isCall is passed as false because this holder reads both legs itself instead of one
        // side.
        return new OptionChainViewHolder(view, false, colorResolver, false) {

            @Override
            void applyColors(OptionChainData data, int defaultColor, int changeColor) {
                String strike = data.getStrikeLabel();
                primaryText.setText(strike);
                UiUtils.setContentDescriptionPair(view, strike, "OPTION_CHAIN_MIDDLE_COLUMN");
                colorBackground(data,view);
            }

            private void colorBackground(OptionChainData data, View view) {
                LegContract callLeg = data.getLeg(true);
                LegContract putLeg  = data.getLeg(false);

                // Example: a call leg with side BOOLEAN and a put leg with side STRING give 1 | 2
                // = 3, the buy-sell color; two BOOLEAN legs give 1, the blue color; no marked
                // sides give 0, transparent.
                int color;
                // bit 1 marks a buy side, bit 2 a sell side
                switch (sideValue(callLeg.getSide()) | sideValue(putLeg.getSide())) {
                    case 2:
                        color = commonRedColor;
                        break;
                    case 1:
                        color = buyBlueColor;
                        break;
                    case 3:
                        color = buySellColor;
                        break;
                    default:
                        // Reached only when neither leg is BOOLEAN or STRING, since the OR of two
                        // values in 0..2 can only be 0..3.
                        color = AppResources.getColor(android.R.color.transparent);
                        break;
                }
                // The background is set on every update, so a recycled view loses any tint from
                // its earlier row.
                view.setBackgroundColor(color);
            }

            // Maps a leg side to one bit: BOOLEAN to 1, STRING to 2, and anything else, including
            // null, to 0.
            private int sideValue(MessageType side) {
                if(side == MessageType.BOOLEAN) {
                    return 1;
                }else if (side == MessageType.STRING){
                    return 2;
                }
                return 0;
            }
        };
    }
}
