/*
 * Supplies the PDF intro image source to the shared ad image controller and, whenever it
 * unsubscribes, stores that the PDF intro has not been shown.
 */
package atws.activity.pdf;

import atws.activity.image.BaseAdImageController;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.image.AdBrowser;
import atws.shared.persistent.ApplicationSettings;

public class PdfIntroController extends BaseAdImageController<PdfIntroActivity> {

    @Override
    protected AdBrowser getImageLoader() {
        return AdBrowser.PDF_INTRO;
    }

    @Override
    protected void onUnsubscribe() {
        ApplicationSettings.instance.setPdfIntroShown(false);
    }

    public PdfIntroController(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }
}
