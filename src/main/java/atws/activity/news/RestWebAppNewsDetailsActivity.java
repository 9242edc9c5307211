/*
 * Opens news in a web-app screen. createNewsDetailsIntent packs the URL parameters into the
 * extras, and createFragment hands those same extras to a RestWebAppNewsDetailsFragment as its
 * arguments.
 */
package atws.activity.news;

import android.content.Context;
import android.content.Intent;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.restapiwebapp.RestWebAppActivity;
import atws.activity.webdrv.restapiwebapp.RestWebAppSectionSubscription2;
import atws.activity.webdrv.restapiwebapp.WebAppUrlParams;

/**
 * News details activity hosting a RestWebAppNewsDetailsFragment.
 */
public class RestWebAppNewsDetailsActivity extends RestWebAppActivity {


    public static Intent createNewsDetailsIntent(Context context, WebAppUrlParams params) {
        Intent intent = new Intent(context, RestWebAppNewsDetailsActivity.class);
        // With SINGLE_TOP, an instance already at the top of the task receives the intent instead
        // of a new one being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("atws.activity.webapp.url.data", params);
        intent.putExtra("atws.activity.transparent", true);
        return intent;
    }

    @Override
    protected WebDrivenFragment createFragment() {
        WebDrivenFragment<RestWebAppSectionSubscription2> newsDetailsFragment = new RestWebAppNewsDetailsFragment();
        newsDetailsFragment.setArguments(getIntent().getExtras());
        return newsDetailsFragment;
    }
}
