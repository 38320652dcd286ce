package pk.melvifen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {
    /**
     * One pool of three threads is shared by every instance of this screen.
     */
    private static final ExecutorService net = Executors.newFixedThreadPool(3);
    static JSONArray lastMenu = new JSONArray();
    static JSONArray lastTabs = null;
    static String lastRole = null;
    static String pendingJson = null;

    private String path = "/";
    private String mode = "";
    private String shotName = null;
    private final Handler liveH = new Handler(Looper.getMainLooper());
    private final Handler offlineH = new Handler(Looper.getMainLooper());
    private LinearLayout body, tabs;
    private ScrollView scroll;
    private LinearLayout sticky;
    private FrameLayout homeHead;
    private boolean stickyTaken = false;
    private TextView title;
    private ProgressBar busy;
    private JSONObject screen;
    private boolean loading, drawerOpen;

    private int secIdx = -1;
    private int cardN = 0, ddcN = 0, planN = 0;
    private int tileN = 0;

    private void showUpdates() {
        mode = "updates";
        body.removeAllViews();
        clearSticky();
        title.setText("Updates");
        if (lastTabs != null) drawTabs(lastTabs);
        // reassurance — current, live
        TextView state = Ui.chip(this, "●  LIVE", Ui.BRAND_D, Ui.BRAND_T);
        body.addView(state);
        Ui.margins(this, state, 0, 0, 0, 10);

        JSONObject last = Live.last;
        if (last == null) {                       // never synced — do one now
            addText("Loading…", 14, Ui.MUTED, false);
            net.execute(() -> {
                JSONObject k = Live.check(getApplicationContext(), false);
                runOnUiThread(() -> {
                    // On failure, the placeholder is swapped for a retry message unless the screen
                    // is closing. On success, the page is drawn again.
                    if (k == null || isFinishing()) {
                        if (!isFinishing()) { body.removeAllViews();
                            clearSticky();
                            addText("No connection — pull down to try again.", 14, Ui.MUTED, false); }
                        return; }
                    showUpdates(); });
            });
            return;
        }
        JSONArray items = last.optJSONArray("items");
        if (items == null || items.length() == 0) {
            body.addView(Ui.text(this, "No updates yet. When a claim, policy, payment, order or appointment changes, it shows "
                + "here and on your phone.", 15, Ui.MUTED, Ui.REG), Ui.match());
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                boolean seen = Live.isSeen(this, it.optString("key"));
                LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
                row.setPadding(Ui.dp(this, 14), Ui.dp(this, 13),
                               Ui.dp(this, 14), Ui.dp(this, 13));
                ImageView ic = new ImageView(this);
                Images.load(ic, "/static/img/3d/" + kindIcon(it.optString("kind")) + ".png", Ui.dp(this, 34));
                row.addView(ic, Ui.lp(Ui.ic(this, 34), Ui.ic(this, 34)));
                LinearLayout col = Ui.col(this);
                col.addView(Ui.text(this, it.optString("title"), 15.5f, Ui.INK, Ui.BOLD), Ui.match());
                if (!it.optString("text").isEmpty())
                    col.addView(Ui.text(this, it.optString("text"), 13.5f, Ui.INK2, Ui.REG), Ui.match());
                // Turns "YYYY-MM-DDTHH:MM:SS…" into "YYYY-MM-DD HH:MM", 16 characters.
                String at = it.optString("at").replace("T", " "); if (at.length() > 16) at = at.substring(0, 16);
                col.addView(Ui.text(this, at, 12, Ui.MUTED, Ui.REG), Ui.match());
                row.addView(col, Ui.weight(1));
                Ui.margins(this, col, 12, 0, 0, 0);
                if (!seen) {                      // unread dot
                    View dot = new View(this);
                    dot.setBackground(Ui.round(this, Ui.GOLD, 99, 0));
                    row.addView(dot, Ui.lp(Ui.dp(this, 10), Ui.dp(this, 10)));
                }
                Ui.card(this, row);
                row.setOnClickListener(v -> go(it.optString("href", "/")));
                body.addView(row, Ui.match());
                Ui.margins(this, row, 0, 4, 0, 4);
            }
        }
        // Everything shown is marked seen after drawing, so the dots reflect the state before
        // opening. This also runs when items is null or empty.
        Live.markAllSeen(this, items, last.optString("who", null));   // opening = seen
        updateBell();
    }

    private static String kindIcon(String k) {
        // Unknown kinds get the bell icon.
        switch (k) {
            case "payment": return "card";
            case "policy": return "shield";
            case "claim": return "clipboard";
            case "health": return "stethoscope";
            case "money": return "moneywings";
            case "sale": return "trophy";
            case "care": return "megaphone";
            case "inspection": return "camera";
            case "lead": return "target";
            default: return "bell";
        }
    }

    private void load(String method, String target, byte[] data, String ctype) {
        // A load started while another is in flight is dropped, not queued.
        if (loading) return; loading = true; busy.setVisibility(View.VISIBLE);
        String url = Http.abs(target);
        net.execute(() -> {
            Http.Res res = null; Exception error = null;
            try { res = Http.request(method, url, data, ctype); }
            catch (Exception e) { error = e; }
            Exception ef = error; Http.Res rf = res;
            runOnUiThread(() -> {
                // The flag and spinner are reset before the isFinishing check, so they are cleared
                // on every path.
                loading = false; busy.setVisibility(View.GONE);
                if (isFinishing()) return;
                if (ef != null) { showOffline(url, ef); return; }
                handle(rf, method);
            });
        });
    }

    private void handle(Http.Res res, String method) {
        if (res.external) { openWeb(res.url); return; }
        if (!res.isJson()) {
            if (res.type.startsWith("text/html")) openWeb(res.url);
            else saveDownload(res);
            return;
        }
        JSONObject j = res.json();
        if (j == null) { openWeb(res.url); return; }
        if (j.optBoolean("web_only")) {
            // A page marked web-only — open it in a web view instead of
            // drawing it as a screen.
            openWeb(Http.abs(j.optString("path", Http.pathOf(res.url))));
            // screen is still null when nothing has been drawn in this activity yet.
            if (screen == null) finish(); // first screen → don't leave an empty shell
            return;
        }
        String role = j.optString("role", "guest");
        // Wizard step: the page is drawn without the role check or the cache. shotName is cleared
        // before the delayed capture, so the next response renders normally.
        if (shotName != null) {                        // menu-wizard: draw, wait, photograph
            path = j.optString("path", Http.pathOf(res.url));
            render(j);
            final String n = shotName; shotName = null;
            // The 3000 ms wait gives the page time to finish drawing before the picture is taken.
            liveH.postDelayed(() -> takeShot(n), 3000);
            return;
        }
        // The first response only records the role. A later response with a different role
        // restarts as a new root screen, and CLEAR_TASK drops the back stack so screens from the
        // old role can't be returned to.
        if (lastRole != null && !lastRole.equals(role)) {       // role changed: restart as a fresh root screen
            lastRole = role;
            // The page JSON is kept in a static field, where the new instance can reach it.
            pendingJson = j.toString();
            startActivity(new Intent(this, ScreenActivity.class).putExtra("root", true).putExtra("fresh", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            overridePendingTransition(0, 0);
            return;
        }
        lastRole = role;
        path = j.optString("path", Http.pathOf(res.url));
        // Only GETs below status 400, and never login pages, are remembered.
        if ("GET".equals(method) && j.optInt("status", 200) < 400 && !path.startsWith("/login"))
            remember(path, j.toString());
        render(j);
        // After a non-GET, such as a form post, the new page starts at the top.
        if (!"GET".equals(method)) scroll.scrollTo(0, 0);
    }

    /** The menu-wizard: asks for the 6-digit code from the back office, fetches
     *  the plan of pages and starts the picture tour. */
    private void askShotCode() {
        final EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setHint("6-digit code");
        int p = Ui.dp(this, 18);
        code.setPadding(p, Ui.dp(this, 14), p, Ui.dp(this, 14));
        new AlertDialog.Builder(this)
            .setTitle("📸 Send app pictures")
            .setMessage("Type the code from Back office › Presentations › Screenshots. The app then opens "
                + "Home, Plans, Doctors and Packages and sends a picture of each.")
            .setView(code)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Start", (d, w) -> {
                final String c = code.getText().toString().trim();
                // Only the length is checked, so longer input is accepted.
                if (c.length() < 6) { toast("Type the 6-digit code"); return; }
                toast("Getting ready…");
                net.execute(() -> {
                    String err = null; String[][] steps = null;
                    try { steps = Shots.fetchPlan(); } catch (Exception e) { err = e.getMessage(); }
                    String ef = err; String[][] sf = steps;
                    runOnUiThread(() -> {
                        if (ef != null || sf == null) { toast("Could not start: " + ef); return; }
                        Shots.reset();
                        // The menu and tabs are saved before the tour starts, because each page it
                        // renders can replace lastMenu and lastTabs.
                        Shots.menu = lastMenu;   // the menu of the page the wizard started on
                        Shots.tabs = lastTabs;   // … and its tab bar
                        Shots.code = c; Shots.plan = sf; Shots.idx = 0;
                        Shots.open(this);
                    });
                });
            }).show();
    }

    /** End the wizard and give back the menu it borrowed. */
    private void shotsOver() {
        // Only saved values are handed back. A null leaves the current menu or tabs as they are.
        if (Shots.menu != null) lastMenu = Shots.menu;
        if (Shots.tabs != null) lastTabs = Shots.tabs;
        Shots.menu = null; Shots.tabs = null;
        Shots.reset();
    }

    /** Photographs the current screen and sends it; then opens the next step
     *  of the tour or ends it. */
    private void takeShot(String name) {
        if (isFinishing() || !Shots.active()) return;
        // The drawer is closed first so it never appears in the picture.
        if (drawerOpen) closeDrawer();   // never photograph the menu open
        final byte[] jpg = Shots.picture(findViewById(android.R.id.content));
        if (jpg == null) { shotsOver(); toast("Could not take the picture"); openTab("@menu"); return; }
        net.execute(() -> {
            String err = Shots.send(name, jpg);
            runOnUiThread(() -> {
                if (err != null) {
                    toast("Pictures stopped: " + err);
                    shotsOver();                      // back to the menu it borrowed
                    openTab("@menu");
                    return;
                }
                // The step advances only after a successful send. A failed send ends the tour on
                // the failing step.
                Shots.sent++; Shots.idx++;
                if (Shots.active()) { Shots.open(this); return; }
                // The count is read before shotsOver(), which calls Shots.reset().
                int sent = Shots.sent;
                shotsOver();                          // finish the tour
                toast("✓ " + sent + " app pictures sent — every presentation shows them now");
                openTab("@menu");
            });
        });
    }

    private void render(JSONObject j) {
        screen = j;
        noteDesign(j);
        // Anything still posted on offlineH is dropped so it can't act on the new page.
        offlineH.removeCallbacksAndMessages(null);
        if (j.has("logo_scale")) Ui.setLogoScale(this, j.optDouble("logo_scale", 1.0));
        if (j.has("lang")) Fx.lang = j.optString("lang", "en");
        // A changed look or brand recreates the activity and stops here. logo_scale and lang are
        // already applied by then.
        if (j.has("look") && Ui.setLook(this, j.optString("look"))) { recreate(); return; }
        if (j.has("brand") && Ui.setBrand(this, j.optJSONObject("brand"))) { recreate(); return; }
        body.removeAllViews();
        clearSticky();
        // These counters start from zero on every page.
        cardN = 0; tileN = 0; ddcN = 0; planN = 0; stickyTaken = false;
        if (sticky != null) { sticky.removeAllViews(); sticky.setVisibility(View.GONE); }
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 20),
                        Ui.dp(this, 16), Ui.dp(this, 28));
        if (homeHead != null) { homeHead.removeAllViews(); homeHead.setVisibility(View.GONE); }
        if (j.optBoolean("rtl")) body.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        else body.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        String ttl = j.optString("title", "").replace("☰", "").trim();
        title.setText(ttl.isEmpty() ? getString(R.string.app_name) : shorten(ttl));
        JSONArray m = j.optJSONArray("menu");
        // An empty menu keeps the previous one. tabs replace the previous tabs whenever present,
        // even when empty.
        if (m != null && m.length() > 0) lastMenu = m;
        JSONArray tb = j.optJSONArray("tabs");
        if (tb != null) { lastTabs = tb; drawTabs(tb); }
        // Auth pages must not be screenshot-able
        if (path.startsWith("/login") || path.startsWith("/security") ||
            path.startsWith("/register") || path.startsWith("/forgot") || path.startsWith("/otp"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // If drawLogin returns false, the login page falls through to the generic drawing below.
        if (path.startsWith("/login") && drawLogin(j)) return;

        homeMode(isHome());
        if (isHome()) drawHomeHeader(j);
        JSONArray blocks = j.optJSONArray("blocks");
        if (blocks == null) blocks = new JSONArray();
        org.json.JSONArray blkRef = blocks;
        // true while the page title has not been drawn as a heading of its own
        boolean introGiven = true;
        if (!isHome() && !ttl.isEmpty()) {
            boolean secondHead = false;                       // page opens with its own section title?
            // The title is not repeated as a heading when one of the first four blocks already is
            // a heading, plan card or section.
            for (int i = 0; i < blkRef.length() && i < 4; i++) {
                JSONObject b = blkRef.optJSONObject(i); if (b == null) continue;
                String t = b.optString("t"); if (t.equals("h") || t.equals("plancard") || t.equals("section")) { secondHead = true; break; }
            }
            if (!secondHead) { drawHeading(shorten(ttl), 1); introGiven = false; }
        }
        LinearLayout target = body;
        secIdx = -1;
        try {
            for (int i = 0; i < blkRef.length(); i++) {
                JSONObject b = blkRef.optJSONObject(i); if (b == null) continue;
                String type = b.optString("t");
                // The section opens before its heading is drawn, so the heading lands inside it.
                if (startsSection(b)) openSection(target);         // each section title opens a new coloured section
                if (type.equals("kpi") || isTile(b)) {            // group a run into one row
                    List<JSONObject> grp = new ArrayList<>();
                    // The run collects consecutive blocks of the same type. For cards, it stops at
                    // the first card that is not a tile.
                    while (i < blkRef.length()) {
                        JSONObject x = blkRef.optJSONObject(i);
                        if (x == null || !x.optString("t").equals(type)) break;
                        if (type.equals("card") && !isTile(x)) break;
                        grp.add(x); i++;
                    }
                    // This steps back one because the for loop increments again. For example,
                    // kpi,kpi,kpi,h leaves i on the third kpi, so h is handled next.
                    i--;
                    if (type.equals("kpi")) drawKpis(grp); else drawTiles(grp);
                } else if (type.equals("card") && b.has("img") && i + 1 < blkRef.length()) {
                    List<JSONObject> slides = new ArrayList<>(); int j2 = i;
                    while (j2 < blkRef.length()) { JSONObject x = blkRef.optJSONObject(j2);
                        if (x == null || !(x.optString("t").equals("card") && x.has("img"))) break; slides.add(x); j2++; }
                    if (slides.size() > 1) { drawCarousel(slides, introGiven); i = j2 - 1; }
                    else drawBlock(b);
                } else if (type.equals("h") && b.optInt("level") == 1 && introGiven && ttl.equals(b.optString("text"))) {
                    drawHeading(b.optString("text"), 1);          // the page's own title as its heading
                } else {
                    drawBlock(b);
                }
                introGiven = false;
            }
        } finally {
            // This runs even if drawing throws, so later additions go to the page body, not to an
            // open section.
            body = target;                                    // close any open section
            secIdx = -1;
        }
        if (j.optInt("status", 200) >= 400)
            addNotice("error", "This page could not open right now (" + j.optInt("status") + ").");
        // A dash stands in for a page that drew nothing.
        if (body.getChildCount() == 0) addText("—", 14, Ui.MUTED, false);
        if (!isHome() && !path.startsWith("/login") && !path.startsWith("/logout")) drawPageNav(blkRef);
        showWaFab(j);
        animateIn();
    }

    // ---------- sections: a designed heading opens a new coloured section ----------
    private boolean startsSection(JSONObject b) {
        String t = b.optString("t");
        return t.equals("section") || (t.equals("h") && b.optInt("level", 2) == 2);
    }
    private void openSection(LinearLayout target) {
        // body is reset to the page first, so sections sit side by side and never nest.
        body = target;
        // Colours cycle over six entries: the 7th section uses index 0 again.
        int ci = (++secIdx) % 6;
        LinearLayout sect = Ui.col(this);
        sect.setPadding(Ui.dp(this, 12), Ui.dp(this, 2),
                        Ui.dp(this, 12), Ui.dp(this, 14));
        GradientDrawable sb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ Ui.SECT_T[ci], Ui.mixc(Ui.SECT_T[ci], Ui.PAGE, 0.6f) });
        sb.setCornerRadius(Ui.dp(this, 22));
        sb.setStroke(Ui.dp(this, 1), Ui.SECT_L[ci]);
        sect.setBackground(sb);
        target.addView(sect, Ui.match());
        Ui.margins(this, sect, 0, 12, 0, 2);
        body = sect;
    }
    /** A bar in the current section's colour, or in the brand colours outside any section. */
    private Drawable accentBar() {
        // secIdx below 0 means no section is open.
        if (secIdx < 0) return Ui.surface3d(this, 4, Ui.pc("#FCD34D"), Ui.BRAND, Ui.pc("#0B3FB0"), 0);
        int c = Ui.SECT[secIdx % 6];
        return Ui.surface3d(this, 4, Ui.mixc(c, 0xFFFFFFFF, 0.35f), c, Ui.mixc(c, 0xFF000000, 0.35f), 0);
    }
    private static String shorten(String t) {
        // The text is cut at " · " anywhere after the first character, but at " — " only past
        // position 12. For example, "Plans · Family" becomes "Plans", while "Doctors — list" has
        // the dash at 7 and stays whole.
        int i = t.indexOf(" · "); if (i > 0) t = t.substring(0, i);
        i = t.indexOf(" — "); if (i > 12) t = t.substring(0, i);
        return t;
    }

    /** A card that is really just a flat icon button. */
    private boolean isTile(JSONObject b) {
        if (!b.optString("t").equals("card") || b.has("img")) return false;
        JSONArray ln = b.optJSONArray("lines"); int nLines = ln == null ? 0 : ln.length();
        // A tile is a card with an icon, no image, at most one line and a title of no more than 26
        // characters.
        return b.has("icon") && nLines <= 1 && b.optString("title").length() <= 26;
    }

}
