/*
 * InfoIconLayout preference row that supplies the PNL_INCLUDE_OPEN_POSITION string id as its
 * message and 92 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class IncludeOpenPosRelativeLayout extends InfoIconLayout {
    @Override
    int getMessageId() {
        return AppResources.StringIds.PNL_INCLUDE_OPEN_POSITION;
    }

    public IncludeOpenPosRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 92;
    }
}
