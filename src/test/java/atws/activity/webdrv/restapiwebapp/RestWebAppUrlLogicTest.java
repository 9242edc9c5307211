package atws.activity.webdrv.restapiwebapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RestWebAppUrlLogicTest {

    private static List<String> load(WebAppUrlParams params) {
        final List<String> loaded = new ArrayList<>();
        RestWebAppUrlLogic logic = new RestWebAppUrlLogic(params.setSkipSsoAuthentication(true), new RestWebAppUrlLogic.UrlLogicCallback() {
            @Override
            public void loadWebViewData(String url) {
                loaded.add(url);
            }

            @Override
            public void onSsoRequestFailed() {
                loaded.add("failed");
            }
        });
        logic.requestSsoAndLoad();
        logic.onSsoError("no session");
        return loaded;
    }

    @Test
    public void webAppWithoutSsoLoadsItsJoinedUrl() {
        assertEquals("[https://h/app/page?u=&t=, failed]",
                load(new WebAppUrlParams().setBaseUrl("https://h/app/").setRelUrl("/page?u={userId}&t={token}")).toString());
        assertEquals("https://h/app/page", load(new WebAppUrlParams().setBaseUrl("https://h/app").setRelUrl("page")).get(0));
        assertEquals("https://h/app?x=1", load(new WebAppUrlParams().setBaseUrl("https://h/app").setRelUrl("?x=1")).get(0));
        assertEquals("https://h/app", load(new WebAppUrlParams().setBaseUrl("https://h/app")).get(0));
    }
}
