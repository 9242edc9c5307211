/*
 * Operations a web app consumer offers: unsubscribing, loading a URL, sending JSON or HTTP
 * responses and stopping the loading animation. WebDrivenFragment implements it.
 */
package atws.activity.webdrv;

import android.content.res.Resources;

public interface WebDrivenHost {

    void unsubscribe();

    Resources getResources();

    String webViewData();

    void loadWebViewData(String url);

    void sendToWebApp(String jsonString);

    void stopLoadingAnimation();

    void sendHttpResponseToWebApp(String httpResponse);

}
