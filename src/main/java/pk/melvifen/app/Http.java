package pk.melvifen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's connection to its site: the server address, requests that ask for JSON, and the
 * site's session cookies, which the native screens and the web shell share. The address and the
 * cookies are kept in the "app" prefs, so the session survives a restart.
 */
final class Http {
    private Http() {}

    /** The site's address, "" until the user set one in setup. */
    static String base = "";
    /** Set by the picture tour: its screens are seen as a guest sees them, so no session is sent. */
    static boolean guest = false;
    private static Context app;
    private static final Map<String, String> cookies = new LinkedHashMap<>();

    static void init(Context c) {
        app = c.getApplicationContext();
        SharedPreferences p = prefs();
        base = p.getString("server", "");
        synchronized (cookies) { cookies.clear(); parse(p.getString("cookies", ""), cookies); }
    }

    static void setServer(String url) {
        // The cookies belong to the site that set them: another host starts signed out.
        if (!sameSite(url)) { synchronized (cookies) { cookies.clear(); } save(); }
        base = url;
        prefs().edit().putString("server", url).apply();
    }

    /**
     * What setup stores. A typed scheme is kept; without one, a bare IP address (a LAN server
     * such as 192.168.1.5:8081) gets http:// and a domain gets https://.
     */
    static String clean(String typed) {
        String s = typed == null ? "" : typed.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.isEmpty() || s.matches("(?i)https?://.*")) return s;
        return (s.matches("\\d+\\.\\d+\\.\\d+\\.\\d+(:\\d+)?(/.*)?") ? "http://" : "https://") + s;
    }

    static String abs(String pathOrUrl) {
        if (pathOrUrl.matches("(?i)https?://.*")) return pathOrUrl;
        return base + (pathOrUrl.startsWith("/") ? "" : "/") + pathOrUrl;
    }

    /** The site path with its query, so "/?lang=ur" stays apart from "/". */
    static String pathOf(String url) {
        Uri u = Uri.parse(url);
        String p = u.getEncodedPath();
        if (p == null || p.isEmpty()) p = "/";
        return u.getEncodedQuery() == null ? p : p + "?" + u.getEncodedQuery();
    }

    static boolean sameSite(String url) {
        String h = Uri.parse(url).getHost(), b = Uri.parse(base).getHost();
        return h != null && b != null && noWww(h).equalsIgnoreCase(noWww(b));
    }

    static String noWww(String host) {
        return host.toLowerCase(java.util.Locale.ROOT).startsWith("www.") ? host.substring(4) : host;
    }

    static String urlencode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Res get(String url) throws Exception { return request("GET", url, null, null); }

    static Res post(String url, byte[] data, String contentType) throws Exception {
        return request("POST", url, data, contentType);
    }

    /**
     * Redirects are followed here rather than by HttpURLConnection, so a cookie set on the way
     * (a sign-in that redirects) is kept.
     */
    static Res request(String method, String url, byte[] data, String contentType) throws Exception {
        for (int hop = 0; ; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            String jar = cookieHeader();
            if (!guest && !jar.isEmpty() && sameSite(url)) c.setRequestProperty("Cookie", jar);
            if (data != null) {
                c.setDoOutput(true);
                if (contentType != null) c.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = c.getOutputStream()) { os.write(data); }
            }
            int code = c.getResponseCode();
            // Header names are matched without case: servers differ in how they write them.
            if (!guest && sameSite(url)) for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
                if ("Set-Cookie".equalsIgnoreCase(h.getKey())) keep(h.getValue());
            String loc = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && loc != null && hop < 10) {
                url = new URL(new URL(url), loc).toString();
                // 307 and 308 repeat the request as it was; the others go on as a GET.
                if (code != 307 && code != 308) { method = "GET"; data = null; }
                c.disconnect();
                continue;
            }
            Res r = new Res();
            r.code = code; r.url = url;
            r.type = c.getContentType() == null ? "" : c.getContentType();
            r.external = !sameSite(url);
            r.disposition = c.getHeaderField("Content-Disposition");
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            r.body = in == null ? new byte[0] : Images.readAll(in);
            c.disconnect();
            return r;
        }
    }

    /** Hands the session to the WebView before a page is shown there. */
    static void toWebView() {
        android.webkit.CookieManager m = android.webkit.CookieManager.getInstance();
        synchronized (cookies) { for (Map.Entry<String, String> e : cookies.entrySet()) m.setCookie(base, e.getKey() + "=" + e.getValue()); }
        m.flush();
    }

    /** Takes the WebView's cookies back, so a sign-in made in the web shell counts here too. */
    static void fromWebView() {
        String s = android.webkit.CookieManager.getInstance().getCookie(base);
        if (s == null) return;
        synchronized (cookies) { parse(s, cookies); }
        save();
    }

    static final class Res {
        int code;
        String url;
        String type = "";
        boolean external;
        String disposition;
        byte[] body;
        boolean isJson() { return type.contains("json"); }
        JSONObject json() {
            try { return new JSONObject(text()); } catch (Exception e) { return null; }
        }
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    private static SharedPreferences prefs() { return app.getSharedPreferences("app", Context.MODE_PRIVATE); }

    private static void keep(List<String> setCookies) {
        synchronized (cookies) {
            // Only the name=value part matters; an expired or emptied cookie is dropped.
            for (String sc : setCookies) {
                String nv = sc.split(";", 2)[0];
                int eq = nv.indexOf('=');
                if (eq <= 0) continue;
                String name = nv.substring(0, eq).trim(), value = nv.substring(eq + 1).trim();
                if (value.isEmpty() || sc.toLowerCase(java.util.Locale.ROOT).contains("max-age=0")) cookies.remove(name);
                else cookies.put(name, value);
            }
        }
        save();
    }

    private static void parse(String header, Map<String, String> into) {
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) into.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
    }

    private static String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        synchronized (cookies) {
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    private static void save() { if (app != null) prefs().edit().putString("cookies", cookieHeader()).apply(); }
}
