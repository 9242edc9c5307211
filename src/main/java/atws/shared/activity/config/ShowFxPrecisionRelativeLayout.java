/*
 * InfoIconLayout preference row that supplies the SHOW_FX_PRECISION_DESCRIPTION string id as its
 * message and 75 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class ShowFxPrecisionRelativeLayout extends InfoIconLayout {

    public ShowFxPrecisionRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getMessageId() {
        return AppResources.StringIds.SHOW_FX_PRECISION_DESCRIPTION;
    }

    @Override
    int getDialogId() {
        return 75;
    }
}
