/*
 * Controller for the wheel ad banner view. A tap on the banner runs the click callback. The
 * dismiss icon hides the banner, resets the order-wheel ad entry in the user's store when a store
 * exists, and then runs the dismiss callback.
 */
package atws.activity.contractdetails;

import android.view.View;

import atws.app.R;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.UiUtils;

public class WheelAdBanner {

    private final View view;
    private final Runnable onDismissListener;

    public WheelAdBanner(View view, final Runnable onClickListener, Runnable onDismissListener) {
        this.view = view;
        this.onDismissListener = onDismissListener;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.run();
            }
        });

        // The layout must contain the dismiss icon, or the next call fails on a null view.
        View dismiss = view.findViewById(R.id.wheel_ad_dismiss_icon);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setVisibleAnimated(boolean value) {
        // Only VISIBLE counts as shown, so a view that is INVISIBLE and asked to hide stays
        // INVISIBLE instead of becoming GONE.
        if (value == (view.getVisibility() == View.VISIBLE)) {
            return;
        }
        UiUtils.setVisibleOrGone(view, value);
    }

    public void dismiss() {
        view.setVisibility(View.GONE);
        PersistentStore persistentStore = UserPersistentStorage.getStore();
        // With no user store, the reset is skipped but the banner is still hidden and the dismiss
        // callback still runs.
        if (persistentStore != null) {
            persistentStore.resetOrderWheelAd();
        }
        onDismissListener.run();
    }
}
