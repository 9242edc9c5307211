package atws.activity.mta;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.alerts.AlertsJobTest;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.orders.OrderEditActivityTest;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import standin.AlertHandlers;

/**
 * A user who never saved the trading assistant makes a first trade and takes its trade alerts: the alert saved
 * (inactive) is the very first one, so it gets the assistant's defaults for the traded contract (AAPL at -3 and 3)
 * besides its trade condition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class, qualifiers = "w400dp-h1200dp")
public class FirstTradeAlertTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void firstTradeAlertGetsTheDefaultsForTheTradedContract() {
        OrderEditActivityTest.slide(OrderEditActivityTest.enter(run, 10, 191.5));
        run.waitFor(() -> AppRun.dialog() != null ? AppRun.find(AppRun.dialog(), "Yes") : null, 20).performClick();
        run.waitFor(() -> AppRun.dialog() != null ? AppRun.find(AppRun.dialog(), "OK") : null, 20).performClick();
        AlertsListActivity list = AlertsJobTest.openAlerts(run);
        run.waitFor(() -> AppRun.find(list.getTheList(), "Trading assistant U1234567"), 20);
        assertEquals(Arrays.asList("Trading assistant U1234567"), AppRun.texts(list.getTheList()));
        AlertHandlers.Alert alert = run.server.getState().alerts.get(AppRun.USER).values().iterator().next();
        assertEquals("[{\"category\":5,\"symbol\":\"*@*\",\"period\":-1,\"value\":\"All\",\"logicBind\":\"n\"},"
                + "{\"category\":7,\"symbol\":\"265598\",\"operator\":\"<=\",\"value\":\"-3.0\",\"type\":\"o\",\"message\":\"AAPL Stock\"},"
                + "{\"category\":7,\"symbol\":\"265598\",\"operator\":\">=\",\"value\":\"3.0\",\"type\":\"o\",\"message\":\"AAPL Stock\"}]",
                alert.conditions);
    }
}
