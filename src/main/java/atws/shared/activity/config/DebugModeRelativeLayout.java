/*
 * InfoIconLayout preference row that supplies the DEBUG_MODE_DESCRIPTION string id as its message
 * and 112 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class DebugModeRelativeLayout extends InfoIconLayout {
    @Override
    int getMessageId() {
        return AppResources.StringIds.DEBUG_MODE_DESCRIPTION;
    }

    public DebugModeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 112;
    }
}
