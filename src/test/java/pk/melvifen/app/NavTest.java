package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 (navigation), 15 (drawer) and 21 (top bar tools), through the screens a user taps. */
@RunWith(RobolectricTestRunner.class)
public class NavTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Site site;
    private ActivityController<ScreenActivity> last;   // the screen open() opened last

    @Before public void up() throws Exception {
        site = new Site();
        // Without it a signed-in screen asks for the notification permission once per process.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The weather line is fetched at most every 30 minutes per process; no call resets it.
        for (String f : new String[]{"weatherAt", "lastWeather"}) {
            java.lang.reflect.Field x = ScreenActivity.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, f.equals("weatherAt") ? (Object) 0L : "");
        }
    }

    @After public void down() { site.close(); }

    static String q(String s) { return s.replace('\'', '"'); }

    private ScreenActivity open(String path, String shows, boolean root) {
        ActivityController<ScreenActivity> c = Robolectric.buildActivity(ScreenActivity.class,
                new Intent(app, ScreenActivity.class).putExtra("path", path));
        shadowOf(c.get()).setIsTaskRoot(root);
        ScreenActivity a = (last = c).setup().get();
        Site.until(() -> Views.text(a).contains(shows));
        return a;
    }

    private int count(String uri) {
        synchronized (site.got) { return (int) site.got.stream().filter(r -> r.uri.equals(uri)).count(); }
    }

    /** The visible view with that content description, or the image of that drawable. */
    static View icon(android.app.Activity a, Object key) {
        return Views.first(Views.root(a), View.class, v -> key.equals(String.valueOf(v.getContentDescription())) || v instanceof ImageView
                && ((ImageView) v).getDrawable() != null && key.equals(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
    }

    private static Intent next(android.app.Activity a) { return shadowOf(a).getNextStartedActivity(); }

    private static void assertScreen(Intent i, String path, boolean root) {
        assertEquals(ScreenActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(path, i.getStringExtra("path"));
        assertEquals(root, i.getBooleanExtra("root", false));
        if (root) assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Job 14 and issue 9: go()'s routing rules, each kind of link where it belongs. */
    @Test public void goSendsEachKindOfLinkWhereItBelongs() {
        site.json("/claims", q("{'role':'agent','blocks':[{'t':'p','text':'Claims page'}]}"));
        site.json("/forms/go", q("{'web_only':true}"));
        ScreenActivity a = open("/claims", "Claims page", true);
        assertNull(icon(a, R.drawable.ic_back));       // a first screen has nowhere to go back to

        // Phone, WhatsApp and social links leave for other apps.
        a.go("tel:03001234567");
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("tel:03001234567", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        a.go("https://wa.me/923001234567");
        assertEquals("https://wa.me/923001234567", next(a).getDataString());
        // Another site goes to the web shell, without its fragment.
        a.go("https://news.example/a#top");
        i = next(a);
        assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://news.example/a", i.getStringExtra("url"));

        // A relative link of this site opens a new screen; "#" and empty links do nothing.
        a.go("#top");
        a.go("");
        a.go("forms/go#x");
        i = next(a);
        assertScreen(i, "/forms/go", false);
        // That screen is web-only: it hands over to the web shell, which remembers the path...
        ScreenActivity b = Robolectric.buildActivity(ScreenActivity.class, i).setup().get();
        Site.until(b::isFinishing);
        Intent w = next(b);
        assertEquals(site.url() + "/forms/go", w.getStringExtra("url"));
        Robolectric.buildActivity(WebActivity.class, w).create();
        // ...so the next tap on it opens the web shell at once.
        a.go("/forms/go?step=2");
        assertEquals(site.url() + "/forms/go?step=2", next(a).getStringExtra("url"));

        // The page already shown reloads in place.
        a.go("/claims");
        assertNull(next(a));
        Site.until(() -> count("/claims") == 2);
    }

    /** Job 14: bottom tabs (fixed bar, then pills past five), back arrow, page nav and pull to refresh. */
    @Test public void tabsBackArrowPageNavAndPullToRefresh() {
        site.json("/claims", q("{'role':'agent','tabs':[{'label':'Start','path':'/'},{'label':'My claims','path':'/claims'},"
                + "{'label':'More','path':'@menu'}],'blocks':[{'t':'link','text':'See plans →','href':'/plans'}]}"));
        ScreenActivity a = open("/claims", "See plans", false);
        // Five tabs or fewer: every label shows under its icon.
        String shown = Views.text(a);
        assertTrue(shown.contains("Start\nMy claims\nMore"));
        Views.tap(a, "More");
        assertEquals("menu", next(a).getStringExtra("mode"));
        // Page nav: Back, Home, and the page's next link.
        Views.tap(a, "⌂  Home");
        assertScreen(next(a), "/", true);
        Views.tap(a, "See plans  ›");
        assertScreen(next(a), "/plans", false);

        // Pull down past the mark and let go: the page loads again, here with six tabs as pills.
        site.json("/claims", q("{'role':'agent','tabs':[{'label':'T1','path':'/'},{'label':'Claims tab','path':'/claims'},"
                + "{'label':'T3','path':'/a'},{'label':'T4','path':'/b'},{'label':'T5','path':'/c'},{'label':'T6','path':'/d'}],"
                + "'blocks':[{'t':'p','text':'Fresh claims'}]}"));
        ScrollView s = Views.first(Views.root(a), ScrollView.class, v -> true);
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
        Site.until(() -> Views.text(a).contains("Fresh claims"));
        assertEquals(2, count("/claims"));
        shown = Views.text(a);
        assertTrue(shown.contains("Claims tab"));           // only the current pill carries its label
        assertFalse(shown.contains("T1") || shown.contains("T6"));
        assertNotNull(icon(a, "T6"));

        // Below another screen the back arrow and a Back pill show; the arrow leaves this screen.
        assertNotNull(Views.find(Views.root(a), "‹  Back"));
        icon(a, R.drawable.ic_back).performClick();
        assertTrue(a.isFinishing());
    }

    /** Job 15: the drawer for a guest, then for a signed-in user. */
    @Test public void drawerShowsTheUserClockWeatherToolsAndFiltersItsGroups() throws Exception {
        site.json("/tools/weather.json", q("{'ok':true,'icon':'☀','temp':31,'desc':'Sunny','city':'Lahore'}"));
        site.json("/claims", q("{'role':'guest','blocks':[{'t':'p','text':'Claims page'}]}"));
        ScreenActivity g = open("/claims", "Claims page", true);
        icon(g, "Menu").performClick();
        String shown = Views.text(g);
        assertTrue(shown.contains("Welcome") && shown.contains("Insurance · Health · Earning"));
        assertFalse(shown.contains("Notes"));
        Views.tap(g, "Log in / Register");
        assertScreen(next(g), "/login", true);

        ScreenActivity.lastRole = null;                      // as a fresh start, signed in
        site.json("/claims", q("{'role':'agent','user':{'name':'Ali Khan'},'blocks':[{'t':'p','text':'Claims page'}],'menu':["
                + "{'group':'Health','items':[{'label':'Doctors','href':'/doctors'}]},"
                + "{'group':'Claim desk','items':[{'label':'My claims','href':'/claims','count':3},{'label':'New claim','href':'/claims/new'}]},"
                + "{'group':'Money','items':[{'label':'Payouts','href':'/payouts'}]}]}"));
        ScreenActivity a = open("/claims", "Claims page", true);
        assertEquals(0, count("/tools/weather.json"));      // the guest's drawer asked for none
        icon(a, "Menu").performClick();
        View root = Views.root(a);
        Site.until(() -> Views.text(a).contains("☀ 31°C Sunny · Lahore"));
        shown = Views.text(a);
        assertTrue(shown.contains("Ali Khan\nAgent workspace\n"));
        assertTrue(shown.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\n\\w{3}, \\d+ \\w{3} \\d{4}\n.*"));
        // The first group and the one holding this page are open, with counts; this page is marked.
        assertTrue(shown.contains("Doctors") && !shown.contains("Payouts"));
        assertEquals("Claim desk\n2\n›\n", Views.text((View) Views.find(root, "Claim desk").getParent()));
        assertEquals("My claims\n3\n›\n", Views.text((View) Views.find(root, "My claims").getParent()));
        assertNotEquals(Views.find(root, "My claims").getCurrentTextColor(), Views.find(root, "New claim").getCurrentTextColor());
        // A group header opens its group and closes the others.
        Views.tap(a, "Money");
        shown = Views.text(a);
        assertTrue(shown.contains("Payouts") && !shown.contains("Doctors") && !shown.contains("New claim"));
        // Typing filters the rows and hides groups left empty.
        EditText box = Views.first(root, EditText.class, t -> true);
        box.setText("CLAIM");
        shown = Views.text(a);
        assertTrue(shown.contains("My claims") && shown.contains("New claim"));
        assertFalse(shown.contains("Payouts") || shown.contains("Doctors") || shown.contains("Money"));
        box.setText("zzz");
        assertTrue(Views.text(a).contains("Nothing in the menu matches."));

        // Quick tools, settings, contact and log out.
        Views.tap(a, "Notes");
        assertScreen(next(a), "/tools/notes", true);
        Views.tap(a, "Calc");
        assertScreen(next(a), "/tools/calculator", false);
        Views.tap(a, "Settings, language & theme");
        assertEquals("menu", next(a).getStringExtra("mode"));
        Views.tap(a, "WhatsApp support / Contact");
        assertScreen(next(a), "/contact", false);
        Views.tap(a, "Log out");
        assertScreen(next(a), "/logout", true);

        // Destroyed with the drawer open, the screen leaves no clock tick behind.
        icon(a, "Menu").performClick();
        last.pause().stop().destroy();
        java.lang.reflect.Field h = ScreenActivity.class.getDeclaredField("liveH"), t = ScreenActivity.class.getDeclaredField("clockTick");
        h.setAccessible(true); t.setAccessible(true);
        assertFalse(((android.os.Handler) h.get(a)).hasCallbacks((Runnable) t.get(a)));
    }

    /** Job 21: HR (signed out, then signed in), the sound sheet, search and the bell. */
    @Test public void topBarToolsOpenHrSoundsSearchAndUpdates() {
        site.json("/claims", q("{'role':'guest','blocks':[{'t':'p','text':'Claims page'}]}"));
        ScreenActivity g = open("/claims", "Claims page", true);
        icon(g, "HR — attendance, leave, salary").performClick();
        assertScreen(next(g), "/login?next=%2Fhr%2Fme", false);
        // Signing in changes the role: a fresh root screen takes the page over.
        site.json("/claims", q("{'role':'staff','blocks':[{'t':'p','text':'Staff claims'}]}"));
        g.go("/claims");
        Site.until(() -> shadowOf(g).peekNextStartedActivity() != null);
        ScreenActivity a = Robolectric.buildActivity(ScreenActivity.class, next(g)).setup().get();
        assertTrue(Views.text(a).contains("Staff claims"));
        icon(a, "HR — attendance, leave, salary").performClick();
        assertScreen(next(a), "/hr/me", false);

        icon(a, R.drawable.ic_search).performClick();
        assertScreen(next(a), "/search", false);
        icon(a, "Updates").performClick();
        assertEquals("updates", next(a).getStringExtra("mode"));

        Fx.setEnabled(app, true);
        icon(a, "Sound & voice settings").performClick();
        View sheet = ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView();
        Views.first(sheet, Switch.class, s -> true).performClick();
        assertFalse(Fx.enabled(app));
        assertEquals("Sound & voice OFF", ShadowToast.getTextOfLatestToast());
        Views.find(sheet, "Play a test").performClick();
        assertEquals("Switch on Tap sounds & voice first", ShadowToast.getTextOfLatestToast());
    }
}
