/*
 * What WebDrivenFragment exposes to the web app processor it builds: activity, web view,
 * subscription, loading labels, destroyed state, handshake trigger and web app type.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public interface WebDrivenView {
    Activity activity();

    WebView webView();

    WebDrivenSubscription subscription();

    boolean destroyed();

    View contentView();

    TextView loadingSign();

    TextView loadingText();

    void sendHandshakeIfNeeded();

    void onPageLoadingFinished();

    WebDrivenWebAppProcessor.WebappType webappType();
}
