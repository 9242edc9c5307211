/*
 * When an error is reported and unusual-behavior reports are enabled in settings, offers a log
 * report dialog on the current activity.
 */
package atws.shared.app;

import android.app.Activity;
import android.view.View;

import atws.shared.ResourceIds;
import atws.shared.connection.DialogFactory;
import atws.shared.log.LogUploader2;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.localization.AppResources;
import messages.ErrorNotifier;

public class UnusualBehaviorHandler implements ErrorNotifier.ErrorListener {
    @Override
    public void onError() {
        if (ApplicationSettings.instance.isUnusualBehaviorReportEnabled()) {
            final Activity activity = DialogFactory.getCurrentActivity();
            if (activity != null) {
                View view = activity.getWindow().getDecorView();
                if (view != null) {
                    // Posted 200 ms later on the activity's decor view; nothing happens without a
                    // current activity or decor view.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUploader2.showReportDialogWithDescription(activity, true, AppResources.getString(ResourceIds.StringId.UNUSUAL_BEHAVIOR), false);
                        }
                    }, 200L);
                }
            }
        }
    }
}
