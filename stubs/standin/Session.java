// Stand-in for the broker's server (which can't be had): one client connection. Tells the URL-support check
// ("MMMM") from a session, reads the app's frames (binary "#%#%" secure-connect frames, FIX frames, encrypted
// FIX frames in 90/91, binary auth frames "8=1" for AuthHandlers) and hands each FIX request to the handler of its
// type; sends replies, encrypted once the secure connect is done.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Session implements Runnable {

    private final BrokerServer m_server;
    private final Socket m_socket;
    private final OutputStream m_out;
    private SecureLink m_secure;
    private volatile boolean m_secureOn;
    private State.User m_user;
    private String m_account;
    private final AtomicInteger m_ids = new AtomicInteger(1000);
    /** What handlers keep for this session (subscriptions, request ids), by their own keys. */
    private final Map<String, Object> m_values = new HashMap<>();

    Session(BrokerServer server, Socket socket) throws IOException {
        m_server = server;
        m_socket = socket;
        m_out = socket.getOutputStream();
    }

    public State getState() {
        return m_server.getState();
    }

    public State.User getUser() {
        return m_user;
    }

    void setUser(State.User user) {
        m_user = user;
        m_account = user.accounts.isEmpty() ? null : user.accounts.get(0);
    }

    /** The account that the session works on (the first of the user's, or the one it chose). */
    public String getAccount() {
        return m_account;
    }

    public void setAccount(String account) {
        m_account = account;
    }

    /** A new id for what the server starts itself (heartbeats, pushes). */
    public String nextId() {
        return String.valueOf(m_ids.incrementAndGet());
    }

    public synchronized Object getValue(String key) {
        return m_values.get(key);
    }

    public synchronized void putValue(String key, Object value) {
        m_values.put(key, value);
    }

    /** Sends the server's heartbeat ("u", 6537=H) every interval while the connection lasts. */
    void startHeartbeats(long intervalMs) {
        Thread beat = new Thread(() -> {
            try {
                while (!m_socket.isClosed()) {
                    Thread.sleep(intervalMs);
                    send(new Fix("u").add(6537, "H").add(6206, nextId()));
                }
            } catch (Exception e) {
                // closed
            }
        }, "standin-heartbeat");
        beat.setDaemon(true);
        beat.start();
    }

    /** Whether the connection has ended. */
    boolean isClosed() {
        return m_socket.isClosed();
    }

    void start() {
        Thread thread = new Thread(this, "standin-session");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(m_socket.getInputStream());
            byte[] start = new byte[4];
            in.readFully(start);
            String head = new String(start, StandardCharsets.ISO_8859_1);
            if ("MMMM".equals(head)) {
                answerUrlCheck();
                return;
            }
            while (true) {
                if (head.equals("#%#%")) {
                    int length = in.readInt();
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    onBinary(new String(payload, StandardCharsets.ISO_8859_1));
                } else if (head.equals("8=1\u0001")) {
                    readAuth(in);
                } else if (head.startsWith("8=")) {
                    readFix(head, in);
                } else {
                    throw new IOException("not a frame: " + head);
                }
                in.readFully(start);
                head = new String(start, StandardCharsets.ISO_8859_1);
            }
        } catch (EOFException e) {
            // the client closed
        } catch (Exception e) {
            if (!m_socket.isClosed()) {
                e.printStackTrace();
            }
        } finally {
            close();
        }
    }

    /** The URL-support check: the server's optional URLs as key=value lines, then it closes. */
    private void answerUrlCheck() throws IOException {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> entry : getState().urls.entrySet()) {
            lines.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        m_out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
        m_out.flush();
    }

    /** Reads one FIX frame whose first four bytes are read: "8=v|9=n|", the body, "10=ccc|". */
    private void readFix(String head, InputStream in) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(head.getBytes(StandardCharsets.ISO_8859_1));
        int separators = (int) head.chars().filter(c -> c == Fix.SOH).count();
        while (separators < 2) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            header.write(c);
            if (c == Fix.SOH) {
                separators++;
            }
        }
        String[] fields = header.toString(StandardCharsets.ISO_8859_1).split(String.valueOf(Fix.SOH));
        int length = Integer.parseInt(fields[1].substring(2));
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        // the app counts characters, not bytes: read on to the field "10=ccc"
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(body);
        while (!rest.toString(StandardCharsets.UTF_8).matches("(?s)(.*\u0001)?10=\\d{3}\u0001")) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException();
            }
            rest.write(c);
        }
        String text = rest.toString(StandardCharsets.UTF_8);
        onFix(Fix.parse(text.substring(0, text.lastIndexOf("10="))));
    }

    /** Reads one binary auth frame whose "8=1|" is read: "9=n|35=X|" and the auth message's bytes. */
    private void readAuth(DataInputStream in) throws Exception {
        StringBuilder length = new StringBuilder();
        for (int c = in.read(); c != Fix.SOH; c = in.read()) {
            length.append((char) c);
        }
        byte[] body = new byte[Integer.parseInt(length.substring(2))];
        in.readFully(body);
        AuthHandlers.onFrame(this, java.util.Arrays.copyOfRange(body, 5, body.length));
    }

    /** Sends an auth message in a binary auth frame, "8=1|9=n|35=X|" and its bytes, never encrypted. */
    public synchronized void sendAuth(byte[] message) throws IOException {
        m_out.write(String.format("8=1\u00019=%04d\u000135=X\u0001", message.length + 5).getBytes(StandardCharsets.ISO_8859_1));
        m_out.write(message);
        m_out.flush();
    }

    private void onFix(Fix request) throws Exception {
        String encrypted = request.get(91);
        if (encrypted != null && m_secure != null) {
            String inner = new String(m_secure.decrypt(encrypted), StandardCharsets.UTF_8);
            // the payload holds whole frames
            int at = 0;
            while (at < inner.length()) {
                int end = inner.indexOf("\u000110=", at);
                end = inner.indexOf(Fix.SOH, end + 4) + 1;
                String frame = inner.substring(at, end);
                String body = frame.substring(frame.indexOf(Fix.SOH, frame.indexOf("9=")) + 1, frame.lastIndexOf("10="));
                dispatch(Fix.parse(body));
                at = end;
            }
        } else {
            dispatch(request);
        }
    }

    private void dispatch(Fix request) throws Exception {
        BrokerServer.Handler handler = BrokerServer.HANDLERS.get(request.type());
        if (handler == null) {
            System.err.println("stand-in: no handler for " + request);
            return;
        }
        handler.handle(this, request);
    }

    /** A binary secure-connect frame: "version;type;fields;". */
    private void onBinary(String payload) throws Exception {
        String[] fields = payload.split(";");
        if ("532".equals(fields[1])) {
            m_secure = new SecureLink(fields[4], fields[5]);
            sendBinary("8;533;" + m_secure.reply());
            m_secureOn = true;
        } else if ("534".equals(fields[1]) && m_secure != null) {
            onFix(Fix.parse(new String(m_secure.decrypt(fields[2]), StandardCharsets.UTF_8)));
        }
    }

    private synchronized void sendBinary(String payload) throws IOException {
        byte[] body = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[body.length + 8];
        System.arraycopy("#%#%".getBytes(StandardCharsets.ISO_8859_1), 0, frame, 0, 4);
        frame[4] = (byte) (body.length >>> 24);
        frame[5] = (byte) (body.length >>> 16);
        frame[6] = (byte) (body.length >>> 8);
        frame[7] = (byte) body.length;
        System.arraycopy(body, 0, frame, 8, body.length);
        m_out.write(frame);
        m_out.flush();
    }

    /** Sends the message: encrypted in 90/91 once the secure connect is done, else plain. */
    public synchronized void send(Fix message) throws IOException {
        String frame = message.frame();
        if (m_secureOn) {
            String encrypted = m_secure.encrypt(frame);
            frame = new Fix(null).add(90, encrypted.length()).add(91, encrypted).frame();
        }
        m_out.write(frame.getBytes(StandardCharsets.UTF_8));
        m_out.flush();
    }

    public void close() {
        m_server.ended(this);
        try {
            m_socket.close();
        } catch (IOException e) {
            // closed
        }
    }
}
