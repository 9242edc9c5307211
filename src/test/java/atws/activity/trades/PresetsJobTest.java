package atws.activity.trades;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import atws.activity.config.SettingsJobTest;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.AppRun;
import atws.app.ShadowDialogs;

/**
 * The server allows trading settings: the settings' Trading settings open the presets web app, whose page gets the
 * user's order presets from the server (a stock order a day's limit order of 100); a size of 200 that the page saves is
 * kept by the server, which hands the page the presets as they now are.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class PresetsJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void tradingSettingsShowAndSaveThePresets() throws Exception {
        run.server.getState().features.add("TRADING_SETTINGS_ENABLED");
        run.login(AppRun.USER, AppRun.PASSWORD);
        SettingsJobTest.pressSetting(run, "TRADING_SETTINGS");
        TradingSettingsActivity screen = run.waitForScreen(TradingSettingsActivity.class, 20);
        ShadowWebView page = run.loadWebApp(screen, "settings");
        String script = run.script(page, "presets");
        assertTrue(script, script.contains("{\"STK\":{\"order_type\":\"LMT\",\"size\":\"100\",\"tif\":\"DAY\"}}"));

        ((WebDrivenWebAppProcessor) page.getJavascriptInterface("native"))
                .sendToNativeApp("{\"action\":\"user_input\",\"data\":{\"sec_type\":\"STK\",\"size\":\"200\"}}");
        script = run.script(page, "response");
        assertTrue(script, script.contains("{\"STK\":{\"order_type\":\"LMT\",\"size\":\"200\",\"tif\":\"DAY\"}}"));
    }
}
