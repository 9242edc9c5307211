package alerts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.Account;
import app.core.ObjectList;
import app.order.StatusListener;
import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {

    private static final String S = "\u0001";

    @Test
    public void alertsOfAccountArriveAsRecords() {
        final Object[] got = new Object[2];
        AlertService service = new AlertService();
        Account account = new Account("U1", null);
        service.subscribe(account, new StatusListener() {
            @Override public void onStatus(ObjectList keys, boolean snapshot) { got[0] = keys; got[1] = snapshot; }
            @Override public void onError(String errorMessage) { got[0] = errorMessage; }
        });
        assertEquals(account, service.getPendingRequest());
        AlertSubscriptionListener replies = new AlertSubscriptionListener(service);

        replies.onMessage(new MessageProxy("35=t" + S + "6206=3" + S
                + "6159=A1" + S + "6373=901" + S + "6437=AAPL above 150" + S + "6144=20250321" + S
                + "6159=A2" + S + "6373=902" + S + "6437=IBM below 100" + S));
        assertEquals(2, ((ObjectList) got[0]).size());
        assertEquals(Boolean.TRUE, got[1]);
        AlertRecord first = (AlertRecord) service.getAlertRecord(901L);
        assertEquals("AAPL above 150", first.getText());
        assertEquals(Long.valueOf(20250321L), first.getTime());
        assertEquals("IBM below 100", ((AlertRecord) service.getAlertRecord(902L)).getText());

        replies.onMessage(new MessageProxy("35=t" + S + "6159=A1" + S + "6373=901" + S + "6437=AAPL triggered" + S));
        assertEquals("AAPL triggered", ((AlertRecord) service.getAlertRecord(901L)).getText());

        service.onError("denied");
        assertEquals("denied", got[0]);
        assertNull(service.getPendingRequest());
        service.unsubscribeAlerts();
        got[0] = null;
        replies.onMessage(new MessageProxy("35=t" + S + "6159=A1" + S + "6373=901" + S + "6437=late" + S));
        assertNull(got[0]);
    }
}
