/*
 * Robolectric tests that drive ScreenActivity against a local Site stub, which serves canned
 * replies and records every request in site.got. Each test queues replies on the stub, opens a
 * screen from an Intent, and waits with Site.until until the expected text shows. It then taps
 * views by label and checks the next Intent the activity started, or the requests the stub
 * received. A fresh Site is made before each test and closed after it, so no recorded request or
 * canned reply leaks into the next test.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.melvifen.app.NavTest.q;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 (menu screen), 17 (updates screen, bell, live check) and 20 (picture tour). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Path the live check polls; feed() builds the replies served here.
     */
    private static final String FEED = "/api/v1/app/updates";
    private final Application app = RuntimeEnvironment.getApplication();
    private Site site;

    @Before public void up() throws Exception {
        site = new Site();
        // Granted before any screen starts, so a signed-in screen already holds the permission
        // when it comes up.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After public void down() { site.close(); }

    /**
     * setup() runs the activity to resumed, but the page arrives from the stub on another thread,
     * so this polls until the visible text contains shows.
     */
    private ScreenActivity start(Intent i, String shows) {
        ScreenActivity a = Robolectric.buildActivity(ScreenActivity.class, i).setup().get();
        Site.until(() -> Views.text(a).contains(shows));
        return a;
    }

    private Intent at(String path) { return new Intent(app, ScreenActivity.class).putExtra("path", path); }

    /**
     * getNextStartedActivity consumes the Intent, so each call returns the next start in order,
     * and null once none is left.
     */
    private static Intent next(android.app.Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Peeks without consuming until a start appears, then takes it; needed where the start comes
     * from background work, such as a tour step or a failed upload.
     */
    private static Intent await(android.app.Activity a) {
        Site.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a);
    }

    private int count(String uri) {
        // Locked on site.got because the stub's thread appends requests while the test reads them.
        synchronized (site.got) { return (int) site.got.stream().filter(r -> r.uri.equals(uri)).count(); }
    }

    private Site.Req req(String uri) {
        // reduce((x, y) -> y) keeps the last match, so this is the most recent request to uri, or
        // null if there was none.
        synchronized (site.got) { return site.got.stream().filter(r -> r.uri.equals(uri)).reduce((x, y) -> y).orElse(null); }
    }

    /** Signs in with the role (the site sets a session), then opens the menu from its tab. */
    private ScreenActivity menuAs(String role) {
        // The More tab points at '@menu', so tapping it opens the menu screen; the Set-Cookie
        // gives the session sid=s1 that the tour test later expects on the plan request.
        site.page("/claims", 200, "application/json", q("{'role':'" + role + "','blocks':[{'t':'p','text':'Claims page'}],"
                + "'tabs':[{'label':'Start','path':'/'},{'label':'More','path':'@menu'}],"
                + "'menu':[{'group':'Work','items':[{'label':'Claims desk','href':'/claims/desk','count':'4'}]}]}")
                .getBytes(StandardCharsets.UTF_8), "Set-Cookie", "sid=s1; Path=/");
        ScreenActivity a = start(at("/claims"), "Claims page");
        Views.tap(a, "More");
        return start(next(a), "Claims desk");
    }

    private static String feed(String sig, int n) {
        StringBuilder items = new StringBuilder();
        // Builds n items keyed k0 to k(n-1); for n = 3 that is k0, k1 and k2, each titled "Title
        // kI" and linking to /claims/kI, joined by commas.
        for (int i = 0; i < n; i++) items.append(i > 0 ? "," : "").append(q("{'key':'k" + i + "','kind':'claim','title':'Title k"
                + i + "','text':'Claim " + i + " moved','href':'/claims/k" + i + "','at':'2025-03-01T10:20:30Z'}"));
        // sig is the value the live check compares between polls; who 'u1' matches the user passed
        // to Live.markAllSeen.
        return q("{'sig':'" + sig + "','who':'u1','items':[") + items + "]}";
    }

    /** Job 16: the menu screen's groups, languages, theme, switches, share, links, server and log out. */
    @Test public void menuScreenOffersGroupsSettingsShareServerAndLogOut() {
        // Opened in menu mode with no page behind it, so there is no role; the picture entry and
        // Log out are absent.
        ScreenActivity none = start(new Intent(app, ScreenActivity.class).putExtra("mode", "menu"), "Theme");
        assertFalse(Views.text(none).contains("📸") || Views.text(none).contains("Log out"));

        Fx.setEnabled(app, true);
        ScreenActivity m = menuAs("staff");
        // Views.text joins visible texts with newlines: the group label appears upper-cased, and
        // the item's count follows its label.
        assertTrue(Views.text(m).contains("WORK\nClaims desk\n4\n"));
        assertTrue(Views.text(m).contains("📸  Send app pictures to presentations"));
        Views.tap(m, "Claims desk");
        assertEquals("/claims/desk", next(m).getStringExtra("path"));
        Views.tap(m, "Language — Roman Urdu");
        assertEquals("/?lang=ru", next(m).getStringExtra("path"));
        // Picks the Switch whose parent row carries the label; clicking it turns off the sounds
        // enabled just above.
        Views.first(Views.root(m), Switch.class, s -> Views.text((View) s.getParent()).contains("Sounds & voice")).performClick();
        assertFalse(Fx.enabled(app));

        Views.tap(m, "Share the app");
        // The tap starts a chooser, so the ACTION_SEND Intent is nested in its EXTRA_INTENT.
        Intent share = next(m).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(site.url() + "/app"));
        Views.tap(m, "WhatsApp support");
        assertEquals("/contact", next(m).getStringExtra("path"));
        Views.tap(m, "Log out");
        Intent out = next(m);
        assertEquals("/logout", out.getStringExtra("path"));
        assertTrue(out.getBooleanExtra("root", false));
        // The server row opens the setup screen, whose first EditText takes the address.
        Views.tap(m, "⚙  Server: " + site.url());
        assertTrue(Views.text(m).contains("Get started"));
        // Another host (this machine by name) starts signed out: the old site's session stays behind.
        Views.first(Views.root(m), EditText.class, t -> true).setText(site.url().replace("127.0.0.1", "localhost"));
        Views.tap(m, "Get started  ›");
        // The new host has no page at "/", so the screen shows "(404)". The null cookie on that
        // request shows sid=s1 was not sent to it.
        start(next(m), "(404)");
        assertNull(req("/").cookie);
    }

    /** Job 17: badges count unread (9+ past nine); the updates screen shows dots and marks all seen. */
    @Test public void updatesScreenShowsUnreadDotsAndMarksAllSeen() throws Exception {
        // Eleven items, k0 to k10, none seen yet.
        site.json(FEED, feed("a", 11));
        site.json("/", q("{'role':'guest','blocks':[{'t':'p','text':'Home page'}]}"));
        // With k0 marked seen for u1, ten stay unread, and the bell shows anything past nine as
        // "9+".
        Live.markAllSeen(app, new JSONArray(q("[{'key':'k0'}]")), "u1");
        ScreenActivity h = start(at("/"), "Home page");
        Site.until(() -> Views.find(Views.root(h), "9+") != null);    // 10 unread on the home bell
        NavTest.icon(h, "Updates").performClick();
        Intent i = next(h);
        assertEquals("updates", i.getStringExtra("mode"));

        ScreenActivity u = start(i, "Title k10");
        View root = Views.root(u);
        // A row is icon, text, and a dot while unread.
        assertEquals(2, ((ViewGroup) Views.find(root, "Title k0").getParent().getParent()).getChildCount());
        assertEquals(3, ((ViewGroup) Views.find(root, "Title k1").getParent().getParent()).getChildCount());
        // The item's timestamp shows to the minute, with its seconds dropped.
        assertTrue(Views.text(u).contains("Title k1\nClaim 1 moved\n2025-03-01 10:20\n"));
        // Opening the updates screen marks every item seen, so the static unread count falls to 0
        // and k10 is recorded as seen.
        assertEquals(0, Live.unread);
        assertTrue(Live.isSeen(app, "k10"));
        Views.tap(u, "Title k3");
        assertEquals("/claims/k3", next(u).getStringExtra("path"));
    }

    /** Job 17: every 20 s the feed is checked; a new sig refreshes the shown screen silently. */
    @Test public void liveCheckRefreshesTheScreenWhenTheFeedChanges() throws Exception {
        // Three unread items, so the bell's badge reads "3".
        site.json(FEED, feed("1", 3));
        site.json("/claims", q("{'role':'guest','blocks':[{'t':'p','text':'Old text'}]}"));
        ScreenActivity a = start(at("/claims"), "Old text");
        // The badge text sits in the Updates icon's parent.
        View bell = (View) NavTest.icon(a, "Updates").getParent();
        Site.until(() -> Views.text(bell).equals("3\n"));

        // Same sig: the screen is left alone, though the page changed.
        site.json("/claims", q("{'role':'guest','blocks':[{'t':'p','text':'New text'}]}"));
        // Moving the main looper's clock 20 s on fires the scheduled check; the second FEED
        // request confirms it ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Site.until(() -> count(FEED) == 2);
        // Idling and sleeping in turn gives any background reload time to land, so the single
        // /claims request below shows none happened.
        for (int k = 0; k < 20; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(15); }
        assertEquals(1, count("/claims"));
        assertTrue(Views.text(a).contains("Old text"));
        // A new sig: the site is asked for the screen again and the new page shows.
        site.json(FEED, feed("2", 3));
        // The next tick sees sig "2" instead of "1" and reloads the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Site.until(() -> Views.text(a).contains("New text"));
        assertEquals(2, count("/claims"));
    }

    /** Job 20: each planned screen opened as a guest, pictured after 3 s and sent; the menu comes back. */
    @Test @Config(qualifiers = "xxhdpi")
    public void pictureTourSendsEachScreenAsAGuest() {
        // The plan lists two shots, home at "/" and plans at "/plans".
        tourSite();
        site.json("/plans", q("{'role':'guest','blocks':[{'t':'p','text':'Plans for guests'}]}"));
        // Each shot is POSTed to its own path ending in the shot's name.
        site.json("POST /api/v1/app/present-shot/home", "{\"ok\":true}");
        site.json("POST /api/v1/app/present-shot/plans", "{\"ok\":true}");
        ScreenActivity m = menuAs("staff");
        // A 6-digit code starts the tour; the Intent returned is its first step.
        Intent step = startTour(m, "123456");
        // The plan is fetched with the signed-in session, unlike the pages it pictures.
        assertTrue(req("/api/v1/app/present-shots").cookie.contains("sid=s1"));

        // Each row is shot name, path, and the text that page shows.
        for (String[] s : new String[][]{{"home", "/", "Home for guests"}, {"plans", "/plans", "Plans for guests"}}) {
            assertEquals(s[1], step.getStringExtra("path"));
            assertEquals(s[0], step.getStringExtra("shot"));
            ScreenActivity t = start(step, s[2]);
            // The page request of a tour step carries no cookie.
            assertNull(req(s[1]).cookie);                       // seen as a guest sees it
            // Three seconds on the looper's clock let the picture be taken and sent; the next
            // start comes from that work, hence await.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            step = await(t);
            // The code travels as a query parameter on each upload.
            Site.Req shot = req("/api/v1/app/present-shot/" + s[0] + "?code=123456");
            assertEquals("image/jpeg", shot.type);
            // Under the xxhdpi config the uploaded JPEG decodes to 720 pixels wide.
            assertEquals(720, BitmapFactory.decodeByteArray(shot.raw, 0, shot.raw.length).getWidth());
        }
        // After the last step the count of sent pictures is toasted and the step Intent is the
        // menu.
        assertEquals("✓ 2 app pictures sent — every presentation shows them now", ShadowToast.getTextOfLatestToast());
        assertEquals("menu", step.getStringExtra("mode"));
        // Both flags are down: guest mode is left and the tour has ended.
        assertFalse(Http.guest || Shots.active());
        // The menu comes back as staff, without the guest page's menu item.
        assertFalse(Views.text(start(step, "Claims desk")).contains("Guest item"));
    }

    /** Issue 9: a short code is refused; a failed send stops the tour and gives the menu back. */
    @Test public void failedPictureSendStopsTheTourAndGivesTheMenuBack() {
        tourSite();
        // The upload is refused with 403, and its error text reaches the toast below.
        site.page("POST /api/v1/app/present-shot/home", 403, "application/json", q("{'error':'Code expired'}").getBytes(StandardCharsets.UTF_8));
        ScreenActivity m = menuAs("admin");
        // Five digits are refused before any request: no start and no plan fetch.
        assertNull(startTour(m, "12345"));
        assertEquals("Type the 6-digit code", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("/api/v1/app/present-shots"));

        ScreenActivity t = start(startTour(m, "123456"), "Home for guests");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent back = await(t);
        assertEquals("Pictures stopped: Code expired", ShadowToast.getTextOfLatestToast());
        assertEquals("menu", back.getStringExtra("mode"));
        assertFalse(Http.guest || Shots.active());
        assertFalse(Views.text(start(back, "Claims desk")).contains("Guest item"));
    }

    /** The plan of two screens, the first with a menu of its own. */
    private void tourSite() {
        site.json("/api/v1/app/present-shots", q("{'shots':[{'name':'home','path':'/'},{'name':'plans','path':'/plans'}]}"));
        // The guest home carries its own menu item, so the tests can check it does not follow into
        // the returned menu.
        site.json("/", q("{'role':'guest','blocks':[{'t':'p','text':'Home for guests'}],'menu':[{'items':[{'label':'Guest item','href':'/g'}]}]}"));
    }

    /** Types the code in the tour's dialog and presses Start; gives the first step, or null. */
    private Intent startTour(ScreenActivity m, String code) {
        Views.tap(m, "📸  Send app pictures");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Views.first(d.getWindow().getDecorView(), EditText.class, t -> true).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
        // A short code is refused at once, so next(m) is read directly; a valid code starts only
        // after the plan arrives.
        return code.length() < 6 ? next(m) : await(m);
    }
}
