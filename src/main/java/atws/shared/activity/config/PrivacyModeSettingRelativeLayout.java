/*
 * InfoIconLayout preference row that supplies the PRIVACY_MODE_SETTING_TOOLTIP_ string id as its
 * message and 150 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class PrivacyModeSettingRelativeLayout extends InfoIconLayout {
    @Override
    int getMessageId() {
        return AppResources.StringIds.PRIVACY_MODE_SETTING_TOOLTIP_;
    }

    public PrivacyModeSettingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 150;
    }
}
