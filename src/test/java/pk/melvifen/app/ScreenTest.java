/*
 * Drives ScreenActivity against a local Site server: each test registers answers on routes, starts
 * the activity with a "path" extra, then pumps the main looper through Site.until until the
 * expected text shows. It then checks the view tree, the "app" shared preferences, started
 * intents, toasts and media player states. Site's constructor resets the app's statics and points
 * Http at its own port, so each test starts clean. Http.setServer switches between the live site
 * and a refused address to act offline. Screens also write statics such as Fx.lang and the Ui
 * look, brand and logo scale, which the @After method puts back.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /** One block of each type drawBlock knows, with the keys its draw method reads. */
    private static final String ALL = """
        {"title":"All blocks","status":404,"rtl":true,"lang":"ur","logo_scale":1.2,"wa":"https://wa.me/923001234567","blocks":[
        {"t":"section","title":"Sec title","sub":"Sec sub","more":{"href":"/more"}},
        {"t":"eyebrow","text":"kicker"},
        {"t":"group","title":"Grp title","open":true,"blocks":[{"t":"p","text":"In group"},{"t":"kpi","label":"Grp kpi","value":"3"}]},
        {"t":"h","text":"Head three","level":3},
        {"t":"p","text":"Para text","lead":true},
        {"t":"quote","text":"Quote text"},
        {"t":"banner","items":[null,{"img":"/i.png","tag":"new","title":"Ban title","text":"Ban text","cta":"Ban cta"}]},
        {"t":"link","text":"Next page →","href":"/next"},
        {"t":"actions","items":[{"text":"Act one","href":"/act"}]},
        {"t":"notice","kind":"ok","text":"Notice text"},
        {"t":"steps","cur":2,"items":[{"label":"Step A"},{"label":"Step B"}]},
        {"t":"list","ordered":true,"items":[{"text":"List item"}]},
        {"t":"img","src":"/img.png"},
        {"t":"svg","svg":"<svg><text>Svg text</text></svg>"},
        {"t":"rail","kind":"plan","items":[{"title":"Rail plan","price":"Rs 100"},{"title":"Rail two","price":"Rs 200"}]},
        {"t":"qtiles","items":[{"title":"Qt title","sub":"Qt sub"}]},
        {"t":"trust","items":[{"text":"Trust text"}]},
        {"t":"icongrid","items":["x",{"title":"Ig title"}]},
        {"t":"mcard","tier":"gold","no":"MC-123","holder":"Ali"},
        {"t":"plancard","name":"Pc name","price":"Rs 5","label":"pm"},
        {"t":"cobrand","partner":"Acme"},
        {"t":"leaderboard","items":[{"title":"Lb one"}]},
        {"t":"posters","items":[{"img":"/i.png","caption":true,"title":"Poster title"}]},
        {"t":"logos","items":[{"mark":"AB","name":"Logo co","kind":"Bank"}]},
        {"t":"qcards","items":[{"title":"Qc title"}]},
        {"t":"howto","items":[{"title":"How one","text":"Do it"}]},
        {"t":"calc","slabs":[[null,2.5,0]]},
        {"t":"form","items":[{"type":"text","name":"n","label":"Form field"}],"buttons":[{"text":"Send"}]},
        {"t":"table","cols":["Name","Val"],"rows":[{"cells":["Row one","V1"]}]},
        {"t":"chips","items":[{"text":"Chip one"}]},
        {"t":"card","title":"Card title","lines":["Card line"]},
        {"t":"card","icon":"/i.png","title":"Tile A"},{"t":"card","icon":"/i.png","title":"Tile B"},
        {"t":"card","img":"/i.png","title":"Slide A"},{"t":"card","img":"/i.png","title":"Slide B"},
        {"t":"kpi","label":"Kpi one","value":"5"},{"t":"kpi","label":"Kpi two","value":"7"},
        {"t":"pairs","items":[["Pair key","Pair val"]]},
        {"t":"details","summary":"Det sum","text":"Det text"},
        {"t":"divider"}]}""";

    /**
     * The Robolectric application, used to build intents and to read the "app" shared preferences
     * the screens write.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test. Creating it also resets the statics the screens share, so no
     * test sees another's role, tabs, menu or pending data.
     */
    private Site site;

    /**
     * Runs before each test, so the Http target is this test's port until a test switches it with
     * Http.setServer.
     */
    @Before public void up() throws Exception {
        site = new Site();
    }

    /**
     * Stops the server first. Any screen still loading after this gets refused connections, not
     * another test's answers.
     */
    @After public void down() {
        site.close();
        // What the screens set lives on in statics: give later tests the defaults back.
        Fx.lang = "en";
        Ui.logoScale = -1f;
        Ui.setLook(app, "modern");
        Ui.setBrand(app, null);
    }

    /**
     * setup() runs create, start, resume and visible, so the request is sent. Its answer comes
     * back on another thread and is drawn only when the main looper runs.
     */
    private ActivityController<ScreenActivity> start(String path) {
        return Robolectric.buildActivity(ScreenActivity.class, new Intent(app, ScreenActivity.class).putExtra("path", path)).setup();
    }

    /**
     * Blocks until the screen's visible text contains the given string. Site.until throws an
     * AssertionError after about 15 s, which is how a screen that never draws fails the test.
     */
    private ScreenActivity open(String path, String shows) {
        ScreenActivity a = start(path).get();
        Site.until(() -> Views.text(a).contains(shows));
        return a;
    }

    /**
     * Builds a minimal screen with one paragraph block. For example, screen("/c1", "Old text", 53)
     * gives a screen with path "/c1", design 53 and the paragraph "Old text". The text is pasted
     * in unescaped, so it must hold no quote or backslash.
     */
    private static String screen(String path, String text, int design) {
        return "{\"path\":\"" + path + "\",\"design\":" + design + ",\"blocks\":[{\"t\":\"p\",\"text\":\"" + text + "\"}]}";
    }

    /** A site address that refuses connections. */
    private static String closedSite() throws Exception {
        // The server is only started to learn a free port, and try-with-resources stops it before
        // the URL is used. Later connections to that address are refused, which is how the offline
        // tests get a real connection failure.
        try (Site s = new Site()) { return s.url(); }
    }

    /**
     * Climbs n parents. Two views that share the same ancestor at depth n sit in the same
     * container, which the run checks below rely on. Each step casts to View, so n must not climb
     * past the activity's own views.
     */
    private static View up(View v, int n) { for (int i = 0; i < n; i++) v = (View) v.getParent(); return v; }

    /** Job 8: every block type, runs, carousel, section, page nav, WhatsApp button and the screen's settings. */
    @Test public void screenDrawsEveryBlockType() {
        // Both the HTTP code and the JSON "status" are 404, yet the body is a full screen. The
        // test expects every block to draw and a 404 line to appear as well.
        site.page("/all", 404, "application/json", ALL.getBytes(StandardCharsets.UTF_8));
        // "Det sum" belongs to one of the last blocks, so its arrival is taken as the sign that
        // the whole list has been drawn.
        ScreenActivity a = open("/all", "Det sum");
        View root = Views.root(a);
        String shown = Views.text(a);
        // Some expected strings are not in the data as written. "KICKER" is the eyebrow text
        // upper-cased, "See all" comes from the section's "more" link, and "PKR 3,750" is what the
        // calc block is expected to show for its slab.
        for (String s : new String[]{"Sec title", "Sec sub", "See all", "KICKER", "Grp title", "In group", "Grp kpi", "Head three",
                "Para text", "Quote text", "Ban title", "Ban cta", "Next page →", "Act one", "Notice text", "Step B", "List item",
                "Rail plan", "Qt title", "Trust text", "Ig title", "MC-123", "Pc name", "Acme", "Lb one", "Poster title", "Logo co",
                "Qc title", "How one", "PKR 3,750", "Form field", "Send", "Row one", "V1", "Chip one", "Card title", "Card line",
                "Tile A", "Slide B", "Kpi two", "Pair val", "Det sum"})
            assertTrue(s + " missing in:\n" + shown, shown.contains(s));
        // The img block's picture is fetched from the site, so waiting for a request to "/img.png"
        // confirms the image load started.
        Site.until(() -> site.last("/img.png") != null);
        // The svg block is shown in a WebView through loadDataWithBaseURL, and the markup handed
        // to it must still hold the svg's text.
        assertTrue(shadowOf(Views.first(root, WebView.class, w -> true)).getLastLoadDataWithBaseURL().data.contains("Svg text"));
        // Runs: two icon cards share one row of tiles, two KPIs one row, two photo cards one sideways strip.
        assertSame(up(Views.find(root, "Tile A"), 2), up(Views.find(root, "Tile B"), 2));
        // The KPIs sit one level deeper than the icon tiles, so their shared row is found three
        // parents up rather than two.
        assertSame(up(Views.find(root, "Kpi one"), 3), up(Views.find(root, "Kpi two"), 3));
        assertTrue(up(Views.find(root, "Slide A"), 4) instanceof HorizontalScrollView);
        assertSame(up(Views.find(root, "Slide A"), 3), up(Views.find(root, "Slide B"), 3));
        // The section title opens a coloured section that holds the blocks after it.
        View sect = up(Views.find(root, "Sec title"), 4);
        // The section's background is a gradient whose first colour must be the first entry of
        // Ui.SECT_T.
        assertEquals(Ui.SECT_T[0], ((GradientDrawable) sect.getBackground()).getColors()[0]);
        assertSame(sect, up(Views.find(root, "Para text"), 1));
        // A plan card in a sideways rail fills the rail's height (issue 7's railPlan).
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, Views.first(root, View.class, v -> "Rail plan. Rs 100".equals(String.valueOf(v.getContentDescription()))).getLayoutParams().height);
        assertTrue(shown.contains("Next page  ›"));                                       // page nav's Next pill
        assertTrue(shown.contains("This page could not open right now (404)."));
        assertNotNull(Views.find(root, "💬"));                                             // WhatsApp button
        // The section's parent is the screen body. It must be a direct child of the ScrollView and
        // take its right-to-left direction from the screen's "rtl" flag.
        View body = up(sect, 1);
        assertTrue(body.getParent() instanceof ScrollView);
        assertEquals(View.LAYOUT_DIRECTION_RTL, body.getLayoutDirection());
        // The screen's "lang" is kept in the static Fx.lang, which the @After method restores to
        // "en".
        assertEquals("ur", Fx.lang);
        // The screen's "logo_scale" is saved to the "app" preferences. The default given to
        // getFloat differs from 1.2, so this proves it was written.
        assertEquals(1.2f, app.getSharedPreferences("app", 0).getFloat("logo_scale", 1f), 0.001f);
        // This screen is not kept out of screenshots, unlike the sign-in screen checked in the
        // next test.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Job 8: home header for a signed-in customer, look and brand taken from the screen, sign-in kept from screenshots. */
    @Test public void homeTakesLookAndBrandAndSignInIsSecure() {
        // A home screen for a signed-in customer that sets the look to "classic" and gives a brand
        // with primary and accent colours.
        site.json("/", "{\"path\":\"/\",\"design\":53,\"role\":\"customer\",\"user\":{\"name\":\"Ayesha\"},\"look\":\"classic\","
                + "\"brand\":{\"primary\":\"#112233\",\"accent\":\"#445566\"},\"blocks\":[{\"t\":\"p\",\"text\":\"Home text\"}]}");
        ActivityController<ScreenActivity> c = start("/");
        Site.until(() -> Views.text(c.get()).contains("Home text"));
        // The header greeting puts ", " before the user's name.
        assertTrue(Views.text(c.get()).contains(", Ayesha"));
        // Ui.MODERN is false once the screen's "classic" look has been applied.
        assertFalse(Ui.MODERN);
        // The saved brand is three comma-separated colours: the screen's primary and accent, then
        // a third colour the screen did not send.
        assertEquals("#112233,#445566,#F5B70A", app.getSharedPreferences("app", 0).getString("brand", ""));
        // Same role: the look and brand restarts leave loads of "/" in flight, which must not read as a sign-out.
        site.json("/login", "{\"path\":\"/login\",\"role\":\"customer\",\"blocks\":[{\"t\":\"p\",\"text\":\"Sign in\"}]}");
        ScreenActivity login = open("/login", "Sign in");
        // The sign-in screen sets FLAG_SECURE, so its window cannot be captured.
        assertTrue((login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    /** Job 9: web-only pages and HTML go to the web shell; files are saved to Downloads and opened. */
    @Test public void otherAnswersGoToTheWebShellOrDownloads() {
        // A screen marked web_only carries no blocks. The app must hand it to WebActivity rather
        // than draw it.
        site.json("/w", "{\"web_only\":true,\"path\":\"/w\"}");
        // An HTML answer is also sent to the web shell, with the same URL the screen asked for.
        site.page("/h", 200, "text/html", "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
        // The filename in Content-Disposition is quoted and holds a space, and the saved file must
        // keep that exact name.
        site.page("/f", 200, "application/pdf", "%PDF".getBytes(StandardCharsets.UTF_8), "Content-Disposition", "attachment; filename=\"r 1.pdf\"");
        for (String p : new String[]{"/w", "/h"}) {
            ScreenActivity a = start(p).get();
            Intent[] next = new Intent[1];
            // A one-slot array lets the lambda keep the intent it pops, since each
            // getNextStartedActivity call takes one intent off the queue.
            Site.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
            assertEquals(WebActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals(site.url() + p, next[0].getStringExtra("url"));
        }
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow content resolver has no storage of its own. Registering a stream for this
        // Downloads row captures the bytes the app writes there.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
        ScreenActivity a = start("/f").get();
        Intent[] view = new Intent[1];
        Site.until(() -> (view[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The first insert into the resolver is the new Downloads row, and its display name must
        // match the filename from the header.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("r 1.pdf", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("%PDF", saved.toString());
        // The toast joins the app's "downloaded" string and the filename with ": ".
        assertEquals(app.getString(R.string.downloaded) + ": r 1.pdf", ShadowToast.getTextOfLatestToast());
    }

    /** Job 10 and issue 9: cached then fresh, the saved screen offline, and a newer design that drops it. */
    @Test public void cachedScreenShowsAtOnceUntilANewerDesign() throws Exception {
        // The first visit saves the screen. The route is then changed, so a second visit can tell
        // the saved copy from a fresh answer.
        site.json("/c1", screen("/c1", "Old text", 53));
        open("/c1", "Old text");
        site.json("/c1", screen("/c1", "New text", 53));
        // Before the main looper runs (so before any answer can be drawn), the saved copy shows.
        ActivityController<ScreenActivity> c = Robolectric.buildActivity(ScreenActivity.class,
                new Intent(app, ScreenActivity.class).putExtra("path", "/c1")).create();
        assertTrue(Views.text(c.get()).contains("Old text"));
        // The rest of the lifecycle lets the fresh load finish, and "New text" then replaces the
        // saved copy.
        c.start().resume().visible();
        Site.until(() -> Views.text(c.get()).contains("New text"));
        // Both addresses are needed, because the test moves between the live site and the refused
        // one.
        String live = site.url(), closed = closedSite();
        Http.setServer(closed);
        open("/c1", "New text");                                  // offline: the saved screen, and a toast
        Site.until(() -> "No connection".equals(ShadowToast.getTextOfLatestToast()));
        Http.setServer(live);
        // The new screen carries design 54, higher than the 53 saved with "/c1".
        site.json("/c2", screen("/c2", "Design two", 54));
        open("/c2", "Design two");
        Http.setServer(closed);
        // Once a newer design has been seen, the saved "/c1" is no longer shown offline, and the
        // error page appears instead.
        open("/c1", "Could not connect");
    }

    /** Job 10: the offline page gives the reason, retries after 8 s, and offers Try again and setup. */
    @Test public void offlinePageRetriesAndOffersSetup() throws Exception {
        // Routes for "/o1" and "/o2" exist on the live site, but they are only reachable after the
        // server is switched back.
        String live = site.url(), closed = closedSite();
        site.json("/o1", screen("/o1", "Back one", 53));
        site.json("/o2", screen("/o2", "Back two", 53));
        Http.setServer(closed);
        ScreenActivity a = open("/o1", "Could not connect");
        // The refused connection is explained as an address that exists but did not answer.
        assertTrue(Views.text(a).contains("The address exists but did not answer."));
        // The error page shows the full URL it tried: the server address followed by the path.
        assertTrue(Views.text(a).contains(closed + "/o1"));
        Http.setServer(live);
        // Moving the main looper clock on by 8 s fires the automatic retry, which now reaches the
        // live site.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Site.until(() -> Views.text(a).contains("Back one"));

        Http.setServer(closed);
        // The second offline page is used for the manual "Try again" button rather than the timer.
        ScreenActivity b = open("/o2", "Try again");
        Http.setServer(live);
        Views.tap(b, "Try again");
        Site.until(() -> Views.text(b).contains("Back two"));

        Http.setServer(closed);
        // "/o3" has no route, but the server is refused anyway. This only exercises the setup link
        // on the offline page.
        ScreenActivity c = open("/o3", "Website address badlein");
        Views.tap(c, "Website address badlein");
        // The setup screen has one address field, so the first EditText found is it.
        EditText address = Views.first(Views.root(c), EditText.class, t -> true);
        address.setText("portal.example.pk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));                // the retry must not rebuild setup
        // The typed address survives the retry time passing, so the retry did not replace the
        // setup screen.
        assertEquals("portal.example.pk", address.getText().toString());
        // The setup screen is still the one showing.
        assertTrue(Views.text(c).contains("Welcome!"));
    }

    /** Job 24: a banner video plays muted and looped, pauses with the screen, resumes and is released. */
    @Test public void adVideoFollowsTheScreen() {
        // Every MediaPlayer the app creates is collected here, so the test can reach the one the
        // banner uses.
        List<MediaPlayer> players = new ArrayList<>();
        // Each data source reports a 1000 ms duration and no preparation delay, so prepare
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(mp));
        site.json("/ad", "{\"path\":\"/ad\",\"blocks\":[{\"t\":\"banner\",\"items\":[{\"img\":\"/i.png\",\"video\":\"/ad.mp4\",\"title\":\"Ad title\"}]}]}");
        ActivityController<ScreenActivity> c = start("/ad");
        Site.until(() -> Views.text(c.get()).contains("Ad title"));
        TextureView tv = Views.first(Views.root(c.get()), TextureView.class, t -> true);
        // No window draws here, so the surface the video waits for is handed over as the system would.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        // Lets the prepare and start steps posted after the surface arrived run on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer mp = players.get(0);
        ShadowMediaPlayer p = shadowOf(mp);
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        assertTrue(mp.isLooping());
        // Both channels are at zero volume, which means the video plays muted.
        assertEquals(0f, p.getLeftVolume() + p.getRightVolume(), 0f);
        c.pause();
        // Pausing the activity must pause the player, not stop or release it.
        assertEquals(ShadowMediaPlayer.State.PAUSED, p.getState());
        c.resume();
        // Resuming the activity must restart the same player from its paused state.
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        c.pause().stop().destroy();
        // Destroying the screen releases the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }
}
