/*
 * Robolectric tests for Http against a local Site server. They cover address cleaning and
 * resolution, same-site checks, and the session cookie's round trip through a redirect, a re-init,
 * the WebView cookie store and guest mode. Each test gets a new Site in up, and down closes it.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Local server. Http.abs resolves relative paths against its url(), as the assertions below
     * show.
     */
    private Site site;
    private Context c;

    @Before public void up() throws Exception {
        site = new Site();
        c = RuntimeEnvironment.getApplication();
    }

    /**
     * guest is a static flag, so it is cleared here as well. This keeps a test that fails while
     * guest mode is on from leaking it into later tests.
     */
    @After public void down() { site.close(); Http.guest = false; }

    @Test public void addressesAndPaths() {
        assertEquals("http://care.example", Http.clean("http://care.example"));
        // Whitespace-only input trims to the empty string.
        assertEquals("", Http.clean("   "));
        assertEquals(site.url() + "/x", Http.abs("x"));
        // With or without a leading slash, a relative path joins the server URL with one slash,
        // while an absolute URL on another host comes back unchanged.
        assertEquals(site.url() + "/x", Http.abs("/x"));
        assertEquals("https://other.example/a", Http.abs("https://other.example/a"));
        assertEquals("/?lang=ur", Http.pathOf(site.url() + "/?lang=ur"));
        assertEquals("/", Http.pathOf(site.url()));
        // After setServer, sameSite counts the bare host and the www-prefixed server as one site,
        // and another host as not.
        Http.setServer("https://www.care.example");
        assertTrue(Http.sameSite("https://care.example/plans"));
        assertFalse(Http.sameSite("https://other.example/"));
    }

    @Test public void sessionIsKeptSentHandedToTheWebViewAndBack() throws Exception {
        // /login answers 302 with a session cookie and a Location of /home; the checks below show
        // Http followed it as a GET that carries the new cookie and asks for JSON.
        site.page("/login", 302, "text/html", new byte[0], "Set-Cookie", "session=abc; Path=/", "Location", "/home")
            .json("/home", "{\"role\":\"member\"}");
        Http.Res r = Http.post(Http.abs("/login"), "u=1".getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
        assertEquals(site.url() + "/home", r.url);
        assertEquals("GET", site.last("/home").method);
        assertEquals("session=abc", site.last("/home").cookie);
        assertEquals("application/json", site.last("/home").accept);

        // A restart of the app keeps the session.
        Http.init(c);
        Http.get(Http.abs("/home"));
        assertEquals("session=abc", site.last("/home").cookie);

        // toWebView copies the stored session into CookieManager for the site's URL, and
        // fromWebView copies it back, so a cookie the WebView replaced is the one Http sends next.
        Http.toWebView();
        assertTrue(CookieManager.getInstance().getCookie(site.url()).contains("session=abc"));
        CookieManager.getInstance().setCookie(site.url(), "session=web");
        Http.fromWebView();
        Http.get(Http.abs("/home"));
        assertEquals("session=web", site.last("/home").cookie);

        // The picture tour's guest requests carry no session and keep none.
        Http.guest = true;
        Http.post(Http.abs("/login"), new byte[0], null);
        // The guest post sends no Cookie header, and the session=abc that /login sets again is not
        // stored, so the next normal GET still sends session=web.
        assertNull(site.last("/login").cookie);
        Http.guest = false;
        Http.get(Http.abs("/home"));
        assertEquals("session=web", site.last("/home").cookie);
    }
}
