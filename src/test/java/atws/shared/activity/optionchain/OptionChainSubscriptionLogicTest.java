package atws.shared.activity.optionchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.control.Control;
import app.control.ContractRecord;
import app.core.ObjectList;
import app.prompt.Side;
import atws.activity.combo.OptionChainActivity;
import atws.activity.combo.OptionChainController;
import atws.activity.image.StartupActivity;
import atws.activity.launcher.LauncherActivity;
import atws.app.ClientManager;
import atws.shared.app.WorkerThread;
import com.connection.connect.ConnectionParams;
import fields.FieldIds;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;
import mktdata.MarketDataMessage;

@RunWith(RobolectricTestRunner.class)
public class OptionChainSubscriptionLogicTest {
    private static final String S = "\u0001";
    private final Control control = Control.getInstance();

    @Before
    public void startApp() {
        // the app's start: the launcher makes the client, the startup screen the platform
        if (ClientManager.getInstance() == null) {
            Intent startup = Shadows.shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
            Robolectric.buildActivity(StartupActivity.class, startup).setup();
        }
        control.setListener(null);
        control.connect(new ConnectionParams("test", "localhost", 1, false, false));
    }

    @After
    public void tearDown() {
        control.disconnect("test end", false);
    }

    private static String tag(MessageFields.Field<?> field, String value) {
        return field.getTag() + "=" + value + S;
    }

    private void reply(long requestId, String fields) {
        control.getDispatcherOrNull().dispatchMessage(new MessageProxy("35=OC" + S + tag(MessageFields.REQUEST_ID, "" + requestId) + fields));
    }

    private void marketData(ContractRecord record, String bid) {
        Message2 message = new Message2("i");
        message.addField(MessageFields.SERVER_ID.create(record.getServerId()));
        message.addField(new MessageFields.Field<String>(FieldIds.BID, "BID", MessageFields.Kind.STRING).create(bid));
        control.getContractDataHolder().onMessage(new MarketDataMessage(message));
        if (WorkerThread.getInstance() != null) {
            WorkerThread.getInstance().drain();
        }
    }

    @Test
    public void strikesReplyThenLegMarketDataReachTheRows() {
        // as the option chain screen makes its controller
        final OptionChainController chain = new OptionChainController(Robolectric.buildActivity(OptionChainActivity.class).get(),
                "265598", "AAPL", "STK", control.requestContract("265598"));
        final DataDeliveryResult page = new DataDeliveryResult("20270115", null);
        // the page's adapter subscribes its rows as the screen's adapter does
        page.setUi(new OptionChainAdapterBase() {
            public void collapse() {
            }

            public void resubscribe() {
                ObjectList strikes = new ObjectList();
                for (OptionChainData row : page.getRows()) {
                    strikes.add(row.getStrikeLabel());
                }
                chain.requestLegDetails(page, strikes);
            }
        });
        long id = Long.parseLong(Message2.nextMessageId());
        chain.requestStrikes(page);
        reply(id + 1, tag(MessageFields.STRIKE_NUMBER, "105") + tag(MessageFields.STRIKE, "100\u001e105") + tag(MessageFields.STRIKE_PRICE, "105\u001e110"));
        List<String> strikes = new ArrayList<String>();
        for (OptionChainData row : page.getRows()) {
            strikes.add(row.getStrikeLabel());
        }
        assertEquals(List.of("100", "105", "110"), strikes);

        // the leg details of the call side, one contract a strike, in the order asked for
        reply(id + 2, tag(MessageFields.LEG_NAME, "411\u001e412\u001e413") + tag(MessageFields.LEG_SEC_TYPE, "OPT\u001eOPT\u001eOPT")
                + tag(MessageFields.RIGHT, Side.CALL.getName()));
        ContractRecord call105 = control.findContract("412");
        marketData(call105, "1.25");
        OptionChainData row105 = page.getRows().get(1);
        assertEquals("1.25", row105.getBidPrice(true));
        assertNull(row105.getBidPrice(false));
        // and of the put side
        reply(id + 3, tag(MessageFields.LEG_NAME, "421\u001e422\u001e423") + tag(MessageFields.LEG_SEC_TYPE, "OPT\u001eOPT\u001eOPT")
                + tag(MessageFields.RIGHT, Side.PUT.getName()));
        marketData(control.findContract("422"), "2.50");
        assertEquals("2.50", row105.getBidPrice(false));
        assertEquals("1.25", row105.getBidPrice(true));

        // leaving the page drops its subscriptions
        for (LegSubscriptionSet leg : page.getLegs()) {
            leg.reset();
        }
        marketData(call105, "1.30");
        assertEquals("1.25", row105.getBidPrice(true));
    }
}
