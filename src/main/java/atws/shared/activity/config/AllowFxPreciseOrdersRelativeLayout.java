/*
 * InfoIconLayout preference row that supplies the ALLOW_FX_PRECISE_ORDERS_DESCRIPTION string id as
 * its message and 90 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class AllowFxPreciseOrdersRelativeLayout extends InfoIconLayout {

    public AllowFxPreciseOrdersRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getMessageId() {
        return AppResources.StringIds.ALLOW_FX_PRECISE_ORDERS_DESCRIPTION;
    }

    @Override
    int getDialogId() {
        return 90;
    }
}
