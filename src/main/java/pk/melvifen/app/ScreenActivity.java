package pk.melvifen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {

    /** A file field: native pick, sent as a real multipart file part. */
    private final class FileField implements Field {
        String name; String accept; boolean multiple; boolean required;
        TextView label;
        java.util.List<Uri> uris = new java.util.ArrayList<>();
        /**
         * Adds one file part per chosen Uri, all under the same field name. Text fields are left
         * untouched.
         */
        @Override public void collect(java.util.List<String[]> fields, java.util.List<FilePart> files) {
            for (Uri u : uris) { FilePart f = new FilePart(); f.name = name; f.uri = u; files.add(f); }
        }
        /**
         * An optional field always passes. A required one needs at least one chosen file.
         */
        @Override public boolean ok() { return !required || !uris.isEmpty(); }
        void show() {
            if (uris.isEmpty()) { label.setText("No file chosen"); label.setTextColor(Ui.MUTED); }
            else {
                StringBuilder sb = new StringBuilder();
                // Chosen files are listed by display name, comma-separated, in pick order.
                for (Uri u : uris) { if (sb.length() > 0) sb.append(", "); sb.append(displayName(u)); }
                label.setText("✓ " + sb); label.setTextColor(Ui.BRAND_D);
            }
        }
    }

    static final int DESIGN = 53;
    static final String EXTRA_PATH = "path";
    static final String EXTRA_MODE = "mode";   // "" | "setup" | "menu" | "updates"
    static final String EXTRA_ROOT = "root";
    private static final int REQ_PICK = 31, REQ_CAMERA_PERM = 32;
    private static final int REQ_NOTIFY = 7702;
    /**
     * One static pool of three threads is shared by every instance of this activity.
     */
    private static final ExecutorService net = Executors.newFixedThreadPool(3);
    /**
     * These statics outlive any single instance. They carry state between screens of the same
     * process.
     */
    static JSONArray lastMenu = new JSONArray();
    static JSONArray lastTabs = null;
    static String lastRole = null;
    static String pendingJson = null;
    static String pendingLang = null;
    // Access-ordered, so the least recently used screen is dropped past 40 entries.
    private static final LinkedHashMap<String, String> memCache = new LinkedHashMap<String, String>(32, 0.75f, true) {
        // Runs after every put. Returning true once size reaches 41 drops exactly one entry, so
        // the cache never holds more than 40 screens.
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 40;
        }
    };
    private static boolean askedNotify = false;
    private static String lastWeather = "";
    private static long weatherAt = 0L;
    private static final String[][] DDC = {{"#047857", "#10B981"}, {"#047857", "#10B981"}, {"#6D28D9", "#A855F7"},
            {"#C2410C", "#F97316"}, {"#3730A3", "#6366F1"}, {"#BE185D", "#EC4899"}, {"#0F766E", "#14B8A6"}};
    private static final Map<String, String[]> MC_LOOK = new HashMap<>();
    // {type, label, icon, field label, hint, "1" for the default type}
    private static final String[][] LOGIN_TYPES;

    private String path = "/";
    private String mode = "";
    private String shotName = null;          // set only in screenshot mode
    private boolean loading;
    private LinearLayout root, bar, drawer, drawerList, tabs, sticky;
    private View barLine, shade;
    private FrameLayout homeHead;
    private boolean onHome = false;
    private int secIdx = -1;
    private boolean quietRender = false;
    private int cardN = 0, ddcN = 0, planN = 0;
    private FrameLayout mid;        // scroll + pull hint + busy bar
    private FrameLayout midWrap;    // mid + the fixed sticky CTA
    private FrameLayout stack;      // root + dim shade + drawer
    private ScrollView scroll;
    private LinearLayout body;
    private boolean stickyTaken;
    private TextView title, back, homeBadge, bellBadge, clockTv, dateTv, waFab, weatherTv, pullHint;
    private ProgressBar busy;
    private Uri cameraUri;
    private Runnable liveTick;
    private FileField pendingFile;
    private boolean railPlan;
    private JSONObject screen;
    private int tileN;
    private float pullStart = -1f;
    private boolean drawerOpen;
    /**
     * Both handlers post to the main looper, so their callbacks run on the UI thread and may touch
     * views.
     */
    private final Handler liveH = new Handler(Looper.getMainLooper());
    private final Handler offlineH = new Handler(Looper.getMainLooper());
    private String liveSig = null;
    private final List<Object[]> drawerRows = new ArrayList<>();
    private final List<View[]> drawerGroups = new ArrayList<>();
    private final List<Boolean> drawerOpenState = new ArrayList<>();
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            // Closing only flips drawerOpen. The next tick sees it and does not re-post, so no
            // explicit removeCallbacks is needed on close.
            if (!drawerOpen) return;          // stop re-arming once closed
            tickClock();
            if (drawer.getBackground() != null) drawer.getBackground().invalidateSelf();
            liveH.postDelayed(this, 80);      // ~12fps while the drawer is open
        }
    };
    private int topInset = 0;
    private final List<MediaPlayer> adPlayers = new ArrayList<>();

    static {
        MC_LOOK.put("standard", new String[]{"#047857", "#10B981", "#BEF264", "#FFFFFF", "#DDE8FA"});
        MC_LOOK.put("gold", new String[]{"#7A5A0C", "#D4A72C", "#F7DE8B", "#FFFFFF", "#FFF4C2"});
        MC_LOOK.put("premium", new String[]{"#06122E", "#0F172A", "#065F46", "#FFFFFF", "#CBD5E1"});
        MC_LOOK.put("platinum", new String[]{"#5B6472", "#C9CED6", "#F1F3F6", "#0F172A", "#475569"});
        MC_LOOK.put("takaful", new String[]{"#064E3B", "#047857", "#10B981", "#FFFFFF", "#F5C542"});
        // Only the customer row carries "1", so it is the sole default login type.
        LOGIN_TYPES = new String[][]{{"customer", "Customer", "star", "Mobile number", "03XX XXXXXXX", "1"},
                {"agent", "Agent", "briefcase", "Mobile number or agent code", "0345 1234567 or AG0002", "0"},
                {"partner", "Business partner", "store", "Mobile number or username", "Your login", "0"},
                {"staff", "Staff / admin", "office", "Username", "e.g. admin", "0"},
                {"insurer", "Insurer", "shield", "Username", "Insurer login", "0"},
                {"bank", "Bank / wallet / telco", "bank", "Username", "Partner login", "0"},
                {"corporate", "Corporate", "handshake", "Username", "Corporate desk login", "0"},
                {"accounts", "Accounts", "coin", "Username", "Accounts login", "0"},
                {"doctor", "Doctor", "stethoscope", "Mobile number or username", "Doctor login", "0"},
                {"hospital", "Hospital", "hospital", "Username", "Hospital login", "0"},
                {"pharmacy", "Pharmacy", "pill", "Username", "Pharmacy login", "0"},
                {"surveyor", "Surveyor", "search", "Mobile number or username", "Surveyor login", "0"},
                {"workshop", "Workshop", "car", "Mobile number or username", "Workshop login", "0"},
                {"provider", "Service provider", "check", "Mobile number or username", "Service provider login", "0"}};
    }

    @Override protected void onCreate(Bundle s) {
        setTheme(Ui.apply(this));                 // theme before any view is built
        super.onCreate(s);
        Http.init(this); Images.init(this);
        Intent it = getIntent();
        if (it.getStringExtra(EXTRA_PATH) != null) path = it.getStringExtra(EXTRA_PATH);
        if (it.getStringExtra(EXTRA_MODE) != null) mode = it.getStringExtra(EXTRA_MODE);
        // With a configured site and no explicit mode, hand the path over to the web shell.
        if (!Shots.active() && it.getStringExtra(EXTRA_MODE) == null && !Http.base.isEmpty()) {
            // A null or empty path falls back to the site root.
            Intent w = new Intent(this, WebActivity.class)
                .putExtra("url", Http.abs(path != null && !path.isEmpty() ? path : "/"))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Returns before buildFrame, so this instance never builds views.
            startActivity(w); finish(); return;
        }
        if (Shots.active()) shotName = it.getStringExtra("shot");
        // The guest flag is cleared on every normal launch and kept only in screenshot mode.
        if (shotName == null && Http.guest && !Shots.active()) Http.guest = false;
        // A link into the configured site opens the matching native screen.
        Uri link = it.getData();
        // A same-site deep link overrides any path passed as an extra.
        if (link != null && Http.sameSite(link.toString())) path = Http.pathOf(link.toString());
        buildFrame();
        // An empty base always leads to setup, whatever mode was asked for.
        if (Http.base.isEmpty() || "setup".equals(mode)) { showSetup(); return; }
        if ("menu".equals(mode)) { showMenu(); return; }
        if ("updates".equals(mode)) { showUpdates(); return; }
        // A screen handed over ahead of this instance is shown directly.
        if (pendingJson != null) {
            try {
                // The handoff is consumed once. It is cleared on success and on a parse failure,
                // and a failure falls through to the normal cached-then-network load.
                JSONObject r = new JSONObject(pendingJson); pendingJson = null;
                path = r.optString("path", path);
                render(r); return;
            } catch (Exception e) { pendingJson = null; }
        }
        if (pendingLang != null) {
            // Cleared before loading, so the language switch is applied only once.
            String lg = pendingLang; pendingLang = null;
            load("GET", "/?lang=" + lg, null, null); return;
        }
        // Show the cached copy (or a skeleton) at once, then refresh from the server.
        String c = cached(path);
        // An unparsable cached copy is ignored without showing the skeleton. The network load
        // below still runs.
        if (c != null) { try { render(new JSONObject(c)); } catch (Exception e) { } }
        else skeleton();
        load("GET", path, null, null);
    }

    /**
     * Every bar icon gets the same 36dp square slot with 2dp side gaps.
     */
    private LinearLayout.LayoutParams barLp() {
        LinearLayout.LayoutParams lp = Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36));
        lp.setMargins(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
        return lp;
    }
    private ImageView iconButton(int res, View.OnClickListener l) {
        ImageView v = new ImageView(this);
        v.setImageResource(res);
        v.setColorFilter(Ui.pc("#F1F5F9"));
        int p8 = Ui.dp(this, 8); v.setPadding(p8, p8, p8, p8);
        // A radius of 99dp on a 36dp view turns the pressed background into a circle.
        v.setBackground(Ui.press(this, Ui.round(this, Color.argb(28, 255, 255, 255), 99, Color.argb(40, 255, 255, 255)), 99));
        v.setOnClickListener(l);
        return v;
    }

    private void buildFrame() {
        root = Ui.col(this);
        root.setBackgroundColor(Ui.PAGE);
        bar = Ui.row(this); bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, heroColors()));
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 7), Ui.dp(this, 8), Ui.dp(this, 9));
        bar.setGravity(Gravity.CENTER_VERTICAL); bar.setElevation(0f);

        ImageView menu = iconButton(R.drawable.ic_menu, v -> toggleDrawer());
        menu.setContentDescription("Menu");
        bar.addView(menu, barLp());
        ImageView bk = iconButton(R.drawable.ic_back, v -> onBackPressed());
        bar.addView(bk, barLp());
        back = new TextView(this);
        new ImageView(this).setVisibility(View.GONE);
        // Spacer, hidden below
        android.view.View spacer = new android.view.View(this);
        bar.addView(spacer, Ui.lp(Ui.dp(this, 40), 1));
        android.widget.LinearLayout right = Ui.row(this);
        right.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        right.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 4), 0);
        right.addView(Ui.brand(this, true, 26, 13.5f, true), Ui.weight(1));
        title = Ui.text(this, getString(R.string.app_name), 18, 0xFFFFFFFF, Ui.BLACK);
        title.setSingleLine(true); title.setVisibility(View.GONE);
        right.addView(title);
        bar.addView(right, Ui.weight(1));
        // Bell + its unread badge share one slot.
        android.widget.FrameLayout bellSlot = new android.widget.FrameLayout(this);
        ImageView bell = iconButton(R.drawable.ic_bell, v -> { startActivity(new Intent(this, ScreenActivity.class).putExtra(ScreenActivity.EXTRA_MODE, "updates")); });
        bell.setContentDescription("Updates");
        bellSlot.addView(bell, new android.widget.FrameLayout.LayoutParams(Ui.dp(this, 36), Ui.dp(this, 36)));
        bellBadge = Ui.text(this, "", 10, 0xFFFFFFFF, Ui.BOLD);
        bellBadge.setGravity(Gravity.CENTER); bellBadge.setBackground(Ui.round(this, Ui.RED, 99, 0));
        bellBadge.setPadding(Ui.dp(this,4), 0, Ui.dp(this,4), 0); bellBadge.setMinWidth(Ui.dp(this,17));
        bellBadge.setVisibility(View.GONE);
        // The badge wraps its text width at a fixed 17dp height, pinned to the bell's top-end
        // corner.
        bellSlot.addView(bellBadge, new android.widget.FrameLayout.LayoutParams(-2, Ui.dp(this,17), Gravity.END | Gravity.TOP));
        // HR — attendance, leave, salary.
        ImageView hr = iconButton(R.drawable.ic_hr, v -> openHr());
        hr.setContentDescription("HR — attendance, leave, salary");
        bar.addView(hr, barLp());
        bar.addView(bellSlot, barLp());

        // Sound & voice settings
        ImageView snd = iconButton(R.drawable.ic_sound, v -> soundSheet());
        snd.setContentDescription("Sound & voice settings");
        bar.addView(snd, barLp());

        // Global search
        ImageView searchBtn = iconButton(R.drawable.ic_search, v -> go("/search"));
        bar.addView(searchBtn, barLp());
        root.addView(bar, Ui.match());
        // Thin five-colour strip under the bar (hidden below).
        barLine = new android.view.View(this);
        barLine.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
            Ui.pc("#10B981"), Ui.pc("#06B6D4"), Ui.pc("#6366F1"),
            Ui.pc("#F43F5E"), Ui.pc("#F59E0B")}));   // emerald→cyan→indigo→rose→amber
        root.addView(barLine, Ui.lp(-1, Ui.dp(this, 3)));
        // Root entries have nowhere to go back to — hide the arrow there.
        bk.setVisibility(isTaskRoot() || getIntent().getBooleanExtra("root", false) ? View.GONE : View.VISIBLE);
        spacer.setVisibility(View.GONE);
        barLine.setVisibility(View.GONE);
        homeHead = new FrameLayout(this);
        homeHead.setVisibility(View.GONE);
        homeHead.setClipChildren(false);
        root.addView(homeHead, Ui.match());

        // The mid band holds the scrolling page on a hero gradient; the page's top corners are rounded.
        mid = new FrameLayout(this);
        mid.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, heroColors()));
        // Fill-viewport stretches short pages to the full height, so the rounded background
        // reaches the bottom.
        scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setBackground(Ui.topRound(this, Ui.BG, 26));
        // Clip the scroll to its rounded top. The outline is extended downward so only the
        // top edge bends.
        scroll.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                int r = Ui.dp(ScreenActivity.this, 26);
                // The outline runs r pixels past the bottom edge, so the bottom corners fall
                // outside the view and only the top edge is clipped round. Example: with r = 26dp
                // on a 600px-tall view, the rect spans 0 to 600 + r.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight() + r, r);
            }
        });
        scroll.setClipToOutline(true);
        body = Ui.col(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 28));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        mid.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Pull-to-refresh hint, starts invisible.
        pullHint = Ui.text(this, "↓  Refresh", 13, Ui.BRAND_D, Ui.BOLD);
        pullHint.setGravity(Gravity.CENTER);
        pullHint.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        pullHint.setBackground(Ui.round(this, Ui.CARD, 99, Ui.LINE));
        pullHint.setElevation(Ui.dp(this, 4));
        pullHint.setAlpha(0f);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hp.topMargin = Ui.dp(this, 10);
        // Added after the scroll view, so the hint floats above the content.
        mid.addView(pullHint, hp);
        busy = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        busy.setIndeterminate(true); busy.setIndeterminateTintList(ColorStateList.valueOf(Ui.BRAND));
        busy.setVisibility(View.GONE);
        // Added last in mid, so the busy bar draws on top of both the page and the hint.
        mid.addView(busy, new FrameLayout.LayoutParams(-1, Ui.dp(this, 4)));
        // mid holds the scrollable column; a sticky CTA bar pins itself to the bottom when present.
        midWrap = new FrameLayout(this);
        midWrap.addView(mid, new FrameLayout.LayoutParams(-1, -1));
        sticky = Ui.col(this); sticky.setVisibility(View.GONE);
        sticky.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        sticky.setBackground(Ui.topRound(this, Ui.CARD, 22));
        sticky.setElevation(Ui.dp(this, 12));
        // Added after mid, so the sticky bar draws over the bottom of the scrolling page.
        midWrap.addView(sticky, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // Height 0 with weight 1 lets midWrap take all space between the top bar and the tab row.
        root.addView(midWrap, new LinearLayout.LayoutParams(-1, 0, 1f));
        pullToRefresh();

        tabs = Ui.row(this);
        // Tab row sits on a gradient sheet with rounded top corners and a 1dp stroke in light mode.
        GradientDrawable cb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, tabColors());
        // In dark mode the stroke colour is 0, which draws nothing.
        cb.setStroke(Ui.dp(this, 1), Ui.dark ? 0 : Ui.pc("#D6E3F7"));
        float fabR = Ui.dp(this, 22);
        // Pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners are
        // rounded.
        cb.setCornerRadii(new float[]{fabR,fabR, fabR,fabR, 0,0, 0,0});
        tabs.setBackground(cb);
        tabs.setElevation(Ui.dp(this, 14));
        tabs.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 4));
        root.addView(tabs, Ui.match());

        // Stack: root (below) → dim shade → drawer panel (above). FrameLayout z-order = add order.
        stack = new FrameLayout(this);
        // This colour shows around the page when it shrinks to 0.94 behind the open drawer.
        stack.setBackgroundColor(tabColors()[0]);
        stack.addView(root, new FrameLayout.LayoutParams(-1, -1));
        shade = new View(this);
        shade.setBackgroundColor(0x82040C20);   // dim
        shade.setAlpha(0f); shade.setVisibility(View.GONE);
        shade.setOnClickListener(v -> closeDrawer());
        stack.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        drawer = Ui.col(this);
        drawer.setBackgroundColor(Ui.CARD);
        drawer.setElevation(Ui.dp(this, 16));
        drawer.setVisibility(View.GONE);
        drawer.setClickable(true);
        // The drawer is 86% of the screen width, capped at 330dp. Example: a 720px-wide screen at
        // density 2 gives min(660, 619) = 619px.
        int dw = Math.min(Ui.dp(this, 330), (int)(getResources().getDisplayMetrics().widthPixels * 0.86f));
        stack.addView(drawer, new FrameLayout.LayoutParams(dw, -1, Gravity.START));
        setContentView(stack);
        fitSystemBars(stack);

        // Tabs are static across instances, so a new screen shows the previous tab row before its
        // own data arrives.
        if (lastTabs != null) drawTabs(lastTabs);   // repaint the last-known tab row at once
    }

    private void toggleDrawer() {
        if (drawerOpen) closeDrawer(); else openDrawer();
    }

    /**
     * Slides the drawer in from the start edge with a slight 3D tilt, dims and shrinks the
     * page behind it, and staggers the drawer rows in.
     */
    private void openDrawer() {
        fillDrawer();               // refresh in case user switched language/role
        drawerOpen = true;
        // Removing first keeps a second open from starting a parallel tick chain, which would
        // double the repaint rate.
        liveH.removeCallbacks(clockTick);
        liveH.post(clockTick);      // clock ticks for as long as the drawer is open
        // This width is the fixed pixel value set when the drawer was added, never MATCH_PARENT.
        // Translating by it therefore moves the drawer exactly off-screen.
        int dw = drawer.getLayoutParams().width;
        // Gravity.START puts the drawer on the right in RTL. Its off-screen offset, pivot and tilt
        // signs all flip with this flag.
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Start fully off-screen on the drawer's side.
        drawer.setTranslationX(rtl ? dw : -dw);
        drawer.setVisibility(View.VISIBLE);
        shade.setVisibility(View.VISIBLE);
        // Subtle 3D tilt pivoting on the drawer-side edge, settling flat.
        drawer.setCameraDistance(Ui.dp(this, 1200));
        // The tilt pivots on the edge the drawer slides in from, so its outer edge swings.
        drawer.setPivotX(rtl ? dw : 0);
        drawer.setRotationY(rtl ? -14f : 14f);

        drawer.animate().translationX(0).rotationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator(2f)).start();
        shade.animate().alpha(1f).setDuration(260).start();

        // The page behind recedes (scale 0.94 + outward nudge).
        root.animate().scaleX(0.94f).scaleY(0.94f).translationX((rtl ? -1 : 1) * Ui.dp(this, 24))
            .setDuration(300).start();

        // STAGGER — drawer items cascade in, each a beat after the last
        if (drawerList != null) {
            for (int i = 0; i < drawerList.getChildCount(); i++) {
                View row = drawerList.getChildAt(i);
                row.setAlpha(0); row.setTranslationX((rtl ? 1 : -1) * Ui.dp(this, 28));
                // The delay is capped at row 12, so long menus don't wait. Row 0 starts at 60ms,
                // row 5 at 60 + 5×28 = 200ms, and every row from 12 on at 60 + 12×28 = 396ms.
                row.animate().alpha(1).translationX(0).setStartDelay(60 + Math.min(i, 12) * 28L)
                    .setDuration(260).setInterpolator(new DecelerateInterpolator(1.8f)).start();
            }
        }
    }

    /**
     * Slide the drawer out, restore the scaled background, fade the dim and stop the clock.
     * Reverses the open.
     */
    private void closeDrawer() {
        // Guards against a second close, which would re-run the exit animation on an already
        // hidden drawer.
        if (!drawerOpen) return;
        drawerOpen = false;
        // Dismiss the keyboard when the drawer closes.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(drawer.getWindowToken(), 0);
        } catch (Exception e) { /* best effort */ }
        int dw = drawer.getLayoutParams().width;
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        root.animate().scaleX(1f).scaleY(1f).translationX(0).setDuration(220).start();
        drawer.animate().translationX(rtl ? dw : -dw).rotationY(rtl ? -10f : 10f).setDuration(220)
            .withEndAction(() -> drawer.setVisibility(View.GONE)).start();
        shade.animate().alpha(0f).setDuration(200).withEndAction(() -> shade.setVisibility(View.GONE)).start();
    }

    @Override public void onBackPressed() {
        // Back closes an open drawer before it can leave the screen.
        if (drawerOpen) { closeDrawer(); return; }
        super.onBackPressed();
    }
}
