/*
 * Supplies the REST web app fragment with a subscription and points that subscription at the URL
 * parameters passed in the fragment's arguments.
 */
package atws.activity.webdrv.restapiwebapp;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.SubscriptionManager;

/**
 * Fragment for the REST web app; it reuses a subscription registered under restWebAppKey if one
 * exists.
 */
public class RestWebAppFragment extends WebDrivenFragment<RestWebAppSectionSubscription2> {    
	
    @Override
    public WebDrivenWebAppProcessor.WebappType webappType() {
        return WebDrivenWebAppProcessor.WebappType.RestApiWebapp;
    }

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        // Whether the subscription is reused or new, replaceLogic is always called, with null when
        // there are no arguments or no parameters.
        WebDrivenSubscription res = (WebDrivenSubscription) locateSubscription(SubscriptionManager.restWebAppKey);
        RestWebAppSectionSubscription2 webApp = res != null ? (RestWebAppSectionSubscription2)res : newSubscriptionInstance();
        Bundle extras = getArguments();
        WebAppUrlParams wip = extras != null ? (WebAppUrlParams) extras.getParcelable("atws.activity.webapp.url.data") : null;
        webApp.replaceLogic(wip);
        return webApp;
    }

    /**
     * Subclasses can override this to supply a different subscription type when none is
     * registered.
     */
    protected RestWebAppSectionSubscription2 newSubscriptionInstance() {
        return new RestWebAppSectionSubscription2();
    }
}
