package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.connection.connect.ConnectionParams;

import config.ConfigRequest;
import messages.Message2;
import messages.fields.FixTag;
import messages.fields.MessageFields;

/** The replies of the server reach the listener of the request that they answer, as Control sends it. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    private final Control control = Control.getInstance();

    /** Only the receive side runs here: no listener, so the connection thread stays down. */
    private void connect() {
        control.setListener(null);
        control.connect(new ConnectionParams("test", "localhost", 1, false, false));
    }

    @After
    public void tearDown() {
        control.disconnect("test end", false);
    }

    /** Puts a reply, framed as the server sends it, into the connection's receive buffer. */
    private void receive(String requestId, FixTag... fields) {
        Message2 reply = new Message2("JP");
        reply.addField(MessageFields.REQUEST_ID.create(requestId));
        for (FixTag field : fields) {
            reply.addField(field);
        }
        byte[] bytes = reply.getPayload().getBytes();
        control.getMessageBuffer().append(bytes, bytes.length);
    }

    @Test
    public void configReplyGivesItsValuesOrNullOnError() throws Exception {
        connect();
        CountDownLatch done = new CountDownLatch(2);
        AtomicReference<List<ConfigRequest>> config = new AtomicReference<>();
        AtomicReference<List<ConfigRequest>> failed = new AtomicReference<>(Arrays.asList());
        String configId = control.requestConfig(Arrays.asList(new ConfigRequest("chart.max"), new ConfigRequest("missing")),
                r -> { config.set(r); done.countDown(); });
        String failedId = control.requestConfig(Arrays.asList(new ConfigRequest("x")), r -> { failed.set(r); done.countDown(); });
        receive(configId, MessageFields.jsonField.create("{\"chart.max\":{\"status\":\"ok\",\"value\":\"40\"}}"));
        receive(failedId, MessageFields.routeLookup.create("1"), MessageFields.textField.create("not allowed"));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("40", config.get().get(0).getValue());
        assertNull(config.get().get(1).getStatus());
        assertNull(failed.get());
    }

    @Test
    public void replyAfterReconnectReachesTheRequestSentBefore() throws Exception {
        connect();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Map<String, String>> info = new AtomicReference<>();
        String infoId = control.requestAccountInfo(m -> { info.set(m); done.countDown(); });
        control.reconnect("network change", true);
        receive(infoId, MessageFields.jsonField.create("{\"name\":\"Jo\"}"));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("Jo", info.get().get("name"));
    }
}
