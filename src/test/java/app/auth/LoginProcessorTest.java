package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.Control;
import atws.shared.app.AppCallbacks;
import com.connection.connect.ConnectionParams;
import messages.Message2;
import messages.fields.MessageFields;
import web.request.JpRequest;

/** The server's final login reply logs the user in, or fails the login with its error. */
@RunWith(RobolectricTestRunner.class)
public class LoginProcessorTest {

    private final Control control = Control.getInstance();

    @After
    public void tearDown() {
        control.disconnect("test end", false);
        control.clearAuth();
    }

    /** Receives the login reply, then waits until the dispatcher got past it. */
    private void receiveLoginReply(Message2 reply) throws Exception {
        CountDownLatch after = new CountDownLatch(1);
        Message2 marker = new Message2("JP");
        marker.addField(MessageFields.REQUEST_ID.create(control.sendMessage(JpRequest.create(null, "{}", "T", false), m -> after.countDown())));
        for (Message2 m : new Message2[]{reply, marker}) {
            byte[] bytes = m.getPayload().getBytes();
            control.getMessageBuffer().append(bytes, bytes.length);
        }
        assertTrue(after.await(10, TimeUnit.SECONDS));
    }

    private void connect() {
        control.setListener(null);
        control.addListener(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AppCallbacks.class},
                (p, m, a) -> m.getName().equals("equals") ? p == a[0] : null));
        control.connect(new ConnectionParams("test", "localhost", 1, false, false));
    }

    @Test
    public void finalLoginReplyLogsIn() throws Exception {
        connect();
        Message2 reply = new Message2("A");
        reply.addField(MessageFields.SUB_TYPE.create("F"));
        reply.addField(MessageFields.JSON_DATA.create("{\"cloudVendor\":\"S3\",\"cloudUrl\":\"cloud.example\",\"cloudAccessKey\":\"K1\"}"));
        reply.addField(MessageFields.ACCOUNT.create("U123"));
        receiveLoginReply(reply);
        assertTrue(control.isLoggedIn());
        assertEquals("cloud.example", control.getServerOverride());
        assertEquals("K1", control.getPortOverride());
        assertTrue(control.getCloudStorage() != null);
    }
}
