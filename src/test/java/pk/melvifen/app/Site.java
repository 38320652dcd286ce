package pk.melvifen.app;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's site for the tests, on 127.0.0.1: answers from a few lines of data and records what it got. */
final class Site implements AutoCloseable {
    /** One request as the site received it. */
    static final class Req {
        String method, uri, cookie, type, accept, body;
        byte[] raw;
    }

    private final HttpServer server;
    private final Map<String, Object[]> routes = new HashMap<>();
    final List<Req> got = Collections.synchronizedList(new ArrayList<>());

    Site() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.uri = ex.getRequestURI().toString();
            r.cookie = ex.getRequestHeaders().getFirst("Cookie");
            r.type = ex.getRequestHeaders().getFirst("Content-Type");
            r.accept = ex.getRequestHeaders().getFirst("Accept");
            try (InputStream in = ex.getRequestBody()) { r.raw = in.readAllBytes(); }
            r.body = new String(r.raw, StandardCharsets.UTF_8);
            got.add(r);
            Object[] a = routes.get(r.method + " " + ex.getRequestURI().getPath());
            if (a == null) a = routes.get(ex.getRequestURI().getPath());
            if (a == null) a = new Object[]{404, "application/json", "{\"status\":404}".getBytes(StandardCharsets.UTF_8), new String[0]};
            String[] headers = (String[]) a[3];
            for (int i = 0; i + 1 < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]);
            ex.getResponseHeaders().add("Content-Type", (String) a[1]);
            byte[] body = (byte[]) a[2];
            ex.sendResponseHeaders((int) a[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        freshApp();
        Http.setServer(url());
    }

    /**
     * The app as on a fresh launch: the state its screens hand on to each other lives in statics,
     * which outlast a test in this process.
     */
    static void freshApp() {
        Http.init(RuntimeEnvironment.getApplication());
        ScreenActivity.lastRole = null;
        ScreenActivity.lastTabs = null;
        ScreenActivity.lastMenu = new JSONArray();
        ScreenActivity.pendingJson = null;
        ScreenActivity.pendingLang = null;
        Live.last = null;
        Live.unread = 0;
        Shots.reset();
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Answers "path" (any method) or "POST path" with JSON. */
    Site json(String route, String json) { return page(route, 200, "application/json", json.getBytes(StandardCharsets.UTF_8)); }

    Site page(String route, int code, String type, byte[] body, String... headers) {
        routes.put(route, new Object[]{code, type, body, headers});
        return this;
    }

    /** The last request whose path and query start with the prefix, or null. */
    Req last(String uriPrefix) {
        synchronized (got) {
            for (int i = got.size() - 1; i >= 0; i--) if (got.get(i).uri.startsWith(uriPrefix)) return got.get(i);
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for work that crosses threads. */
    static void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 15000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Override public void close() { server.stop(0); }
}
