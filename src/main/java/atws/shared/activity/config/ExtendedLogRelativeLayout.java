/*
 * InfoIconLayout preference row that supplies the EXTENDED_LOG_DESCRIPTION string id as its
 * message and 111 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class ExtendedLogRelativeLayout extends InfoIconLayout {

    @Override
    int getMessageId() {
        return AppResources.StringIds.EXTENDED_LOG_DESCRIPTION;
    }

    public ExtendedLogRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 111;
    }
}
