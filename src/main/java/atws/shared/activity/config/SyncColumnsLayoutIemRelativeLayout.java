/*
 * InfoIconLayout preference row that supplies the SYNC_COLUMNS_LAYOUT_DESCRIPTION string id as its
 * message and 80 as its dialog id; both values are fixed.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.localization.AppResources;

public class SyncColumnsLayoutIemRelativeLayout extends InfoIconLayout {
    @Override
    int getMessageId() {
        return AppResources.StringIds.SYNC_COLUMNS_LAYOUT_DESCRIPTION;
    }

    public SyncColumnsLayoutIemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getDialogId() {
        return 80;
    }
}
