/*
 * InfoIconLayout preference row whose message id comes from TokenAuthController on each call,
 * whose after_title image is made non-clickable once inflated, and whose dialog id is 129.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import atws.shared.localization.AppResources;
import atws.shared.auth.token.TokenAuthController;

public class ReconnectItemRelativeLayout extends InfoIconLayout {
    @Override
    int getMessageId() {
        // The message id is the int that TokenAuthController.isDeviceCredentialSet() returns when
        // asked, not a fixed constant.
        return TokenAuthController.isDeviceCredentialSet();
    }

    public ReconnectItemRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Requires the inflated layout to contain an after_title view that is an ImageView.
        final ImageView afterTitle = (ImageView) findViewById(AppResources.ViewIds.after_title);
        afterTitle.setClickable(false);
    }

    @Override
    int getDialogId() {
        return 129;
    }
}
