package app.cloud.s3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.connection.connect.CommunicationFailure;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionCallback;
import com.connection.connect.ConnectionParams;
import com.connection.util.ServerResponse;
import com.ib.util.Compressor;
import com.sun.net.httpserver.HttpServer;

import app.auth.AuthProgress;
import app.control.Control;
import app.crypto.Md5Provider;
import atws.shared.app.AppConnectionHelper;
import atws.shared.app.SocketConnectionWrapper;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

/** After login the app keeps a file in the cloud storage that the login reply names, with a signature from the server. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

    @Test
    public void fileIsUploadedWithTheServersSignature() throws Exception {
        SocketConnectionWrapper.register();
        // the connection's progress texts go to no login screen here
        new AppConnectionHelper(false) { { setInstance(this); } public void saveSession(String text, String details, long time) { } };
        Md5Provider.register();
        Control control = Control.getInstance();
        String[] put = new String[2];
        byte[][] body = new byte[1][];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            put[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            put[1] = exchange.getRequestHeaders().getFirst("Content-Md5");
            body[0] = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        CountDownLatch connected = new CountDownLatch(1);
        ConnectionCallback callback = new ConnectionCallback() {
            public void onProgress(long serial, boolean secure) { connected.countDown(); }
            public void onFailure(CommunicationFailure failure, Connection connection) { }
            public void onStatus(String message) { }
            public void onConnected() { }
            public void onSecureConnected() { }
            public void onStatusMessage(String message) { }
            public void handleServerResponse(ServerResponse response) { }
        };
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            control.setStatusListener(callback);
            control.connect(new ConnectionParams("test", "localhost", server.getLocalPort(), false, false));
            Socket socket = server.accept();
            assertTrue(connected.await(10, TimeUnit.SECONDS));

            Map<String, String> login = new HashMap<>();
            login.put("cloudVendor", "S3");
            login.put("cloudAccessKey", "KEY1");
            login.put("cloudUrl", "http://localhost:" + http.getAddress().getPort());
            control.onLoginCompleted(new AuthProgress(login));

            CountDownLatch done = new CountDownLatch(1);
            String[] error = new String[1];
            control.getCloudStorage().writeBytes("list", "AAPL,IBM".getBytes(), new CloudStorage.DeleteTask() {
                protected void abort() { done.countDown(); }
                protected void onProgress(int progress) { }
                protected void onError(String message) { error[0] = message; done.countDown(); }
            });

            InputStream in = socket.getInputStream();
            StringBuilder request = new StringBuilder();
            while (!request.toString().matches("(?s).*\u000110=\\d{3}\u0001")) {
                int c = in.read();
                assertTrue(c >= 0);
                request.append((char) c);
            }
            MessageProxy sign = new MessageProxy(request.toString());
            assertEquals("N", sign.getField(35));
            assertTrue(MessageFields.DIGEST.getString(sign.getFieldMap()).startsWith("PUT\n"));
            Message2 reply = new Message2("N");
            reply.addField(MessageFields.REQUEST_ID.create(MessageFields.REQUEST_ID.get(sign.getFieldMap())));
            reply.addField(MessageFields.DIGEST.create("SIG"));
            reply.addField(MessageFields.EXPIRATION_TIME.create("1700000000"));
            socket.getOutputStream().write(reply.getPayload().getBytes());

            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(null, error[0]);
            assertTrue(put[0], put[0].startsWith("PUT /cl.ibllc/"));
            assertTrue(put[0], put[0].endsWith(".list?Signature=SIG&Expires=1700000000&AWSAccessKeyId=KEY1"));
            assertArrayEquals("AAPL,IBM".getBytes(), Compressor.getInstance().wrapInput(new ByteArrayInputStream(body[0])).readAllBytes());
        } finally {
            http.stop(0);
            control.removeListener(callback);
            control.disconnect("test end", false);
        }
    }
}
