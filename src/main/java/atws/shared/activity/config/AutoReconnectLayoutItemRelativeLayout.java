/*
 * InfoIconLayout preference row that supplies the AUTO_RECONNECT_HELP string id as its message and
 * 132 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class AutoReconnectLayoutItemRelativeLayout extends InfoIconLayout {
    @Override
    int getMessageId() {
        return AppResources.StringIds.AUTO_RECONNECT_HELP;
    }

    public AutoReconnectLayoutItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 132;
    }
}
