package atws.activity.combo;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.ShadowDialogs;

/** The option chain of a stock: the stand-in's strikes around its price, each with the call's and the put's prices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class OptionChainJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    /**
     * AAPL at 190.25, opened as the contract screen opens its chain: strikes 165, 170, ... with the next expiry's
     * calls at their value in the money plus 1.90 time value (165: 27.15, 185: 7.15) and the puts (195: 6.65).
     */
    @Test
    public void chainShowsStrikesWithCallAndPutPrices() {
        run.login(AppRun.USER, AppRun.PASSWORD);
        run.current().startActivity(OptionChainActivity.getStartActivityIntent(run.current(), "265598@SMART", "AAPL", "OPT", false, Integer.MIN_VALUE));
        OptionChainActivity chain = run.waitForScreen(OptionChainActivity.class, 20);
        List<String> texts = run.waitFor(() -> {
            List<String> shown = AppRun.texts(chain.getWindow().getDecorView());
            return shown.containsAll(Arrays.asList("27.15", "7.15", "6.65")) ? shown : null;
        }, 20);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("165", "185", "27.10", "27.20")));
    }
}
