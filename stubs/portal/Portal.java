/*
 * Portal: a plain stand-in for the app's site, so the app can be started here, where the real
 * site cannot be had. It holds no logic of the app's or of the site's: it serves the files of a
 * folder by path, and what a screen says is the data in that folder. It logs every request, so
 * the app's calls (and its session cookie) can be followed.
 *
 *   java stubs/portal/Portal.java DIR [PORT]        (JDK 17, no build; default port 8081)
 *
 * GET /a/b serves DIR/a/b.json, else DIR/a/b.html, else DIR/a/b; "/" serves DIR/index.json or
 * index.html; the query plays no part in the lookup. POST serves DIR/a/b.post.json when there is
 * one, else the same as GET; a POST to /login also sets a session cookie.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Portal {
    private static Path root;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) { System.err.println("usage: java Portal.java DIR [PORT]"); System.exit(2); }
        root = Path.of(args[0]).toRealPath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Portal::handle);
        server.start();
        System.out.println("Portal: serving " + root + " on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            StringBuilder log = new StringBuilder(method + " " + path + (query == null ? "" : "?" + query)
                + "\n  Cookie: " + orDash(ex.getRequestHeaders().getFirst("Cookie"))
                + "\n  Content-Type: " + orDash(ctype));
            if (body.length > 0) log.append(describe(ctype, body));

            if ("POST".equals(method) && "/login".equals(path)) {
                // A fresh session per sign-in, as a site gives; nothing checks it afterwards.
                byte[] id = new byte[12]; RANDOM.nextBytes(id);
                String cookie = "session=" + HexFormat.of().formatHex(id) + "; Path=/";
                ex.getResponseHeaders().add("Set-Cookie", cookie);
                log.append("\n  Set-Cookie: ").append(cookie);
            }
            Path file = find(path, "POST".equals(method));
            if (file == null) {
                String msg = "{\"status\":404,\"error\":\"Not found: " + path.replace("\"", "") + "\"}";
                send(ex, 404, "application/json; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
                log.append("\n  -> 404");
            } else {
                send(ex, 200, typeOf(file), Files.readAllBytes(file));
                log.append("\n  -> 200 ").append(root.relativize(file));
            }
            System.out.println(log);
        } catch (Exception e) {
            // One bad request must not stop the server; the app then sees a closed connection.
            System.out.println("  !! " + e);
        } finally {
            ex.close();
        }
    }

    /** The file a path names, or null when there is none or the path climbs out of DIR. */
    private static Path find(String path, boolean post) {
        String rel = (path.endsWith("/") ? path + "index" : path).substring(1);
        Path base = root.resolve(rel).normalize();
        if (!base.startsWith(root)) return null;
        List<String> names = new ArrayList<>();
        if (post) names.add(base.getFileName() + ".post.json");
        names.add(base.getFileName() + ".json");
        names.add(base.getFileName() + ".html");
        names.add(base.getFileName().toString());
        for (String n : names) {
            Path p = base.resolveSibling(n);
            if (Files.isRegularFile(p)) return p;
        }
        return null;
    }

    private static String typeOf(Path file) {
        String t = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        if (t == null) return "application/octet-stream";
        return t.startsWith("text/") || t.endsWith("json") ? t + "; charset=utf-8" : t;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    /** The body for the log: form fields decoded, multipart parts by name, file name, type, size. */
    private static String describe(String ctype, byte[] body) {
        String type = ctype == null ? "" : ctype.toLowerCase();
        StringBuilder sb = new StringBuilder();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                sb.append("\n  field ").append(URLDecoder.decode(kv[0], StandardCharsets.UTF_8))
                  .append(" = ").append(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        } else if (type.startsWith("multipart/") && ctype.contains("boundary=")) {
            String boundary = ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
            // Latin-1 keeps one char per byte, so lengths below are the parts' sizes in bytes.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) continue;
                String head = part.substring(0, end);
                int size = part.length() - end - 4 - (part.endsWith("\r\n") ? 2 : 0);
                sb.append("\n  part name=").append(attr(head, "name"))
                  .append(" filename=").append(attr(head, "filename"))
                  .append(" type=").append(orDash(header(head, "Content-Type")))
                  .append(" size=").append(size);
            }
        } else {
            sb.append("\n  body: ").append(new String(body, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String attr(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : "-";
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return line.substring(name.length() + 1).trim();
        return null;
    }

    private static String orDash(String s) { return s == null || s.isEmpty() ? "-" : s; }
}
