package web.request;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

/** A web-driven screen asks the app to fetch a URL; the answer goes back to the screen. */
@RunWith(RobolectricTestRunner.class)
public class HttpFetchTaskTest {

    private final List<String> events = new ArrayList<>();

    private HttpFetchTask.FetchListener listener(String url) {
        return new HttpFetchTask.FetchListener() {
            public void onCancel() { events.add("cancel"); }
            public void onError(int code, String text, String tag) { events.add("error"); }
            public void onResult(int code, String body, String tag) { events.add(code + " " + body + " " + tag); }
            public String getUrl() { return url; }
            public String getMethod() { return "GET"; }
            public String getUserAgent() { return "aTws/1"; }
            public String getReferer() { return "quotes"; }
            public String getTag() { return "t1"; }
            public int getTimeout() { return 5000; }
        };
    }

    @Test
    public void fetchedBodyOrErrorReachesTheListener() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/page");
            byte[] body = (exchange.getRequestHeaders().getFirst("User-Agent") + "\n" + exchange.getRequestHeaders().getFirst("Referer")).getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String base = "http://localhost:" + http.getAddress().getPort();
            HttpFetchTask task = new HttpFetchTask();
            task.execute(listener(base + "/page")).get();
            ShadowLooper.idleMainLooper();
            assertEquals(List.of("200 aTws/1\nquotes\n t1"), events);

            events.clear();
            new HttpFetchTask().execute(listener(base + "/missing")).get();
            ShadowLooper.idleMainLooper();
            assertEquals(List.of("error", "-1 null t1"), events);
        } finally {
            http.stop(0);
        }
    }
}
