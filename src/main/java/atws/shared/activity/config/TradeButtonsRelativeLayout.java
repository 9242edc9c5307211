/*
 * InfoIconLayout preference row that supplies the TRADE_BUTTON_SELL_BUY_HELP string id as its
 * message and 136 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class TradeButtonsRelativeLayout extends InfoIconLayout {

    public TradeButtonsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getMessageId() {
        return AppResources.StringIds.TRADE_BUTTON_SELL_BUY_HELP;
    }

    @Override
    int getDialogId() {
        return 136;
    }
}
