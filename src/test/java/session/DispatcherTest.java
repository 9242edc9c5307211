package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.Control;
import app.orders.OrderCallback;
import app.orders.OrderUpdate;
import app.orders.OrderUpdateForwarder;
import com.connection.connect.ConnectionParams;
import config.ConfigRequest;
import handlers.MessageListener;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.FixTag;
import messages.fields.MessageFields;
import web.request.JpRequest;

/**
 * The dispatcher reads the server's frames from the receive buffer and hands each reply to its request's listener,
 * as Control sends the requests.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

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

    private static byte[] reply(String requestId, String text) {
        return reply(requestId, MessageFields.jsonField.create(text));
    }

    private static byte[] reply(String requestId, FixTag... fields) {
        Message2 reply = new Message2("JP");
        reply.addField(MessageFields.REQUEST_ID.create(requestId));
        for (FixTag field : fields) {
            reply.addField(field);
        }
        return reply.getPayload().getBytes();
    }

    private void receive(byte[] bytes) {
        control.getMessageBuffer().append(bytes, bytes.length);
    }

    private String request(MessageListener listener) {
        return control.sendMessage(JpRequest.create(null, "{}", "TEST", false), listener);
    }

    @Test
    public void compressedFrameCarriesSeveralReplies() throws Exception {
        connect();
        List<String> got = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        MessageListener listener = m -> { got.add(MessageFields.jsonField.extract(m.getFieldMap())); done.countDown(); };
        String first = request(listener);
        String second = request(listener);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(body)) {
            zip.write(reply(first, "one"));
            zip.write(reply(second, "two"));
        }
        receive(("8=FIXCOMP\u00019=" + body.size() + "\u0001").getBytes());
        receive(body.toByteArray());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("one", "two"), got);
    }

    @Test
    public void subscriptionKeepsItsRepliesAndARequestGetsOne() throws Exception {
        connect();
        List<String> once = new ArrayList<>();
        List<OrderUpdate> kept = new ArrayList<>();
        CountDownLatch end = new CountDownLatch(1);
        String request = request(m -> once.add(MessageFields.jsonField.extract(m.getFieldMap())));
        String subscription = request(new OrderUpdateForwarder(new OrderCallback() { // the trades' subscription
            @Override public void onOrderUpdate(OrderUpdate update) { kept.add(update); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        }));
        String last = request(m -> end.countDown());

        receive(reply(request, "r1"));
        receive(reply(subscription, "s1"));
        receive(reply(request, "r2"));
        receive(reply(subscription, "s2"));
        receive(reply(last, "end"));
        assertTrue(end.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("r1"), once);
        assertEquals(2, kept.size());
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
        receive(reply(configId, "{\"chart.max\":{\"status\":\"ok\",\"value\":\"40\"}}"));
        receive(reply(failedId, MessageFields.routeLookup.create("1"), MessageFields.textField.create("not allowed")));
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
        receive(reply(infoId, "{\"name\":\"Jo\"}"));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("Jo", info.get().get("name"));
    }
}
