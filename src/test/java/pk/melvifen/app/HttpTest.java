package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private Site site;
    private Context c;

    @Before public void up() throws Exception {
        site = new Site();
        c = RuntimeEnvironment.getApplication();
    }

    @After public void down() { site.close(); Http.guest = false; }

    @Test public void addressesAndPaths() {
        assertEquals("http://192.168.1.5:8081", Http.clean(" 192.168.1.5:8081/ "));
        assertEquals("https://care.example", Http.clean("care.example//"));
        assertEquals("http://care.example", Http.clean("http://care.example"));
        assertEquals("", Http.clean("   "));
        assertEquals(site.url() + "/x", Http.abs("x"));
        assertEquals(site.url() + "/x", Http.abs("/x"));
        assertEquals("https://other.example/a", Http.abs("https://other.example/a"));
        assertEquals("/?lang=ur", Http.pathOf(site.url() + "/?lang=ur"));
        assertEquals("/", Http.pathOf(site.url()));
        Http.setServer("https://www.care.example");
        assertTrue(Http.sameSite("https://care.example/plans"));
        assertFalse(Http.sameSite("https://other.example/"));
    }

    @Test public void sessionIsKeptSentHandedToTheWebViewAndBack() throws Exception {
        site.page("/login", 302, "text/html", new byte[0], "Set-Cookie", "session=abc; Path=/", "Location", "/home")
            .json("/home", "{\"role\":\"member\"}");
        Http.Res r = Http.post(Http.abs("/login"), "u=1".getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
        assertEquals(site.url() + "/home", r.url);
        assertEquals("GET", site.last("/home").method);
        assertEquals("session=abc", site.last("/home").cookie);

        // A restart of the app keeps the session.
        Http.init(c);
        Http.get(Http.abs("/home"));
        assertEquals("session=abc", site.last("/home").cookie);

        Http.toWebView();
        assertTrue(CookieManager.getInstance().getCookie(site.url()).contains("session=abc"));
        CookieManager.getInstance().setCookie(site.url(), "session=web");
        Http.fromWebView();
        Http.get(Http.abs("/home"));
        assertEquals("session=web", site.last("/home").cookie);

        // The picture tour's guest requests carry no session and keep none.
        Http.guest = true;
        Http.post(Http.abs("/login"), new byte[0], null);
        assertNull(site.last("/login").cookie);
        Http.guest = false;
        Http.get(Http.abs("/home"));
        assertEquals("session=web", site.last("/home").cookie);
    }

    @Test public void answersAreTold() throws Exception {
        site.json("/s", "{\"title\":\"Hi\"}")
            .page("/p", 200, "text/html; charset=utf-8", "<p>hi</p>".getBytes(StandardCharsets.UTF_8))
            .page("/f", 200, "application/pdf", new byte[]{1, 2, 3}, "Content-Disposition", "attachment; filename=\"a.pdf\"");
        Http.Res j = Http.get(Http.abs("/s"));
        assertTrue(j.isJson());
        assertEquals("Hi", j.json().optString("title"));
        assertEquals("application/json", site.last("/s").accept);
        Http.Res h = Http.get(Http.abs("/p"));
        assertFalse(h.isJson());
        assertNull(h.json());
        assertEquals("<p>hi</p>", h.text());
        assertFalse(h.external);
        Http.Res f = Http.get(Http.abs("/f"));
        assertEquals(3, f.body.length);
        assertEquals("attachment; filename=\"a.pdf\"", f.disposition);
        Http.Res missing = Http.get(Http.abs("/none"));
        assertEquals(404, missing.code);
        assertEquals(404, missing.json().optInt("status"));
    }

    @Test(expected = ConnectException.class) public void aRefusedConnectionThrows() throws Exception {
        site.close();
        Http.get(Http.abs("/"));
    }
}
