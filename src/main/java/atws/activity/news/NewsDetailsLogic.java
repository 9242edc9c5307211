/*
 * Details logic for one news item, identified by an id and a symbol subscription key, that
 * subscribes itself through SubscriptionManager when data is requested. Once subscribed, it hides
 * the bound NewsDetailsActivity's open-in-PDF-viewer button on the UI thread and then hands off to
 * the base class. On bind, it routes loaded details to that activity's view logic.
 */
package atws.activity.news;

import android.app.Activity;
import android.view.View;

import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.news.BaseDetailsLogic;
import atws.shared.util.UiUtils;

public class NewsDetailsLogic extends BaseDetailsLogic {

    private boolean pdfViewerEnabled = false;

    @Override
    public boolean isLoaded() {
        return pdfViewerEnabled;
    }

    /**
     * The flag set here is the value isLoaded reports.
     */
    @Override
    public void setActive(boolean pdfViewerEnabled) {
        this.pdfViewerEnabled = pdfViewerEnabled;
    }

    public NewsDetailsLogic(String newsId, BaseSubscription.SubscriptionKey symbolKey) {
        super(newsId, symbolKey);
    }

    @Override
    protected void requestData() {
        SubscriptionManager.addSubscription(this);
    }

    @Override
    protected void unregisterActivity(Activity activity) {
        super.unregisterActivity(activity);
        // The type check runs after the base unregister, so an activity of the wrong type is
        // rejected only after unregistering is done.
        if (!(activity instanceof NewsDetailsActivity)) {
            throw new IllegalArgumentException(activity + " has wrong type. Is expected NewsDetailsActivity");
        }
    }

    @Override
    protected void onBindActivity(Activity activity) {
        // The activity's view logic receives the loaded details.
        setDetailsListener(((NewsDetailsActivity) activity).viewLogic());
    }

    @Override
    protected void onSubscribed() {
        final Activity activity = getActivity();
        if (activity instanceof NewsDetailsActivity) {
            final View view = ((NewsDetailsActivity) activity).openInPDFViewerButton();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtils.setVisibleOrGone(view, false);
                }
            });
        }
        super.onSubscribed();
    }
}
