/*
 * InfoIconLayout preference row that supplies the ROLLING_TIME_ZONE_TIP string id as its message
 * and 114 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class RollingTimeZonePrefLayout extends InfoIconLayout {

    @Override
    int getMessageId() {
        return AppResources.StringIds.ROLLING_TIME_ZONE_TIP;
    }

    public RollingTimeZonePrefLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 114;
    }

}
