/*
 * InfoIconLayout preference row that supplies the TICK_COLOR_SCHEMA_INFO string id as its message
 * and 149 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class InvertedTickColorsRelativeLayout extends InfoIconLayout {
    @Override
    int getMessageId() {
        return AppResources.StringIds.TICK_COLOR_SCHEMA_INFO;
    }

    public InvertedTickColorsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 149;
    }
}
