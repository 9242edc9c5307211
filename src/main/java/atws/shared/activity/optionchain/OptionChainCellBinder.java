package atws.shared.activity.optionchain;

import android.view.View;

import app.control.MessageType;
import atws.shared.R;
import combo.LegContract;

/**
 * Marks the cell of a side of a strike whose contract is picked as a leg: buy legs blue, sell
 * legs red; a cell of a contract not picked gets no background.
 */
public class OptionChainCellBinder {

    public static void bind(OptionChainData data, boolean isCall, View view, ColorResolver colorResolver) {
        LegContract leg = data.getLeg(isCall);
        MessageType side = leg != null ? leg.getSide() : null;
        if (side == MessageType.BOOLEAN) {
            view.setBackgroundColor(colorResolver.resolve(R.attr.buy_blue_5));
        } else if (side == MessageType.STRING) {
            view.setBackgroundColor(colorResolver.resolve(R.attr.common_red_5));
        } else {
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
    }
}
