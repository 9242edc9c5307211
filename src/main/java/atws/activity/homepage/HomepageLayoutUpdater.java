/*
 * Switches the homepage from its loading state to the web app: the web view appears and the
 * loading sign and text are hidden.
 */
package atws.activity.homepage;

import android.view.View;

import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.shared.util.UiUtils;

public class HomepageLayoutUpdater extends WebDrivenWebAppProcessor {

    public HomepageLayoutUpdater(HomepageView host) {
        super(host);
    }

    @Override
    protected void showWebAppView() {
        UiUtils.setVisibleOrGone(host.webView(), true);
        // The constructor only accepts a HomepageView host, so these casts hold.
        UiUtils.setVisibleOrGone(((HomepageView) host).accountChooserContainer(), ((HomepageView) host).showAccountChooser());
        UiUtils.setVisibleOrGone((View) host.loadingSign(), false);
        UiUtils.setVisibleOrGone((View) host.loadingText(), false);
    }
}
