/*
 * Gives the web-app news fragment a NewsSubscription from the restapiwebapp package, not the
 * NewsSubscription class of this package.
 */
package atws.activity.news;

import atws.activity.webdrv.restapiwebapp.NewsSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription2;

/**
 * Rest web app fragment for news details.
 */
public class RestWebAppNewsDetailsFragment extends RestWebAppFragment {

    @Override
    protected RestWebAppSectionSubscription2 newSubscriptionInstance() {
        return new NewsSubscription();
    }
}
