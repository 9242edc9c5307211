/*
 * Hosts the REST web app in a full-screen fragment opened from a section's "more" link.
 * createIntent packs the URL parameters into an extra under "atws.activity.webapp.url.data".
 * createFragment hands all intent extras to the fragment, and onCreateGuarded reads the same extra
 * to set the toolbar title. The navigation button behaves as back rather than opening a menu.
 */
package atws.activity.webdrv.restapiwebapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.app.R;

public class RestWebAppActivity<T extends RestWebAppSectionSubscription2> extends WebDrivenFragmentActivity<T> {

    @Override
    protected WebDrivenFragment<T> createFragment() {
        WebDrivenFragment res = new RestWebAppFragment();
        // The fragment reads its WebAppUrlParams from these arguments, so the extra key must match
        // on both sides.
        res.setArguments(getIntent().getExtras());
        return res;
    }


    /**
     * The symbol becomes the title and the exchange becomes the extra parameter; SINGLE_TOP reuses
     * this activity if it is already at the top of the task instead of stacking a copy.
     */
    public static Intent createIntent(Context context, String host, String relUrl, String assetFileName, int conId, String symbol, String exchange) {
        Intent intent = new Intent(context, RestWebAppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("atws.activity.webapp.url.data",
                new WebAppUrlParams()
                    .setBaseUrl( host)
                    .setRelUrl(relUrl)
                    .setAssetFileName(assetFileName)
                    .setConid(conId)
                    .setTitle(symbol)
                    .setExtraParam(exchange));
        return intent;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        WebAppUrlParams wip = getIntent().getParcelableExtra("atws.activity.webapp.url.data");
        String title = (wip != null)? wip.getTitle() : null;
        // The title is rendered as HTML, so any markup in the symbol is interpreted.
        if (AppLog.isNotEmpty(title)) {
            ((TextView)getTwsToolbar().getTitleView()).setText(Html.fromHtml(title));
        }
    }

    @Override
    protected void setupNavMenuClickListener() {
        // the back of activity will exit from Web App.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

}
