package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.Control;
import atws.shared.app.AppConnectionHelper;
import atws.shared.app.SocketConnectionWrapper;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionCallback;
import com.connection.connect.ConnectionParams;
import com.connection.util.ServerResponse;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;
import web.request.JpRequest;

/** The app connects to the server that its params name, sends a request, gets its reply, answers a heartbeat and disconnects. */
@RunWith(RobolectricTestRunner.class)
public class SessionConnectionTest {

    private final CountDownLatch connected = new CountDownLatch(1);
    private final CountDownLatch failed = new CountDownLatch(1);

    private final ConnectionCallback callback = new ConnectionCallback() {
        public void onProgress(long serial, boolean secure) { connected.countDown(); }
        public void onFailure(CommunicationFailure failure, Connection connection) { failed.countDown(); }
        public void onStatus(String message) { }
        public void onConnected() { }
        public void onSecureConnected() { }
        public void onStatusMessage(String message) { }
        public void handleServerResponse(ServerResponse response) { }
    };

    private static String readFrame(InputStream in) throws Exception {
        StringBuilder frame = new StringBuilder();
        while (!frame.toString().matches("(?s).*\u000110=\\d{3}\u0001")) {
            int c = in.read();
            assertTrue(c >= 0);
            frame.append((char) c);
        }
        return frame.toString();
    }

    @Test
    public void connectSendReceiveDisconnect() throws Exception {
        SocketConnectionWrapper.register();
        // the connection's progress texts go to no login screen here
        new AppConnectionHelper(false) { { setInstance(this); } public void saveSession(String text, String details, long time) { } };
        Control control = Control.getInstance();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            control.setStatusListener(callback);
            control.connect(new ConnectionParams("test", "localhost", server.getLocalPort(), false, false));
            Socket socket = server.accept();
            assertTrue(connected.await(10, TimeUnit.SECONDS));

            CountDownLatch replied = new CountDownLatch(1);
            String[] answer = new String[1];
            control.sendMessage(JpRequest.create(null, "{}", "ACCOUNT_INFO", false), m -> {
                answer[0] = MessageFields.jsonField.extract(m.getFieldMap());
                replied.countDown();
            });

            InputStream in = socket.getInputStream();
            MessageProxy sent = new MessageProxy(readFrame(in));
            assertEquals("JP", sent.getField(35));
            assertEquals("ACCOUNT_INFO", MessageFields.REFERER.get(sent.getFieldMap()));

            Message2 reply = new Message2("JP");
            reply.addField(MessageFields.REQUEST_ID.create(MessageFields.REQUEST_ID.get(sent.getFieldMap())));
            reply.addField(MessageFields.jsonField.create("{\"name\":\"Jo\"}"));
            OutputStream out = socket.getOutputStream();
            out.write(reply.getPayload().getBytes());
            out.flush();
            assertTrue(replied.await(10, TimeUnit.SECONDS));
            assertEquals("{\"name\":\"Jo\"}", answer[0]);

            Message2 heartbeat = new Message2("u");
            heartbeat.addField(MessageFields.SUB_TYPE.create("H"));
            heartbeat.addField(MessageFields.REQUEST_ID.create("hb7"));
            out.write(heartbeat.getPayload().getBytes());
            out.flush();
            String answered = readFrame(in);
            assertEquals("u", new MessageProxy(answered).getField(35));
            assertTrue(answered, answered.contains("=hb7\u0001"));

            control.disconnect("user logout", false);
            assertTrue(failed.await(10, TimeUnit.SECONDS));
            assertEquals(-1, in.read());
        } finally {
            control.removeListener(callback);
            control.disconnect("test end", false);
        }
    }
}
