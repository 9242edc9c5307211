package alerts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.Account;
import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class SendAlertRequestTest {

    private static final String S = "\u0001";

    @Test
    public void alertSavedAndReadBackWithItsConditions() {
        AlertInfo alert = AlertInfo.create("me@example.com", new Account("U1", null));
        assertEquals("*@*", alert.getSymbol());
        final String[] outcome = new String[1];
        AlertActionListener listener = new AlertActionListener() {
            @Override public void onSuccess() { outcome[0] = "ok"; }
            @Override public void onFailure() { outcome[0] = "fail"; }
        };
        SendAlertRequest request = new SendAlertRequest();
        alert.setName("An alert name much longer than the screen allows, and longer than the limit of the field");
        request.sendAlert(true, alert, listener);
        assertTrue(alert.isEnabled());
        assertTrue(alert.getName().length() <= 64);

        // the details reply of a saved alert (AlertsJobTest saves and reads back one of a price condition): an item
        // that is no condition goes with the items
        AlertDetailsProcessor details = new AlertDetailsProcessor();
        details.onMessage(new MessageProxy("35=t" + S + "6020=55" + S + "6330=Apple" + S + "6141=me@example.com" + S + "6142=1" + S
                + "6249=[{\"category\":1,\"symbol\":\"AAPL@SMART\",\"operator\":\">=\",\"value\":\"150\"},{\"type\":\"o\",\"symbol\":\"AAPL\"}]" + S));
        AlertInfo back = details.getAlert();
        assertEquals(Long.valueOf(55), back.getAlertId());
        assertEquals("Apple", back.getName());
        assertTrue(back.isEnabled() && back.isVisible() && !back.isTriggered());
        assertEquals(1, back.getConditions().size());
        assertEquals(1, back.getItems().size());
        assertEquals("AAPL@SMART", back.getSymbol());
        assertEquals("150", back.getValue());
        AlertInfo copy = back.copy();
        ((AlertInfo.Condition) copy.getConditions().get(0)).setValue("160");
        assertEquals("150", back.getValue());

        request.onMessage(new MessageProxy("35=t" + S + "6020=55" + S + "6538=1" + S));
        assertEquals("ok", outcome[0]);
        assertEquals(Long.valueOf(55), request.getAlertId());
        request.onMessage(new MessageProxy("35=t" + S + "6538=0" + S + "6551=Too many alerts" + S));
        assertEquals("fail", outcome[0]);
        assertEquals("Too many alerts", request.getErrorMessage());
    }
}
