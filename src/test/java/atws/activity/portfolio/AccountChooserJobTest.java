package atws.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;

/** A user of two accounts picks the other one in the portfolio's account chooser, and the portfolio shows its positions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class AccountChooserJobTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void choosingTheOtherAccountShowsItsPositions() {
        run.login("a-jones", "pass123");
        PortfolioActivity screen = run.waitForScreen(PortfolioActivity.class, 20);
        // U7654321 holds IBM 50 at 140.00, last 165.40
        run.waitFor(() -> rows(screen).contains("IBM"), 20);
        assertEquals(List.of("IBM", "50", "165.40", "8270.00", "140.00", "1270.00"), rows(screen).subList(0, 6));

        screen.findViewById(R.id.acc_spinner).performClick();
        ((View) run.waitFor(() -> AppRun.find(AppRun.dialog(), "U7654322"), 20).getParent()).performClick();

        // U7654322 holds AAPL 5 at 185.00, last 190.25
        run.waitFor(() -> rows(screen).contains("AAPL"), 20);
        assertEquals(List.of("AAPL", "5", "190.25", "951.25", "185.00", "26.25"), rows(screen).subList(0, 6));
        assertFalse(rows(screen).contains("IBM"));
    }

    private static List<String> rows(PortfolioActivity screen) {
        return AppRun.texts(screen.findViewById(R.id.portfolio_list));
    }
}
