/*
 * InfoIconLayout preference row that supplies the SIMPLIFIED_USER_INTERFACE_HELP string id as its
 * message and 118 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class BasicDisplayModeItemRelativeLayout extends InfoIconLayout {

    public BasicDisplayModeItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getMessageId() {
        return AppResources.StringIds.SIMPLIFIED_USER_INTERFACE_HELP;
    }

    @Override
    int getDialogId() {
        return 118;
    }
}
