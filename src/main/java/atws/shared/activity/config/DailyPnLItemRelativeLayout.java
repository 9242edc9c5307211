/*
 * InfoIconLayout preference row that supplies the PNL_INCLUDE_OPEN_POSITION_HELP string id as its
 * message and 130 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class DailyPnLItemRelativeLayout extends InfoIconLayout {
    @Override
    int getMessageId() {
        return AppResources.StringIds.PNL_INCLUDE_OPEN_POSITION_HELP;
    }

    public DailyPnLItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 130;
    }
}
