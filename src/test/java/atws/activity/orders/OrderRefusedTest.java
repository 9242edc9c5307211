package atws.activity.orders;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import atws.app.AppRun;
import atws.app.ShadowDialogs;

/** The server refuses an order that breaks its rules; the ticket shows the server's reason and nothing is placed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class OrderRefusedTest {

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
    public void orderAboveTheValueLimitIsRefusedWithTheServersReason() {
        OrderEditActivity ticket = OrderEditActivityTest.enter(run, 10000, 191.5);
        assertTrue(AppRun.describe(ticket).contains("The order value exceeds 1000000.00 USD"));
        ShadowDialog.getLatestDialog().dismiss();
        OrderEditActivityTest.slide(ticket);
        run.waitFor(() -> AppRun.describe(ticket).contains("The order value exceeds 1000000.00 USD"), 20);
        assertTrue(run.server.getState().orders.isEmpty());
    }
}
