package pk.melvifen.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
    private boolean stickyTaken = false;
    private TextView title, back, homeBadge, bellBadge, clockTv, dateTv, waFab, weatherTv, pullHint;
    private ProgressBar busy;
    private Uri cameraUri;
    private Runnable liveTick;
    private FileField pendingFile;
    private boolean railPlan;
    private JSONObject screen;
    private int tileN = 0;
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
        bk.setVisibility(isTaskRoot() || getIntent().getBooleanExtra(EXTRA_ROOT, false) ? View.GONE : View.VISIBLE);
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
        float tabR = Ui.dp(this, 22);
        // Pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners are
        // rounded.
        cb.setCornerRadii(new float[]{tabR,tabR, tabR,tabR, 0,0, 0,0});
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

    /** "Digital" background: a diagonal gradient, two luminous blobs whose position
     *  follows a 24s phase of the uptime clock, and a faint dot grid on top. */
    private Drawable digitalBg() {
        int[] gradient = Ui.dark
                ? heroColors()
                : new int[]{Ui.pc("#F7FAFF"), Ui.pc("#EAF2FF"), Ui.pc("#E3F8F3")};
        boolean light = !Ui.dark;
        float grid = Ui.dp(this, 18.0F), dot = Ui.dp(this, 1.1F);
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The phase is read only when draw runs, and nothing here calls invalidateSelf, so the
            // blobs move only when something else redraws the view.
            @Override public void draw(Canvas c) {
                Rect b = getBounds();
                // 1) Gradient base.
                p.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom, gradient, null, Shader.TileMode.CLAMP));
                c.drawRect(b, p);
                // 2) Luminous blobs placed by the current phase of a 24s cycle.
                double ph = (SystemClock.uptimeMillis() % 24000L) / 24000f * 2 * Math.PI;
                float w = b.width(), h = b.height();
                // Blob centres swing with the phase. This one's x runs from 0.6 to 0.85 of
                // b.right, and its y from 12% to 30% of the height. The radius is kept at least 1
                // because RadialGradient rejects a radius of zero or less, which a zero-width
                // bounds would give.
                p.setShader(new RadialGradient(b.right * (0.85f - 0.25f * ((float) Math.sin(ph) + 1) / 2),
                        b.top + h * (0.12f + 0.18f * ((float) Math.cos(ph) + 1) / 2),
                        Math.max(1f, w * 0.9f), Color.argb(light ? 45 : 70, 56, 189, 248), 0, Shader.TileMode.CLAMP));
                c.drawRect(b, p);
                p.setShader(new RadialGradient(b.left + w * 0.3f * ((float) Math.cos(ph) + 1) / 2,
                        b.bottom - h * 0.15f * ((float) Math.sin(ph) + 1) / 2,
                        Math.max(1f, w * 0.8f), Color.argb(light ? 35 : 55, 16, 185, 129), 0, Shader.TileMode.CLAMP));
                c.drawRect(b, p);
                // 3) Faint dot grid.
                p.setShader(null);
                // This colour shows only because the shader was cleared just above. Otherwise the
                // last blob gradient would paint the dots.
                p.setColor(light ? Color.argb(26, 23, 100, 232) : Color.argb(22, 255, 255, 255));
                // Dots start half a step in, so with an 18dp grid the first dot sits 9dp from the
                // top-left corner.
                for (float y = b.top + grid / 2; y < b.bottom; y += grid)
                    for (float x = b.left + grid / 2; x < b.right; x += grid) {
                        c.drawCircle(x, y, dot, p);
                    }
            }
            @Override public void setAlpha(int a) { }
            @Override public void setColorFilter(ColorFilter f) { }
            @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
        };
    }

    /** Gradient colours for the tab bar: the hero palette in dark, pale blues in light. */
    private int[] tabColors() {
        return Ui.dark ? heroColors() : new int[]{Ui.pc("#FFFFFF"),
                Ui.pc("#F3F7FE"), Ui.pc("#E8F0FC")};
    }

    /** Accent-aware 3D glass: white-glass in light, deep glass in dark. */
    private Drawable glass3d(float radius, boolean accent) {
        if (!Ui.dark) {
            return accent
                    ? Ui.surface3d(this, radius, Color.WHITE, Ui.BRAND_T,
                            mix(Ui.BRAND, Color.WHITE, 0.55f), mix(Ui.BRAND, Color.WHITE, 0.6f))
                    : Ui.surface3d(this, radius);
        }
        int[] hero = heroColors();
        return Ui.surface3d(this, radius,
                accent ? mix(Ui.BRAND, hero[1], 0.35f) : mix(hero[1], Color.WHITE, 0.14f),
                accent ? mix(Ui.BRAND, hero[1], 0.60f) : mix(hero[1], Color.WHITE, 0.05f),
                mix(hero[0], Color.BLACK, 0.5f),
                accent ? mix(Ui.BRAND, Color.WHITE, 0.35f) : Color.argb(50, 255, 255, 255));
    }

    /** 3D chip surface in the given vivid colour, lighter on top and darker below. */
    private Drawable vividChip(int v, float corner) {
        return Ui.surface3d(this, corner,
                mix(v, Color.WHITE, 0.30f), v, mix(v, Color.BLACK, 0.42f), 0);
    }

    /** Puts a glyph image on a vivid 3D chip, cycling colours by index. */
    private void colorGlyph(View chip, ImageView iv, String icon, int index) {
        // Icons without a glyph path keep their existing background and padding.
        if (icon == null || !icon.contains("/glyph/")) return;
        // Negative indexes fold onto positive ones, so -3 and 3 pick the same colour.
        int v = Ui.VIVID[Math.abs(index) % Ui.VIVID.length];
        if (chip != null) chip.setBackground(vividChip(v, 16.0F));
        else {
            iv.setBackground(vividChip(v, 99.0F));
            // The bottom padding is 2dp larger than the other sides, giving 5, 5, 5 and 7dp.
            int p = Ui.dp(this, 5.0F); iv.setPadding(p, p, p, Ui.dp(this, 2.0F) + p);
        }
        iv.clearColorFilter(); // keep the glyph's own colours on its vivid chip
    }

    private void fillDrawer() {
        // Everything is rebuilt from scratch. Clearing the three lists keeps the stored group
        // indices in step with the new views and stops rows from piling up across rebuilds.
        drawer.removeAllViews();
        drawerRows.clear();
        drawerGroups.clear();
        drawerOpenState.clear();
        // RTL layouts anchor the panel to the right edge - flip the
        // rounded corners so they still face the page
        boolean rtl = getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                Ui.dark ? new int[]{Ui.BG, Ui.mixc(Ui.BG, 0xFF000000, 0.25f)}
                           : new int[]{Color.parseColor("#FBFCFE"), Ui.PAGE});
        float panelR = Ui.dp(this, 28);
        // Radii go in (x, y) pairs for top-left, top-right, bottom-right, bottom-left. LTR rounds
        // the right-hand corners and RTL rounds the left-hand ones.
        panel.setCornerRadii(rtl
                ? new float[]{panelR, panelR, 0, 0, 0, 0, panelR, panelR}
                : new float[]{0, 0, panelR, panelR, panelR, panelR, 0, 0});
        drawer.setBackground(panel);
        // Clips children to the rounded panel background so nothing draws over the corners.
        drawer.setClipToOutline(true);

        int GLASS = Color.argb(225, 255, 255, 255);   // translucent white for the clock's secondary text

        // ---- profile card: panel title + user + live clock + quick tools ----
        LinearLayout user = Ui.col(this);
        user.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 12), Ui.dp(this, 14));
        GradientDrawable cbg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                heroColors());
        cbg.setCornerRadius(Ui.dp(this, 24));
        user.setBackground(cbg);
        user.setElevation(Ui.dp(this, 6));

        // menu head: brand mark and close button
        LinearLayout menuHead = Ui.row(this);
        menuHead.setGravity(Gravity.CENTER_VERTICAL);
        View brand = Ui.brand(this, true, 30, 14.5f, true);
        menuHead.addView(brand, Ui.weight(1));
        TextView close = Ui.text(this, "\u2715", 15, 0xFFFFFFFF, Ui.BOLD);
        close.setGravity(Gravity.CENTER);
        close.setBackground(Ui.press(this, Ui.round(this,
                Color.argb(36, 255, 255, 255), 99, Color.argb(60, 255, 255, 255)), 99));
        close.setContentDescription("Close the menu");
        close.setOnClickListener(v -> closeDrawer());
        menuHead.addView(close, Ui.lp(
                Ui.dp(this, 32), Ui.dp(this, 32)));
        user.addView(menuHead, Ui.match());

        JSONObject us = screen != null ? screen.optJSONObject("user") : null;
        // A user object without "name" gives an empty string, which shows a blank name and the
        // avatar letter "U". Only a missing user object shows the greeting.
        String name = us != null ? us.optString("name") : "Welcome \uD83D\uDC4B";

        // avatar, name and role
        LinearLayout idRow = Ui.row(this);
        idRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView av = Ui.text(this,
                name.isEmpty() ? "U" : name.substring(0, 1).toUpperCase(), 18,
                Ui.B_PRIMARY == 0
                        ? Ui.DEEP : Ui.mixc(Ui.DEEP, 0xFF000000, 0.1f),
                Ui.BLACK);
        av.setGravity(Gravity.CENTER);
        GradientDrawable abg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFFFFFF, Ui.mixc(Ui.GOLD, 0xFFFFFFFF, 0.55f)});
        abg.setShape(GradientDrawable.OVAL);
        abg.setStroke(Ui.dp(this, 2), Ui.GOLD);
        av.setBackground(abg);
        idRow.addView(av, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46)));

        LinearLayout idTxt = Ui.col(this);
        TextView nm = Ui.text(this, name, 16.5f, 0xFFFFFFFF, Ui.BLACK);
        nm.setSingleLine(true);
        nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
        idTxt.addView(nm, Ui.match());

        // A null role is treated as guest. Quick tools and Log out appear only for a known,
        // non-guest role.
        String role = lastRole != null ? lastRole : "guest";
        TextView pill = Ui.text(this, "guest".equals(role) ? "Insurance · Health · Earning"
                : roleName(role), 11.5f, Ui.GOLD_INK, Ui.BOLD);
        pill.setPadding(Ui.dp(this, 9), Ui.dp(this, 2),
                Ui.dp(this, 9), Ui.dp(this, 3));
        pill.setBackground(Ui.round(this, Ui.GOLD, 99, 0));
        pill.setSingleLine(true);
        LinearLayout rw = Ui.row(this);
        rw.addView(pill);
        idTxt.addView(rw, Ui.match());
        Ui.margins(this, rw, 0, 4, 0, 0);
        idRow.addView(idTxt, Ui.weight(1));
        Ui.margins(this, idTxt, 12, 0, 0, 0);
        user.addView(idRow, Ui.match());
        Ui.margins(this, idRow, 0, 14, 0, 0);

        // ---- second row of the glass card: live clock + quick tools ----
        LinearLayout cdRow = Ui.row(this);
        cdRow.setGravity(Gravity.CENTER_VERTICAL);
        cdRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 7),
                Ui.dp(this, 6), Ui.dp(this, 7));
        cdRow.setBackground(Ui.round(this, Color.argb(30, 255, 255, 255), 16,
                Color.argb(56, 255, 255, 255)));
        LinearLayout clockCol = Ui.col(this);
        clockTv = Ui.text(this, "--:--:--", 19, 0xFFFFFFFF, Ui.BLACK);
        clockTv.setLetterSpacing(0.05f);
        clockCol.addView(clockTv, Ui.match());
        dateTv = Ui.text(this, "", 11, GLASS, Ui.MED);
        clockCol.addView(dateTv, Ui.match());
        // Starts from the static last weather text, which is shared across activity instances, so
        // a rebuilt drawer does not show an empty line.
        weatherTv = Ui.text(this, lastWeather, 11, GLASS, Ui.MED);
        weatherTv.setSingleLine(true);
        weatherTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        clockCol.addView(weatherTv, Ui.match());
        cdRow.addView(clockCol, Ui.weight(1));
        if (lastRole != null && !"guest".equals(lastRole)) {
            String[][] qt = {{"\uD83D\uDCDD", "Notes", "/tools/notes"},
                             {"\uD83E\uDDEE", "Calc", "/tools/calculator"},
                             {"\uD83E\uDDF0", "Tools", "/tools"}};
            for (String[] q : qt) {
                TextView qv = Ui.text(this, q[0] + "\n" + q[1], 10.5f, 0xFFFFFFFF, Ui.BOLD);
                qv.setGravity(Gravity.CENTER);
                qv.setPadding(Ui.dp(this, 2), Ui.dp(this, 5),
                              Ui.dp(this, 2), Ui.dp(this, 5));
                qv.setBackground(Ui.press(this, Ui.round(this,
                        Color.argb(38, 255, 255, 255), 12,
                        Color.argb(64, 255, 255, 255)), 12));
                qv.setOnClickListener(v -> {
                    closeDrawer();
                    // the calculator opens through go(); the other tools open as a tab
                    if (q[2].startsWith("/tools/calculator")) go(q[2]); else openTab(q[2]);
                });
                cdRow.addView(qv, Ui.lp(Ui.dp(this, 44),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                Ui.margins(this, qv, 4, 0, 0, 0);
            }
        }
        user.addView(cdRow, Ui.match());
        Ui.margins(this, cdRow, 0, 12, 0, 0);
        // Must run after clockTv, dateTv and weatherTv are assigned above, because they are the
        // views these calls fill.
        tickClock();
        loadWeather();
        drawer.addView(user, Ui.match());
        Ui.margins(this, user, 10, 10, 10, 4);

        // ---- search: filter every menu entry as you type ----
        LinearLayout sBar = Ui.row(this);
        sBar.setGravity(Gravity.CENTER_VERTICAL);
        sBar.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
        sBar.setBackground(Ui.round(this, Ui.dark ? Ui.CARD : 0xFFFFFFFF,
                99, Ui.LINE));
        ImageView glass = new ImageView(this);
        glass.setImageResource(R.drawable.ic_search);
        glass.setColorFilter(Ui.MUTED);
        sBar.addView(glass, Ui.lp(Ui.dp(this, 18), Ui.dp(this, 18)));
        EditText sBox = new EditText(this);
        sBox.setHint("Search the menu");
        sBox.setTextSize(14);
        sBox.setTextColor(Ui.INK);
        sBox.setHintTextColor(Ui.MUTED);
        sBox.setBackground(null);
        sBox.setSingleLine(true);
        sBox.setPadding(Ui.dp(this, 8), Ui.dp(this, 9),
                        Ui.dp(this, 4), Ui.dp(this, 9));
        sBox.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        sBar.addView(sBox, Ui.weight(1));
        drawer.addView(sBar, Ui.match());
        Ui.margins(this, sBar, 12, 8, 12, 2);

        // ---- the menu itself ----
        ScrollView dScroll = new ScrollView(this);
        dScroll.setVerticalScrollBarEnabled(false);
        drawerList = Ui.col(this);
        drawerList.setPadding(Ui.dp(this, 12), Ui.dp(this, 2),
                Ui.dp(this, 12), Ui.dp(this, 24));
        dScroll.addView(drawerList, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the menu take whatever height is left below the profile
        // card and the search bar.
        drawer.addView(dScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // ================= the drawer menu, one card per group =================
        java.util.List<LinearLayout> bodies = new java.util.ArrayList<>();
        java.util.List<TextView> signs = new java.util.ArrayList<>();
        int idx = 0;
        // Groups that are not objects or that have no items are skipped entirely and get no
        // header, card or index.
        for (int g = 0; g < lastMenu.length(); g++) {
            JSONObject grp = lastMenu.optJSONObject(g);
            if (grp == null) continue;
            JSONArray items = grp.optJSONArray("items");
            if (items == null || items.length() == 0) continue;
            String gname = grp.optString("group");
            int i = idx++;
            // idx counts only groups that are kept, so skipped groups do not use up a colour.
            // Colours repeat every six: the seventh kept group gets accent 0 again. Ui.SECT,
            // SECT_L and SECT_T need at least six entries.
            int accent = i % 6;

            // one card per section, below a collapsible coloured header
            // (dot, title, count pill)
            LinearLayout box = drawerCard();

            // the first section, a section holding the current page and an
            // untitled section start open
            boolean open = bodies.isEmpty() || groupHasCurrent(items) || gname.isEmpty();

            LinearLayout sh;
            TextView arrow = Ui.text(this, "\u203A", 18, Ui.MUTED, Ui.BOLD);
            if (!gname.isEmpty()) {
                sh = Ui.row(this);
                sh.setGravity(Gravity.CENTER_VERTICAL);
                sh.setPadding(Ui.dp(this, 6), Ui.dp(this, 14),
                              Ui.dp(this, 4), Ui.dp(this, 7));
                View dotView = new View(this);          // accent dot, not an emoji
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(Ui.SECT[accent]);
                dot.setStroke(Ui.dp(this, 3), Ui.SECT_L[accent]);
                dotView.setBackground(dot);
                sh.addView(dotView, Ui.lp(Ui.dp(this, 12), Ui.dp(this, 12)));
                TextView st = Ui.text(this, gname, 13, Ui.INK, Ui.BLACK);
                st.setSingleLine(true);
                st.setEllipsize(android.text.TextUtils.TruncateAt.END);
                sh.addView(st, Ui.weight(1));
                Ui.margins(this, st, 9, 0, 6, 0);
                TextView pillT = Ui.text(this, String.valueOf(items.length()), 11,
                        Ui.dark ? 0xFFFFFFFF : Ui.SECT[accent], Ui.BOLD);
                pillT.setPadding(Ui.dp(this, 8), Ui.dp(this, 1),
                                 Ui.dp(this, 8), Ui.dp(this, 2));
                pillT.setBackground(Ui.round(this, Ui.SECT_T[accent], 99, Ui.SECT_L[accent]));
                sh.addView(pillT);
                arrow.setGravity(Gravity.CENTER);
                arrow.setRotation(open ? 90 : 0);
                sh.addView(arrow, Ui.lp(Ui.dp(this, 26), Ui.dp(this, 22)));
                sh.setBackground(Ui.press(this, Ui.round(this, 0, 10, 0), 10));
                drawerList.addView(sh, Ui.match());
                signs.add(arrow);
                final LinearLayout fbox = box;
                sh.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Read the visibility before the loop below hides every body, including
                        // this one. Otherwise a tap could never close an open section.
                        boolean show = fbox.getVisibility() != View.VISIBLE;
                        // bodies and signs are parallel lists filled only for titled groups, so
                        // index j pairs a body with its arrow. Untitled groups are in neither and
                        // stay open when another section is toggled.
                        for (int j = 0; j < bodies.size(); j++) {   // one open at a time
                            bodies.get(j).setVisibility(View.GONE);
                            signs.get(j).animate().rotation(0).setDuration(200).start();
                        }
                        fbox.setVisibility(show ? View.VISIBLE : View.GONE);
                        arrow.animate().rotation(show ? 90 : 0).setDuration(200).start();
                        if (show) {                                 // entrance cascade
                            // Each child starts 22 ms after the previous one. With five rows the
                            // last starts at 88 ms and settles at 288 ms.
                            for (int j = 0; j < fbox.getChildCount(); j++) {
                                android.view.View c = fbox.getChildAt(j);
                                c.setAlpha(0);
                                c.setTranslationX(-Ui.dp(ScreenActivity.this, 10));
                                c.animate().alpha(1).translationX(0)
                                        .setStartDelay(j * 22L).setDuration(200).start();
                            }
                        }
                    }
                });
                bodies.add(box);
            } else {
                // Untitled groups get a null header in drawerGroups; filterDrawer checks for null
                // before touching it.
                sh = null;
            }

            for (int j = 0; j < items.length(); j++) {
                JSONObject it = items.optJSONObject(j);
                if (it == null) continue;
                String href = it.optString("href");
                // isNull is true both for a missing key and for JSON null, so both give no count
                // badge. The same applies to the default icon below.
                String count = it.isNull("count") ? "" : it.optString("count");
                String dIcon = it.isNull("icon") ? "/static/img/3d/star.png"
                        : it.optString("icon");
                String dLabel = it.optString("label");
                // Rows without an href are never marked as the current page.
                boolean dNow = !href.isEmpty() && isCurrent(href);
                boolean dAfterFirst = j > 0;
                View[] z = drawerRow(box, dIcon, dLabel, count, dNow, dAfterFirst, accent,
                        new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        closeDrawer();
                        openTab(href);
                    }
                });
                // Row record layout is {lower-cased label, z[0], z[1], group index}, and
                // filterDrawer reads it by position. The group index is drawerGroups.size() before
                // this group's entry is added, so it equals the index the group gets below. Adding
                // to drawerGroups before this loop would shift every index by one.
                drawerRows.add(new Object[]{it.optString("label").toLowerCase(java.util.Locale.ROOT),
                        z[0], z[1], drawerGroups.size()});
            }
            // Visibility is set after the rows are added so the initial state matches the open
            // flag and the arrow rotation.
            box.setVisibility(open ? View.VISIBLE : View.GONE);
            drawerList.addView(box, Ui.match());
            drawerGroups.add(new View[]{sh, box});
            drawerOpenState.add(open);
        }

        // ================= More / footer group =================
        TextView mh = Ui.text(this, "More", 13, Ui.INK, Ui.BLACK);
        mh.setPadding(Ui.dp(this, 6), Ui.dp(this, 16),
                      0, Ui.dp(this, 7));
        drawerList.addView(mh, Ui.match());

        LinearLayout mc = drawerCard();
        drawerRow(mc, "/static/img/3d/tools.png", "Settings, language & theme", "",
                  false, false, -1, new View.OnClickListener() {    // settings in-app
            @Override public void onClick(View v) { closeDrawer(); openTab("@menu"); }
        });
        drawerRow(mc, "/static/img/3d/speech.png", "WhatsApp support / Contact", "",
                  false, true, -1, new View.OnClickListener() {
            @Override public void onClick(View v) { closeDrawer(); go("/contact"); }
        });
        if (lastRole != null && !"guest".equals(lastRole)) {
            // Log out passes -2 where the other footer rows pass -1.
            drawerRow(mc, "/static/img/3d/lock.png", "Log out", "", false, true, -2,
                    new View.OnClickListener() {
                @Override public void onClick(View v) { closeDrawer(); openTab("/logout"); }
            });
        } else {
            drawerRow(mc, "/static/img/3d/lock.png", "Log in / Register", "",
                      false, true, -1, new View.OnClickListener() {   // guests sign in
                @Override public void onClick(View v) { closeDrawer(); openTab("/login"); }
            });
        }
        drawerList.addView(mc, Ui.match());

        // ---- live search: filter rows, hide empty groups ----
        final TextView noHit = Ui.text(this, "Nothing in the menu matches.",
                13, Ui.MUTED, Ui.MED);
        noHit.setGravity(Gravity.CENTER);
        noHit.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 6));
        noHit.setVisibility(View.GONE);
        // Inserted at index 0, so the no-match notice sits above the first section even though it
        // is created after the menu.
        drawerList.addView(noHit, 0, Ui.match());

        TextView cl = Ui.text(this, "My Digital Umbrella \u00B7 app 1.101", 12,
                Ui.MUTED, Ui.REG);
        cl.setGravity(Gravity.CENTER);
        drawerList.addView(cl, Ui.match());
        Ui.margins(this, cl, 0, 16, 0, 0);

        sBox.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(android.text.Editable s) {
                filterDrawer(s.toString(), noHit);
            }
        });
    }

    /**
     * Filters the drawer rows by a case-insensitive substring match on each label, trimmed and
     * lower-cased with Locale.ROOT on both sides. An empty or null query restores the layout as
     * built. Only rows collected in drawerRows are filtered; the More card and the version line
     * always stay visible.
     */
    private void filterDrawer(String q, TextView noHit) {
        String needle = q == null ? "" : q.trim().toLowerCase(java.util.Locale.ROOT);
        boolean any = needle.isEmpty();
        // Indexed like drawerGroups, so every r[3] must be below drawerGroups.size().
        int[] hits = new int[drawerGroups.size()];
        int total = 0;
        for (Object[] r : drawerRows) {
            boolean show = any || ((String) r[0]).contains(needle);
            ((android.view.View) r[2]).setVisibility(show ? View.VISIBLE : View.GONE);
            // The first view of a row is hidden whenever a query is typed, even if the row
            // matches, and comes back only when the query is empty.
            if (r[1] != null) ((android.view.View) r[1]).setVisibility(any ? View.VISIBLE : View.GONE);
            if (show) { total++; hits[(int) r[3]]++; }
        }
        for (int g = 0; g < drawerGroups.size(); g++) {
            android.view.View sh = drawerGroups.get(g)[0];
            android.view.View fbox = drawerGroups.get(g)[1];
            if (any) {
                if (sh != null) sh.setVisibility(View.VISIBLE);
                // With no query each group returns to the open state recorded when the drawer was
                // built. Header taps never update drawerOpenState, so sections the user opened or
                // closed snap back.
                fbox.setVisibility(drawerOpenState.get(g) ? View.VISIBLE : View.GONE);
            } else {
                if (sh != null) sh.setVisibility(hits[g] > 0 ? View.VISIBLE : View.GONE);
                fbox.setVisibility(hits[g] > 0 ? View.VISIBLE : View.GONE);
            }
        }
        // The notice shows only while a query is typed and nothing matches.
        noHit.setVisibility(any || total > 0 ? View.GONE : View.VISIBLE);
    }

    /** Lifted white-ish card grouping one drawer section. */
    private LinearLayout drawerCard() {
        LinearLayout card = Ui.col(this);
        card.setPadding(Ui.dp(this, 4), Ui.dp(this, 4),
                        Ui.dp(this, 4), Ui.dp(this, 4));
        card.setBackground(Ui.round(this, Ui.dark ? Ui.CARD : 0xFFFFFFFF,
                18, Ui.LINE));
        card.setElevation(Ui.dp(this, Ui.dark ? 0 : 1f));
        return card;
    }

  /**
   * Drawer row: thin left accent bar, icon box, label (up to two lines), optional badge and
   * chevron. Selected rows carry the section accent. Returns {sep, row}.
   */
  private View[] drawerRow(LinearLayout card, String icon, String label, String badge,
                           boolean current, boolean withSep, int sec, View.OnClickListener go) {
    View sep = null;
    if (withSep) {
      sep = new View(this); sep.setBackgroundColor(Ui.LINE);
      LinearLayout.LayoutParams sp = Ui.lp(-1, 1); sp.setMargins(Ui.dp(this, 56), 0, Ui.dp(this, 10), 0);
      card.addView(sep, sp);
    }
    // Section colour: sec>=0 section; sec==-2 red section; else neutral.
    int accent = sec >= 0 ? Ui.SECT[sec] : (sec == -2 ? Ui.RED : Ui.MUTED);
    int tone = sec >= 0 ? Ui.SECT_T[sec] : (sec == -2 ? Ui.RED_T : (Ui.dark ? Ui.TILE : Ui.pc("#F1F4F8")));
    int rim = sec >= 0 ? Ui.SECT_L[sec] : (sec == -2 ? Ui.mixc(Ui.RED, 0xFFFFFFFF, 0.70f) : Ui.LINE);

    LinearLayout r = Ui.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
    r.setMinimumHeight(Ui.dp(this, 50));

    // A colour of 0 keeps the accent bar transparent yet still taking space, so icons line up on
    // every row.
    View bar = new View(this); bar.setBackground(Ui.round(this, current ? accent : 0, 99, 0));
    r.addView(bar, Ui.lp(Ui.dp(this, 4), Ui.dp(this, 26)));

    if (current) r.setBackground(Ui.press(this, Ui.round(this, tone, 14, rim), 14));
    else r.setBackground(Ui.press(this, Ui.round(this, 0, 14, 0), 14));

    FrameLayout ic = new FrameLayout(this);
    ic.setBackground(Ui.round(this, current ? 0xFFFFFFFF : tone, 12, rim));
    ImageView icn = new ImageView(this); Images.load(icn, icon, Ui.dp(this, 28));
    ic.addView(icn, new FrameLayout.LayoutParams(Ui.ic(this, 22), Ui.ic(this, 22), Gravity.CENTER));
    r.addView(ic, Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36)));
    Ui.margins(this, ic, 4, 0, 0, 0);

    TextView lb = Ui.text(this, label, 14.5f,
        current ? (Ui.dark ? 0xFFFFFFFF : Ui.mixc(accent, 0xFF000000, 0.35f))
                : (sec == -2 ? Ui.RED : Ui.INK),
        current ? Ui.BOLD : Ui.MED);
    lb.setMaxLines(2); // long labels may wrap once
    r.addView(lb, Ui.weight(1f));
    Ui.margins(this, lb, 12, 0, 6, 0);

    if (badge != null && !badge.isEmpty()) {
      TextView b = Ui.chip(this, badge, Ui.GOLD_INK, Ui.GOLD);
      r.addView(b); Ui.margins(this, b, 0, 0, 6, 0);
    }
    r.addView(Ui.text(this, "›", 18f, current ? accent : Ui.MUTED, Ui.BOLD));
    r.setOnClickListener(go);
    card.addView(r, Ui.match());
    return new View[]{sep, r};
  }

  /** Live clock tick (HH:mm:ss) + date. */
  private void tickClock() {
    if (clockTv == null) return;
    Date d = new Date();
    // Locale.US keeps digits and day and month names fixed whatever the device language.
    clockTv.setText(new SimpleDateFormat("HH:mm:ss", Locale.US).format(d));
    dateTv.setText(new SimpleDateFormat("EEE, d MMM yyyy", Locale.US).format(d));
  }

  /** Weather line from the server; refetched at most every 30 minutes, skipped for guests. */
  private void loadWeather() {
    // Not signed in, or a guest account: no weather request.
    if (lastRole == null || "guest".equals(lastRole)) return;
    // 30 * 60 * 1000 = 1,800,000 ms.
    if (System.currentTimeMillis() - weatherAt < 30 * 60 * 1000) return;
    // Stamped before the fetch so repeat calls during it do nothing. Only an exception resets it
    // to 0 for a retry; a reply without ok still waits the full 30 minutes.
    weatherAt = System.currentTimeMillis();
    net.execute(() -> {
      try {
        Http.Res r = Http.get(Http.abs("/tools/weather.json"));
        JSONObject w = r.isJson() ? r.json() : null;
        if (w != null && w.optBoolean("ok")) {
          lastWeather = w.optString("icon") + " " + w.optInt("temp") + "°C "
                      + w.optString("desc") + " · " + w.optString("city");
          runOnUiThread(() -> { if (weatherTv != null) weatherTv.setText(lastWeather); });
        }
      } catch (Exception ignored) { weatherAt = 0; }
    });
  }

  private void drawerLink(LinearLayout drawer, String label, View.OnClickListener go) {
    TextView l = Ui.text(this, label, 15, Ui.dark ? 0xFFFFFFFF : Ui.INK, Ui.MED);
    l.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 14));
    l.setBackground(Ui.press(this, glass3d(12, false), 12));
    l.setOnClickListener(go); drawer.addView(l, Ui.match());
    Ui.margins(this, l, 0, 3, 0, 3);
  }

  /** True if any item of the group points at the page we're showing. */
  private boolean groupHasCurrent(JSONArray items) {
    for (int i = 0; i < items.length(); i++) {
      // Entries that are not JSON objects are skipped.
      JSONObject it = items.optJSONObject(i); if (it == null) continue;
      String h = it.optString("href");
      if (!h.isEmpty() && isCurrent(h)) return true;
    }
    return false;
  }

  private static String roleName(String r) {
    switch (r) {
      case "customer": return "Customer account";
      case "agent": return "Agent workspace";
      case "staff": return "Operations staff";
      case "admin": return "Administrator";
      case "pharmacy": return "Pharmacy portal";
      case "doctor": return "Doctor portal";
      case "hospital": return "Hospital portal";
      case "surveyor": return "Surveyor portal";
      case "workshop": return "Workshop portal";
      case "insurer": return "Insurer portal";
      case "corporate": return "Corporate desk";
      case "partner": return "Bank / wallet / telco partner";
      case "org": return "Business partner portal";
      case "accounts": return "Accounts";
      // Unknown roles are shown as their raw value.
      default: return r;
    }
  }

  /** Pull down at the top of the page and release past the threshold to reload. */
  private void pullToRefresh() {
    scroll.setOnTouchListener((v, e) -> {
      int act = e.getActionMasked();
      if (act == MotionEvent.ACTION_DOWN) {
        // -1 marks a gesture that began below the top; such a gesture never arms the pull.
        pullStart = scroll.getScrollY() == 0 ? e.getRawY() : -1;
      } else if (act == MotionEvent.ACTION_MOVE) {
        if (pullStart >= 0 && scroll.getScrollY() == 0) {
          // Progress over a 120dp pull, clamped to 0..1. A 60dp drag gives k = 0.5, moving the
          // hint 13dp and the body 20dp.
          float k = Math.max(0f, Math.min(1f, (e.getRawY() - pullStart) / Ui.dp(this, 120)));
          pullHint.setAlpha(k);
          pullHint.setTranslationY(Ui.dp(this, 26) * k);
          pullHint.setText(k >= 1f ? "↻  Chhorein — refresh" : "↓  Refresh");
          body.setTranslationY(k * Ui.dp(this, 40));
        }
      } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
        // Read before the fade starts; only a pull that reached the full 120dp reloads.
        boolean go = pullHint.getAlpha() >= 1f;
        pullHint.animate().alpha(0f).translationY(0f).setDuration(200).start();
        body.animate().translationY(0f).setDuration(200).start();
        pullStart = -1;
        if (go) reload();
      }
      // Not consuming the event lets the ScrollView keep scrolling normally.
      return false;
    });
  }

  /** Shimmer placeholder for the body while a screen loads. */
  private void skeleton() {
    body.removeAllViews();
    clearSticky();
    int[] hs = {26, 180, 70, 70, 120, 120};
    for (int h : hs) {
      View v = new View(this);
      v.setBackground(Ui.round(this, Ui.SKEL, 18, 0));
      body.addView(v, Ui.lp(-1, Ui.dp(this, h)));
      Ui.margins(this, v, 0, 6, h == 26 ? 140 : 0, 8);
      // Animators repeat forever; they go with the views when body is cleared.
      ObjectAnimator a = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.45f);
      a.setDuration(750); a.setRepeatMode(ObjectAnimator.REVERSE); a.setRepeatCount(ObjectAnimator.INFINITE); a.start();
    }
  }

  private void paintStack(boolean home) {
    if (stack == null) return;
    // With no top inset there is no status-bar band to paint.
    if (topInset <= 0) { stack.setBackgroundColor(tabColors()[0]); return; }
    ColorDrawable heroBand = new ColorDrawable(heroColors()[0]);
    LayerDrawable band = new LayerDrawable(new Drawable[]{
        new ColorDrawable(tabColors()[0]), heroBand });
    band.setLayerGravity(1, Gravity.TOP | Gravity.FILL_HORIZONTAL);
    // The hero colour covers only the status-bar strip; the tab colour fills the rest.
    band.setLayerHeight(1, topInset);
    this.stack.setBackground(band);
  }

  /** Hero-coloured header on Home only; the top bar folds back to normal elsewhere. */
  private void homeMode(boolean home) {
    View dv = getWindow().getDecorView();
    // The light-status flag is always cleared, giving light icons over the hero colour.
    int f = dv.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    if (Build.VERSION.SDK_INT >= 26) {
      int lightNav = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      // On API 26+ the light navigation-bar flag is cleared in dark theme and set otherwise.
      f = Ui.dark ? f & ~lightNav : f | lightNav;
    }
    dv.setSystemUiVisibility(f);
    root.setBackgroundColor(home ? Ui.BG : Ui.PAGE);
    try { getWindow().setStatusBarColor(heroColors()[0]); } catch (Exception ignored) {}
    onHome = home;
    paintStack(home);
    bar.setVisibility(home ? View.GONE : View.VISIBLE);
    if (homeHead != null && !home) { homeHead.removeAllViews(); homeHead.setVisibility(View.GONE); } barLine.setVisibility(View.GONE);
    // On Home the middle strip takes the last hero colour; elsewhere the hero gradient.
    if (home) mid.setBackgroundColor(heroColors()[heroColors().length - 1]);
    else mid.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, heroColors()));
  }

  /** Warm a screen's JSON into memory so its first open paints instantly. */
  static void prefetch(final String p) {
    net.execute(() -> {
      try {
        Http.Res r = Http.get(Http.abs(p));
        if (!r.isJson()) return;
        synchronized (memCache) { memCache.put(p, r.text()); }
      } catch (Exception ignored) {}
    });
  }

  private File cacheFile(String p) {
    File d = new File(getCacheDir(), "screens"); d.mkdirs();
    // The file name is the hex of the path's hashCode, so "/" becomes 2f.json.
    return new File(d, Integer.toHexString(p.hashCode()) + ".json");
  }

  /** Newest server design the user has been shown. */
  private int designSeen() { return getSharedPreferences("app", MODE_PRIVATE).getInt("design_seen", DESIGN); }

  private boolean freshDesign(String json) {
    // Scans the raw text instead of parsing it; 9 is the length of "design": with its quotes and
    // colon. "design": 57 reads as 57 after skipping spaces. A missing or unreadable number stays
    // 0, which never passes the check.
    int at = json.indexOf("\"design\":"); int v = 0;
    if (at >= 0) { int i = at + 9, j = i; while (i < json.length() && json.charAt(i) == ' ') i++; j = i;
      while (j < json.length() && Character.isDigit(json.charAt(j))) j++;
      try { v = Integer.parseInt(json.substring(i, j)); } catch (Exception ignored) {} }
    // A screen is fresh only at or above both DESIGN and the newest design already seen. With 57 seen,
    // a cached design 56 is refused.
    return v >= Math.max(DESIGN, designSeen());
  }

  /** Cached screen JSON from memory or disk, or null. Stale-design disk cache is dropped, not shown. */
  private String cached(String p) {
    synchronized (memCache) {
      String s = memCache.get(p);
      // A stale memory entry is skipped but left in the map; the lookup falls through to disk.
      if (s != null && freshDesign(s)) return s;
    }
    try {
      File f = cacheFile(p);
      if (f.exists()) {
        String s = new String(Images.readAll(new FileInputStream(f)), java.nio.charset.StandardCharsets.UTF_8);
        if (freshDesign(s)) return s;
        f.delete();
      }
    } catch (Exception ignored) {}
    return null;
  }

  /** On the first load of a newer server design, drop every cached screen and note the design. */
  private void noteDesign(JSONObject s) {
    int sv = s.optInt("design", 0);
    // Only a strictly newer design clears the caches; an equal or older one changes nothing.
    if (sv <= designSeen()) return;
    getSharedPreferences("app", MODE_PRIVATE).edit().putInt("design_seen", sv).apply();
    synchronized (memCache) { memCache.clear(); }
    File d = new File(getCacheDir(), "screens");
    File[] fs = d.listFiles();
    if (fs != null) for (File f : fs) f.delete();
  }

  private void remember(String p, String json) {
    synchronized (memCache) { memCache.put(p, json); }
    // A failed disk write is ignored; the memory copy is already stored.
    try (FileOutputStream o = new FileOutputStream(cacheFile(p))) { o.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8)); } catch (Exception ignored) {}
  }

  /** Pad the root view by the system-bars insets so nothing hides under the status/nav bar. */
  @SuppressWarnings("deprecation")
  private void fitSystemBars(View rootView) {
    rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        int l, t, r, b;
        if (Build.VERSION.SDK_INT >= 30) {
          // Includes the keyboard, so the bottom padding grows while it is open.
          android.graphics.Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
          l = i.left; t = i.top; r = i.right; b = i.bottom;
        } else {
          l = insets.getSystemWindowInsetLeft(); t = insets.getSystemWindowInsetTop();
          r = insets.getSystemWindowInsetRight(); b = insets.getSystemWindowInsetBottom();
        }
        v.setPadding(l, t, r, b);
        // The band height depends on topInset, so Home repaints only when the top inset changes.
        if (t != topInset) { topInset = t; if (onHome) paintStack(true); }
        return insets;
      }
    });
    rootView.requestApplyInsets();
  }

  private void reload() {
    // Menu, updates and setup views rebuild themselves; a setup screen is also shown while no
    // server base is set.
    if ("menu".equals(mode)) { showMenu(); return; }
    if ("updates".equals(mode)) { showUpdates(); return; }
    if ("setup".equals(mode) || Http.base.isEmpty()) { showSetup(); return; }
    load("GET", path, null, null);
  }

  // --- Live foreground updates: bell badge + silent content refresh -------

  private void startLive() {
    // Clears any earlier chain so repeated starts never run two tickers.
    stopLive();
    liveTick = new Runnable() { @Override public void run() {
      net.execute(() -> {
        final JSONObject s = Live.check(getApplicationContext(), true);
        runOnUiThread(() -> {
          if (isFinishing() || s == null) return;
          updateBell();
          String sig = s.optString("sig");
          // Content changed on the server → silently refresh the current screen.
          if (liveSig != null && !liveSig.equals(sig)) refreshSilently();
          liveSig = sig;
        });
      });
      // Reschedules on the main thread every 20 s whatever the check returned; the check itself
      // runs on the pool.
      liveH.postDelayed(this, 20000);
    } };
    liveH.post(liveTick);
  }

  private void stopLive() { if (liveTick != null) liveH.removeCallbacks(liveTick); }

  private void updateBell() {
    if (bellBadge == null) return;
    int n = Live.unread;
    // Counts above 9 show as "9+"; zero hides the badge.
    bellBadge.setText(n > 9 ? "9+" : String.valueOf(n));
    bellBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
    if (homeBadge != null) { homeBadge.setText(n > 9 ? "9+" : String.valueOf(n));
      homeBadge.setVisibility(n > 0 ? View.VISIBLE : View.GONE); }
  }

  /** Re-fetch the current screen and re-render only when its content actually changed. */
  private void refreshSilently() {
    // Only a plain screen that is fully loaded is refreshed.
    if (loading || screen == null || !mode.isEmpty() || Http.base.isEmpty()) return;
    // Don't rebuild the page out from under someone who's typing.
    if (getCurrentFocus() instanceof EditText) return;
    // Captured before going off-thread; the UI-thread step drops the result if the user has since
    // navigated.
    final String target = path;
    net.execute(() -> {
      Http.Res r; try { r = Http.get(Http.abs(target)); } catch (Exception e) { return; }
      if (r == null || r.code >= 400 || !r.isJson()) return;
      final JSONObject s = r.json(); if (s == null || s.optBoolean("web_only")) return;
      runOnUiThread(() -> {
        if (isFinishing() || loading || !target.equals(path) || screen == null) return;
        JSONArray na = s.optJSONArray("blocks"), oa = screen.optJSONArray("blocks");
        // Blocks are compared as serialized JSON, so only a change in the block text triggers a
        // re-render.
        if (na == null || oa == null || na.toString().equals(oa.toString())) return; // unchanged
        int y = scroll.getScrollY();
        // finally resets the flag even when render throws.
        quietRender = true; try { render(s); } finally { quietRender = false; }
        remember(path, s.toString());
        // Posted so the old offset is applied after the new content has laid out.
        scroll.post(() -> scroll.scrollTo(0, y)); // keep the user's scroll position
      });
    });
  }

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
            startActivity(new Intent(this, ScreenActivity.class).putExtra(EXTRA_ROOT, true).putExtra("fresh", true)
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
        // true while the page title has not been drawn as a heading of its own
        boolean atTop = true;
        if (!isHome() && !ttl.isEmpty()) {
            boolean secondHead = false;                       // page opens with its own section title?
            // The title is not repeated as a heading when one of the first four blocks already is
            // a heading, plan card or section.
            for (int i = 0; i < blocks.length() && i < 4; i++) {
                JSONObject b = blocks.optJSONObject(i); if (b == null) continue;
                String t = b.optString("t"); if (t.equals("h") || t.equals("plancard") || t.equals("section")) { secondHead = true; break; }
            }
            if (!secondHead) { drawHeading(shorten(ttl), 1); atTop = false; }
        }
        LinearLayout target = body;
        secIdx = -1;
        try {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject b = blocks.optJSONObject(i); if (b == null) continue;
                String type = b.optString("t");
                // The section opens before its heading is drawn, so the heading lands inside it.
                if (startsSection(b)) openSection(target);         // each section title opens a new coloured section
                if (type.equals("kpi") || isTile(b)) {            // group a run into one row
                    List<JSONObject> grp = new ArrayList<>();
                    // The run collects consecutive blocks of the same type. For cards, it stops at
                    // the first card that is not a tile.
                    while (i < blocks.length()) {
                        JSONObject x = blocks.optJSONObject(i);
                        if (x == null || !x.optString("t").equals(type)) break;
                        if (type.equals("card") && !isTile(x)) break;
                        grp.add(x); i++;
                    }
                    // This steps back one because the for loop increments again. For example,
                    // kpi,kpi,kpi,h leaves i on the third kpi, so h is handled next.
                    i--;
                    if (type.equals("kpi")) drawKpis(grp); else drawTiles(grp);
                } else if (type.equals("card") && b.has("img") && i + 1 < blocks.length()) {
                    List<JSONObject> slides = new ArrayList<>(); int j2 = i;
                    while (j2 < blocks.length()) { JSONObject x = blocks.optJSONObject(j2);
                        if (x == null || !(x.optString("t").equals("card") && x.has("img"))) break; slides.add(x); j2++; }
                    if (slides.size() > 1) { drawCarousel(slides, atTop); i = j2 - 1; }
                    else drawBlock(b);
                } else if (type.equals("h") && b.optInt("level") == 1 && atTop && ttl.equals(b.optString("text"))) {
                    drawHeading(b.optString("text"), 1);          // the page's own title as its heading
                } else {
                    drawBlock(b);
                }
                atTop = false;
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
        if (!isHome() && !path.startsWith("/login") && !path.startsWith("/logout")) drawPageNav(blocks);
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

    private void drawBlock(JSONObject b) {
        // Blocks with an unknown or missing "t" are ignored without drawing anything.
        switch (b.optString("t")) {
            case "section": drawSection(b); break;
            case "eyebrow": drawEyebrow(b); break;
            case "group": drawGroup(b); break;
            case "h": drawHeading(b.optString("text"), b.optInt("level", 2)); break;
            case "p": {
                // "small" takes precedence over "lead" when both are set.
                if (b.optBoolean("small"))
                    addReadMore(b.optString("text"), 13f, Ui.MUTED);
                else if (b.optBoolean("lead"))
                    addReadMore(b.optString("text"), 16.5f, Ui.INK2);
                else
                    addReadMore(b.optString("text"), 15f, Ui.INK2);
                // bold intro phrase for the paragraph
                boldLead(b.optString("bold"), b.optString("text"));
                break;
            }
            case "quote": drawQuote(b.optString("text")); break;
            case "banner": drawBanner(b.optJSONArray("items"), b.optBoolean("ads")); break;
            case "actions": drawActions(b.optJSONArray("items")); break;
            case "notice": addNotice(b.optString("kind"), b.optString("text")); break;
            case "link": drawLink(b); break;
            case "steps": drawSteps(b); break;
            case "list": drawList(b); break;
            case "img": drawImage(b.optString("src")); break;
            case "svg": drawSvg(b.optString("svg")); break;
            case "rail":    drawRail(b); break;
            case "qtiles":  drawQuickTiles(b.optJSONArray("items")); break;
            case "trust":   drawTrust(b.optJSONArray("items")); break;
            case "icongrid":drawIconGrid(b.optJSONArray("items"), b.optBoolean("bar")); break;
            case "mcard":   drawMemberCard(b); break;
            case "plancard":drawPlanCard(b); break;
            case "cobrand": drawCobrand(b); break;
            case "leaderboard": drawLeaderboard(b.optJSONArray("items")); break;
            case "posters": drawPosters(b.optJSONArray("items")); break;
            case "logos":   drawLogos(b.optJSONArray("items")); break;
            case "qcards":  drawQcards(b.optJSONArray("items")); break;
            case "howto":   drawHowto(b.optJSONArray("items")); break;
            case "calc":    drawCalc(b.optJSONArray("slabs")); break;
            case "form":    drawForm(b, body); break;
            case "table":   drawTable(b); break;
            case "chips":   drawChips(b.optJSONArray("items")); break;
            case "card":   drawCard(b); break;
            case "pairs":  drawPairs(b.optJSONArray("items")); break;
            case "details":drawDetails(b); break;
            case "divider":{ View v = new View(this); v.setBackgroundColor(Ui.LINE);
                                // The divider is a 1dp full-width line with 10dp above and below.
                                body.addView(v, Ui.lp(-1, Ui.dp(this, 1))); Ui.margins(this, v, 0, 10, 0, 10); break; }
            // A single kpi block is wrapped in a one-element list so it reuses the multi-KPI
            // renderer.
            case "kpi":    { List<JSONObject> one = new java.util.ArrayList<>(); one.add(b); drawKpis(one); break; }
            default: break;
        }
    }

    /** Swipeable quote cards: icon stage, title, two benefit checks and a call-to-action panel. */
    private void drawQcards(JSONArray items) {
        if (items == null || items.length() == 0) return;
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 16), Ui.dp(this, 10));
        // narrower so TWO cards show per swipe (only a sliver of the 3rd peeks at the right edge)
        int cardW = Math.min(Ui.dp(this, 230), (int) (getResources().getDisplayMetrics().widthPixels * 0.58f));
        for (int i = 0; i < items.length(); i++) {
            final JSONObject m = items.optJSONObject(i);
            if (m == null) continue;
            // Without a valid "color", the accent cycles through Ui.VIVID by item position.
            // Skipped null items still advance that position.
            int accent = parseColor(m.optString("color"), Ui.VIVID[i % Ui.VIVID.length]);
            // In dark mode, text and the CTA use the accent pulled 45% toward white so they stay
            // readable on the dark card.
            int accLite = Ui.dark ? mix(accent, 0xFFFFFFFF, 0.45f) : accent;
            // card = the page surface with an accent-tinted hairline
            LinearLayout card = Ui.col(this);
            card.setBackground(Ui.press(this, Ui.round(this, Ui.CARD, 20f,
                    Ui.dark ? mix(accent, Ui.CARD, 0.55f) : mix(accent, 0xFFFFFFFF, 0.78f)), 20f));
            card.setElevation(Ui.dp(this, 4));
            card.setClipToOutline(true);

            // icon stage: accent-tinted gradient band with a round bubble behind the icon
            FrameLayout stage = new FrameLayout(this);
            stage.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Ui.dark ? mix(accent, Ui.CARD, 0.70f) : mix(accent, 0xFFFFFFFF, 0.86f), Ui.CARD}));
            View bub = new View(this);
            bub.setBackground(Ui.round(this, Ui.dark ? mix(accent, Ui.CARD, 0.5f) : mix(accent, 0xFFFFFFFF, 0.72f), 99f, 0));
            stage.addView(bub, new FrameLayout.LayoutParams(Ui.dp(this, 92), Ui.dp(this, 92), Gravity.CENTER));
            ImageView icon = new ImageView(this);
            Images.load(icon, m.optString("icon"), Ui.dp(this, 96));
            icon.setElevation(Ui.dp(this, 5));
            stage.addView(icon, new FrameLayout.LayoutParams(Ui.dp(this, 78), Ui.dp(this, 78), Gravity.CENTER));
            card.addView(stage, Ui.lp(-1, Ui.dp(this, 118)));

            // text sits DIRECTLY under the image (no extra blank band):
            TextView name = Ui.text(this, m.optString("title"), 15.5f, accLite, Ui.BLACK);
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), 0);
            card.addView(name, Ui.match());
            // benefit checks
            LinearLayout perks = Ui.row(this);
            perks.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 12));
            JSONArray bens = m.optJSONArray("benefits");
            // At most two benefits are shown. The first is aligned to the start and the second to
            // the end, so they share one row.
            for (int b = 0; bens != null && b < bens.length() && b < 2; b++) {
                TextView ck = Ui.text(this, "\u2713 " + bens.optString(b), 11.5f, Ui.MUTED, Ui.MED);
                ck.setSingleLine(true); ck.setEllipsize(TextUtils.TruncateAt.END);
                ck.setGravity(b == 0 ? Gravity.START : Gravity.END);
                perks.addView(ck, Ui.weight(1));
            }
            card.addView(perks, Ui.match());

            // accent-tinted call-to-action panel at the foot of the card
            TextView cta = Ui.text(this, m.optString("cta", "Get a quote") + "  \u203a", 13.5f, accLite, Ui.BLACK);
            cta.setGravity(Gravity.CENTER);
            cta.setBackgroundColor(Ui.dark ? mix(accent, Ui.CARD, 0.75f) : mix(accent, 0xFFFFFFFF, 0.86f));
            card.addView(cta, Ui.lp(-1, Ui.dp(this, 42)));

            // This uses the raw "cta" field, so it can differ from the visible label, which falls
            // back to "Get a quote".
            card.setContentDescription(m.optString("title") + ". " + m.optString("cta"));
            card.setOnClickListener(v -> go(m.optString("href")));
            row.addView(card, Ui.lp(cardW, -2));
            Ui.margins(this, card, 0, 0, 12, 0);
        }
        hs.addView(row);
        body.addView(hs, Ui.match());
        // The -16 right margin pushes the scroller to the screen edge. The row's 16dp right
        // padding and disabled padding clipping let the last card scroll fully into view.
        Ui.margins(this, hs, 0, 2, -16, 6);
    }

    /** Bottom navigation: Back, Home and a Next pill taken from the page's forward link or primary action. */
    private void drawPageNav(JSONArray blocks) {
        String nextHref = "", nextLabel = "";
        // Blocks are scanned in page order and the scan stops at the first qualifying candidate.
        // An earlier link therefore beats a later primary action, and vice versa.
        for (int i = 0; blocks != null && i < blocks.length() && nextHref.isEmpty(); i++) {
            JSONObject bo = blocks.optJSONObject(i); if (bo == null) continue;
            String t = bo.optString("t");
            if (t.equals("link")) {
                String lab = bo.optString("text").trim();
                String h = bo.isNull("href") ? "" : bo.optString("href");
                // A link counts as "next" only if it meets all of these: its label ends in an
                // arrow, it points inside the app, it does not lead to the current page, and its
                // label does not mention WhatsApp.
                if ((lab.endsWith("\u2192") || lab.endsWith("\u203a")) && h.startsWith("/") && !h.equals(path)
                        && !lab.toLowerCase(Locale.ROOT).contains("whatsapp")) {
                    nextHref = h; nextLabel = lab;
                }
            } else if (t.equals("actions") && bo.optJSONArray("items") != null) {
                JSONArray a = bo.optJSONArray("items");
                for (int j = 0; j < a.length(); j++) {
                    JSONObject b = a.optJSONObject(j); if (b == null) continue;
                    // Within one actions block, the first primary item with an internal href that
                    // is not a download wins.
                    if ("primary".equals(b.optString("style")) && b.optString("href").startsWith("/")
                            && !b.optBoolean("download")) {
                        nextHref = b.optString("href"); nextLabel = b.optString("text"); break;
                    }
                }
            }
        }
        LinearLayout nav = Ui.row(this);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        // Back is offered only when another activity sits below this one in the task and the
        // intent is not flagged as "root".
        boolean showBack = !isTaskRoot() && !getIntent().getBooleanExtra(EXTRA_ROOT, false);
        if (showBack) {
            // BACK first on the left, only when there is a screen to go back to
            TextView back = navPill("\u2039  Back", false, v -> onBackPressed());
            nav.addView(back, Ui.weight(1));
        }
        TextView home = navPill("\u2302  Home", false, v -> openTab("/"));
        nav.addView(home, Ui.weight(1));
        // Home gets a left gap only when Back sits before it.
        if (showBack) Ui.margins(this, home, 8, 0, 0, 0);
        if (!nextHref.isEmpty()) {
            String label = nextLabel.replace("\u2192", "").replace("\u203a", "").trim();
            // Labels over 16 characters become "Next" to fit the pill. The full text remains
            // available through the content description.
            if (label.length() > 16) label = "Next";
            final String nh = nextHref;
            TextView next = navPill(label + "  \u203a", true, v -> go(nh));
            next.setContentDescription(nextLabel);
            nav.addView(next, Ui.weight(1.3f));
            Ui.margins(this, next, 8, 0, 0, 0);
        }
        body.addView(nav, Ui.match());
        Ui.margins(this, nav, 0, 18, 0, 4);
    }

    /** Back/Home tiles, or the solid brand-coloured Next pill when primary. */
    private TextView navPill(String label, boolean primary, View.OnClickListener action) {
        if (!primary) {
            // Back = sky blue, Home = green: tinted panel, matching text colour and edge
            boolean back = label.contains("Back");
            int sBg  = Ui.pc(Ui.dark ? (back ? "#0C2A44" : "#0F2E22") : (back ? "#E0F2FE" : "#DCFCE7"));
            int sText = Ui.pc(Ui.dark ? (back ? "#7DD3FC" : "#86EFAC") : (back ? "#0369A1" : "#15803D"));
            int sEdge  = Ui.dark ? mix(sBg, 0xFFFFFFFF, 0.15f) : Ui.pc(back ? "#BAE6FD" : "#BBF7D0");
            TextView vx = Ui.text(this, label, 13.5f, sText, Ui.BOLD);
            vx.setGravity(Gravity.CENTER); vx.setSingleLine(true);
            vx.setPadding(Ui.dp(this, 10), Ui.dp(this, 11), Ui.dp(this, 10), Ui.dp(this, 13));
            vx.setBackground(Ui.press(this, Ui.surface3d(this, 99f, mix(sBg, 0xFFFFFFFF, Ui.dark ? 0f : 0.40f), sBg, sEdge, sEdge), 99f));
            vx.setOnClickListener(action);
            return vx;
        }
        TextView v = Ui.text(this, label, 13.5f, primary ? Color.WHITE : Ui.BRAND_D, Ui.BOLD);
        v.setGravity(Gravity.CENTER); v.setSingleLine(true); v.setEllipsize(TextUtils.TruncateAt.END);
        v.setPadding(Ui.dp(this, 10), Ui.dp(this, 11), Ui.dp(this, 10), Ui.dp(this, 13));
        v.setBackground(Ui.press(this, primary
                ? Ui.surface3d(this, 99f, mix(Ui.BRAND, 0xFFFFFFFF, 0.15f), Ui.BRAND, mix(Ui.BRAND, 0xFF000000, 0.45f), Color.TRANSPARENT)
                : Ui.surface3d(this, 99f), 99f));
        v.setOnClickListener(action);
        return v;
    }

    /** Step journey strip: a connecting line through icon discs with numbered badges. */
    private void drawHowto(JSONArray items) {
        if (items == null || items.length() == 0) return;
        // a continuous line through the step discs, with a short bold caption under each
        int n = items.length();
        LinearLayout panel = Ui.col(this);
        panel.setPadding(Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14));
        panel.setBackground(Ui.surface3d(this, 20f));

        // the tapped step's disc enlarges
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        TextView desc = Ui.text(this, "", 13f, Ui.INK2, Ui.MED);   // long text shown on tap, full width
        // up to 4 steps -> equal flex columns; more -> fixed-width columns that SCROLL HORIZONTALLY
        // instead of squeezing the titles on narrow phones.
        final boolean scrollSteps = n > 4;
        int perW = scrollSteps ? Ui.dp(this, 78) : 0;
        final java.util.List<FrameLayout> discs = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            JSONObject st = items.optJSONObject(i); if (st == null) continue;
            LinearLayout col = Ui.col(this); col.setGravity(Gravity.CENTER_HORIZONTAL);
            // line + disc on one horizontal plane (line spans before + after the disc)
            FrameLayout head = new FrameLayout(this);
            LinearLayout line = Ui.row(this);
            View left = new View(this), right = new View(this);
            // The outer halves of the first and last step are transparent, so the connector runs
            // from the first disc's centre to the last disc's centre only.
            left.setBackgroundColor(i == 0 ? Color.TRANSPARENT : mix(Ui.BRAND, Ui.CARD, 0.45f));
            right.setBackgroundColor(i == n - 1 ? Color.TRANSPARENT : mix(Ui.BRAND, Ui.CARD, 0.45f));
            line.addView(left, Ui.weight(1)); line.addView(right, Ui.weight(1));
            head.addView(line, new FrameLayout.LayoutParams(-1, Ui.dp(this, 3), Gravity.CENTER_VERTICAL));
            // disc: gradient circle with a brand-tinted ring
            FrameLayout disc = new FrameLayout(this);
            GradientDrawable dg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    Ui.dark ? heroColors() : new int[]{0xFFFFFFFF, Ui.BRAND_T});
            dg.setShape(GradientDrawable.OVAL);
            dg.setStroke(Ui.dp(this, 2), mix(Ui.BRAND, 0xFFFFFFFF, Ui.dark ? 0.30f : 0.45f));
            disc.setBackground(dg);
            disc.setElevation(Ui.dp(this, 4));
            ImageView icon = new ImageView(this);
            String iconPath = st.optString("icon"); if (iconPath.isEmpty()) iconPath = "/static/img/3d/sparkles.png";
            Images.load(icon, iconPath, Ui.dp(this, 34));
            disc.addView(icon, new FrameLayout.LayoutParams(Ui.ic(this, 28), Ui.ic(this, 28), Gravity.CENTER));
            head.addView(disc, new FrameLayout.LayoutParams(Ui.dp(this, 50), Ui.dp(this, 50), Gravity.CENTER));
            // step number badge on the disc's upper right
            TextView badge = Ui.text(this, String.valueOf(i + 1), 10.5f, Ui.GOLD_INK, Ui.BLACK);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(Ui.round(this, Ui.GOLD, 99f, 0xFFFFFFFF));
            badge.setElevation(Ui.dp(this, 6));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(Ui.dp(this, 19), Ui.dp(this, 19), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // With centre gravity, this margin offsets the badge from the middle. Its centre sits
            // 34dp right of the disc centre, past the 25dp radius of the 50dp disc, so it overlaps
            // the disc edge.
            blp.leftMargin = Ui.dp(this, 34);   // shift the number badge further right (over the disc edge)
            head.addView(badge, blp);
            col.addView(head, Ui.lp(-1, Ui.dp(this, 54)));
            TextView stepNo = Ui.text(this, "STEP " + (i + 1), 9.5f, Ui.BRAND_D, Ui.BLACK); stepNo.setLetterSpacing(0.1f);
            col.addView(stepNo); Ui.margins(this, stepNo, 0, 6, 0, 0);
            TextView name = Ui.text(this, shortTitle(st.optString("title")), 11.5f, Ui.INK, Ui.BOLD);
            name.setGravity(Gravity.CENTER_HORIZONTAL); name.setMaxLines(3); name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
            col.addView(name, Ui.match());
            // keep the step's link and its full description for the tap
            discs.add(disc);
            final String longText = st.optString("title") + (st.optString("text").isEmpty() ? "" : " \u2014 " + st.optString("text"));
            final String href = st.isNull("href") ? "" : st.optString("href", "");
            final int idx = i;
            col.setContentDescription("Step " + (idx + 1) + ": " + longText);
            col.setOnClickListener(v -> {
                // A step with an href navigates instead of showing its description. The disc
                // scaling below is skipped for it.
                if (!href.isEmpty()) { go(href); return; }   // guide-step links go to the page
                desc.setText("Step " + (idx + 1) + " \u00b7 " + longText);
                for (int k = 0; k < discs.size(); k++) { discs.get(k).setScaleX(discs.get(k) == disc ? 1.12f : 1f); discs.get(k).setScaleY(discs.get(k) == disc ? 1.12f : 1f); }
            });
            if (scrollSteps) row.addView(col, Ui.lp(perW, -2));
            else row.addView(col, Ui.weight(1));
        }
        if (scrollSteps) {
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            hs.addView(row);
            panel.addView(hs, Ui.match());
        } else panel.addView(row, Ui.match());

        // default description = first step
        JSONObject s0 = items.optJSONObject(0);
        // The first item is read again here. If it is not an object, the panel still shows "Step 1
        // · " with nothing after it.
        final String intro = s0 == null ? "" : s0.optString("title") + (s0.optString("text").isEmpty() ? "" : " \u2014 " + s0.optString("text"));
        boolean anyDetail = false;
        // The description panel appears only if some step has body text or a title longer than 28
        // characters. Otherwise desc is never attached, and taps on linkless steps change nothing
        // visible.
        for (int i = 0; i < n; i++) { JSONObject s = items.optJSONObject(i); if (s != null && (!s.optString("text").isEmpty() || s.optString("title").length() > 28)) anyDetail = true; }
        if (anyDetail) {
            desc.setText("Step 1 \u00b7 " + intro);   // tap a circle -> full description replaces this
            desc.setMaxLines(3); desc.setEllipsize(TextUtils.TruncateAt.END);
            desc.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 10));
            desc.setBackground(Ui.round(this, Ui.BRAND_T, 14f, Color.TRANSPARENT));
            panel.addView(desc, Ui.match()); Ui.margins(this, desc, 2, 12, 2, 0);
            TextView hint = Ui.text(this, "Tap a step to read it", 11f, Ui.MUTED, Ui.MED);
            hint.setGravity(Gravity.CENTER); panel.addView(hint, Ui.match()); Ui.margins(this, hint, 0, 6, 0, 0);
        }

        body.addView(panel, Ui.match()); Ui.margins(this, panel, 0, 6, 0, 12);
    }

    /** Short caption for a guide step: leading words up to 24 chars, without trailing stopwords. */
    private static String shortTitle(String t) {
        if (t == null) return "";
        // Strips at most one leading "The", "A", "An", "You", "We" or "Your" plus its spaces. The
        // match is case-sensitive, so "the" at the start stays.
        t = t.trim().replaceAll("^(The|A|An|You|We|Your)\\s+", "");
        // Titles of 26 characters or fewer, measured after stripping, are kept whole and only
        // capitalised. An empty title comes back empty.
        if (t.length() <= 26) return t.isEmpty() ? t : Character.toUpperCase(t.charAt(0)) + t.substring(1);
        String[] words = t.split("\\s+");
        StringBuilder out = new StringBuilder();
        // Adds whole words while the caption plus a joining space stays within 24 characters. For
        // "Compare the plans for cover and price" this gives "Compare the plans for" (21
        // characters), because adding " cover" would reach 27.
        for (String w : words) { if (out.length() + w.length() + 1 > 24) break; if (out.length() > 0) out.append(' '); out.append(w); }
        // Removes trailing punctuation, then one trailing stopword. The example above ends as
        // "Compare the plans".
        String s = out.toString().replaceAll("[,;:\u2014\u2013-]+$", "").replaceAll("\\s+(and|or|the|a|to|of|on|your|with|for|from)$", "");
        // An empty result means the first word alone exceeded 24 characters. That case falls back
        // to a hard cut of the first 24 characters, which is not capitalised.
        return s.isEmpty() ? t.substring(0, 24) : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Steps are numbered from 1, and "cur" defaults to 1. A step is done when its number is below
     * cur and current when equal, so cur=3 marks steps 1–2 done and step 3 current.
     */
    private void drawSteps(JSONObject b) { JSONArray items = b.optJSONArray("items"); if (items == null || items.length() == 0) return;
  int cur = b.optInt("cur", 1);
  LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
  // Null entries are skipped, but i still advances, so later steps keep their original position
  // numbers.
  for (int i = 0; i < items.length(); i++) { JSONObject s = items.optJSONObject(i); if (s == null) continue;
    int n = i + 1; boolean done = n < cur, current = n == cur;
    LinearLayout col = Ui.col(this); col.setGravity(Gravity.CENTER_HORIZONTAL);
    android.widget.FrameLayout rail = new android.widget.FrameLayout(this);
    LinearLayout line = Ui.row(this);
    android.view.View l1 = new android.view.View(this), l2 = new android.view.View(this);
    // Each connector is split into a left half and a right half. The first step's left half and
    // the last step's right half are transparent, so the line never runs past the outer dots.
    l1.setBackgroundColor(i == 0 ? 0x00000000 : (n <= cur ? Ui.BRAND : Ui.LINE));
    // The right half is brand-coloured only when strictly before cur. The current step's left half
    // is coloured too, so the filled line stops at the current dot.
    l2.setBackgroundColor(i == items.length() - 1 ? 0x00000000 : (n < cur ? Ui.BRAND : Ui.LINE));
    line.addView(l1, Ui.weight(1)); line.addView(l2, Ui.weight(1));
    rail.addView(line, new android.widget.FrameLayout.LayoutParams(-1, Ui.dp(this, 3), Gravity.CENTER_VERTICAL));
    android.widget.FrameLayout dot = new android.widget.FrameLayout(this);
    dot.setBackground(Ui.round(this, done || current ? Ui.BRAND : Ui.TILE, 99,
        current ? mix(Ui.BRAND, 0xFFFFFFFF, .5f) : (done ? 0 : Ui.LINE)));
    if (current) dot.setElevation(Ui.dp(this, 4));
    if (done) { TextView ck = Ui.text(this, "✓", 15, 0xFFFFFFFF, Ui.BLACK); ck.setGravity(Gravity.CENTER); dot.addView(ck, new android.widget.FrameLayout.LayoutParams(-1, -1)); }
    else if (s.optString("icon").isEmpty()) { TextView nn = Ui.text(this, String.valueOf(n), 14, current ? 0xFFFFFFFF : Ui.MUTED, Ui.BLACK); nn.setGravity(Gravity.CENTER); dot.addView(nn, new android.widget.FrameLayout.LayoutParams(-1, -1)); }
    else { android.widget.ImageView gi = new android.widget.ImageView(this); Images.load(gi, s.optString("icon"), Ui.dp(this, 22)); gi.setColorFilter(current ? 0xFFFFFFFF : Ui.MUTED); dot.addView(gi, new android.widget.FrameLayout.LayoutParams(Ui.ic(this, 18), Ui.ic(this, 18), Gravity.CENTER)); }
    rail.addView(dot, new android.widget.FrameLayout.LayoutParams(Ui.dp(this, current ? 40 : 34), Ui.dp(this, current ? 40 : 34), Gravity.CENTER));
    col.addView(rail, Ui.lp(-1, Ui.dp(this, 42)));
    TextView lab2 = Ui.text(this, s.optString("label"), 11, current ? Ui.BRAND_D : (done ? Ui.INK2 : Ui.MUTED), current ? Ui.BLACK : Ui.MED);
    lab2.setGravity(Gravity.CENTER); lab2.setSingleLine(true); col.addView(lab2, Ui.match()); Ui.margins(this, lab2, 0, 4, 0, 0);
    // The isNull check comes first because org.json's optString turns a JSON null into the text
    // "null", which would otherwise be treated as a link.
    final String stepHref = s.isNull("href") ? "" : s.optString("href", ""); final String stepLabel = s.optString("label");
    final boolean locked = !done && !current;   // locked step → explain how to get there
    col.setContentDescription(stepLabel);
    col.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) {
        if (!stepHref.isEmpty()) go(stepHref);
        else if (locked) toast("Finish this step first, then tap the button at the bottom to reach " + stepLabel + ".");
        else toast("You are on: " + stepLabel);
    } });
    row.addView(col, Ui.weight(1)); }
  row.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 8)); body.addView(row, Ui.match());
  // Negative side margins let the evenly weighted columns reach slightly past the body's padding.
  Ui.margins(this, row, -6, 0, -6, 8); }
 /** Action chips as a horizontally-scrolling row. */
 private void drawActions(JSONArray a) { if (a == null || a.length() == 0) return;
  android.widget.HorizontalScrollView sc = new android.widget.HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
  LinearLayout line = Ui.row(this);
  for (int i = 0; i < a.length(); i++) { final JSONObject ac = a.optJSONObject(i); if (ac == null) continue;
    String text = ac.optString("text");
    // The download arrow is added only once, even if the text already starts with it.
    if (ac.optBoolean("download") && !text.startsWith("⬇")) text = "⬇ " + text;
    boolean primary = "primary".equals(ac.optString("style"));
    TextView chip = Ui.text(this, text, 13.5f, primary ? 0xFFFFFFFF : Ui.BRAND_D, Ui.BOLD);
    chip.setSingleLine(true); chip.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
    chip.setBackground(Ui.press(this, primary ? Ui.round(this, Ui.BRAND, 99, 0) : Ui.round(this, Ui.CARD, 99, Ui.LINE2), 99));
    chip.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(ac.optString("href")); } });
    line.addView(chip); Ui.margins(this, chip, 0, 0, 8, 0); }
  sc.addView(line); body.addView(sc, Ui.match()); Ui.margins(this, sc, 0, 2, 0, 10); }
 /** Collapsible group — nested blocks render inside (temporarily swaps body). */
 private void drawGroup(JSONObject b) { LinearLayout card = Ui.col(this); card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
  LinearLayout head = Ui.row(this);
  head.addView(Ui.text(this, b.optString("title"), 15, Ui.INK, Ui.BOLD), Ui.weight(1));
  boolean open = b.optBoolean("open");
  final TextView chev = Ui.text(this, open ? "–" : "+", 20, Ui.BRAND, Ui.BOLD); head.addView(chev); card.addView(head, Ui.match());
  final LinearLayout inner = Ui.col(this); inner.setVisibility(open ? View.VISIBLE : View.GONE); card.addView(inner, Ui.match()); Ui.margins(this, inner, 0, 8, 0, 0);
  // Nested blocks draw into whatever body points to, so it is swapped to the group's inner column.
  // The finally block restores it even if a nested block throws; otherwise later blocks would land
  // inside the group.
  LinearLayout prev = body; body = inner; try { JSONArray ch = b.optJSONArray("blocks"); if (ch != null) for (int i = 0; i < ch.length(); i++) { JSONObject nb = ch.optJSONObject(i); if (nb != null) drawBlock(nb); } } finally { body = prev; }
  card.setBackground(Ui.round(this, Ui.CARD, 16, Ui.LINE));
  head.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { boolean now = inner.getVisibility() != View.VISIBLE; inner.setVisibility(now ? View.VISIBLE : View.GONE); chev.setText(now ? "–" : "+"); } });
  body.addView(card, Ui.match()); Ui.margins(this, card, 0, 5, 0, 5); }
 /* ---------- building blocks ---------- */
 /** Animates the number in a text counting up from zero, keeping its prefix and suffix. */
 private void countUp(final TextView tv, String s) {
  // The lazy prefix leaves all digits to group 2. For example, "Rs 12,500+" gives the prefix "Rs
  // ", the number 12,500 and the suffix "+". Text with letters between digits does not match and
  // is left as it is.
  final java.util.regex.Matcher mm = java.util.regex.Pattern.compile("^(\\D*?)([\\d,]+)(\\D*)$")
      .matcher(s == null ? "" : s.trim());
  if (!mm.matches()) return;
  // Only values from 1 to 2,000,000,000 animate. Zero, overflow or unparsable numbers keep the
  // original text.
  final long target; try { target = Long.parseLong(mm.group(2).replace(",", "")); if (target <= 0 || target > 2_000_000_000L) return; } catch (Exception e) { return; }
  // Grouping is kept if the source used commas, or forced from 10000 up. Locale.US keeps the
  // separator a comma on any device locale.
  final String pre = mm.group(1), post = mm.group(3); final boolean commas = mm.group(2).contains(",") || target >= 10000;
  ValueAnimator va = ValueAnimator.ofFloat(0f, 1f); va.setDuration(900); va.setInterpolator(new DecelerateInterpolator(2f));
  va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { public void onAnimationUpdate(ValueAnimator a) {
   // The animated fraction is 0..1 and is scaled to the target, so the final frame shows exactly
   // the target.
   long v = Math.round(target * (double) (float) a.getAnimatedValue());
   tv.setText(pre + (commas ? NumberFormat.getIntegerInstance(Locale.US).format(v) : String.valueOf(v)) + post); } });
  va.start();
 }
 /** Staggered fade/slide entrance for the first blocks of a screen. */
 private void animateIn() { if (quietRender) return; int n = Math.min(body.getChildCount(), 14); for (int i = 0; i < n; i++) { final View child = body.getChildAt(i); child.setAlpha(0f); child.setTranslationY(Ui.dp(this, 18));
   child.animate().alpha(1f).translationY(0f).setStartDelay(i * 40L).setDuration(320).setInterpolator(new DecelerateInterpolator(1.6f)).start(); } }
 /**
  * Sizes are 26 for level 1 or below, 21 for level 2, 18 for level 3 and 16 otherwise. Levels 2–3
  * also get an accent bar.
  */
 private void drawHeading(String s, int lvl) { TextView h = Ui.text(this, s, lvl <= 1 ? 26 : (lvl == 2 ? 21 : (lvl == 3 ? 18 : 16)), Ui.INK,
     lvl <= 2 ? Ui.BLACK : Ui.BOLD); h.setLetterSpacing(-.01f);
  if (lvl == 2 || lvl == 3) {
   LinearLayout row = Ui.row(this);
   View bar = new View(this); bar.setBackground(accentBar()); bar.setElevation(Ui.dp(this, 2));
   row.addView(bar, Ui.lp(Ui.dp(this, 6), Ui.dp(this, lvl == 2 ? 24 : 19)));
   // Soft shadow under the heading (black on dark, blue on light)
   h.setShadowLayer(Ui.dp(this, 5), 0, Ui.dp(this, 2),
       Ui.dark ? 0x6E000000 : 0x281D4ED8);
   row.addView(h, Ui.weight(1)); Ui.margins(this, h, 10, 0, 0, 0);
   body.addView(row, Ui.match()); Ui.margins(this, row, 0, lvl == 2 ? 18 : 14, 0, 6); return; }
  body.addView(h, Ui.match()); Ui.margins(this, h, 0, lvl > 2 ? 12 : 18, 0, 6); }
 /** Paragraph that collapses to 3 lines with an inline "Read more" when it's long. */
 private void addReadMore(String s, float sp, int color) {
  final TextView tv = addText(s, sp, color, false);
  // The text is always added. Only texts of 150 characters or more get the 3-line clamp and the
  // toggle.
  if (s == null || s.length() < 150) return;
  tv.setMaxLines(3); tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
  final TextView more = Ui.text(this, "Read more  ›", 13.5f, Ui.BRAND_D, Ui.BOLD);
  more.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 12), Ui.dp(this, 8));
  more.setOnClickListener(new android.view.View.OnClickListener() { boolean open = false; public void onClick(View v) {
   open = !open; tv.setMaxLines(open ? Integer.MAX_VALUE : 3);
   tv.setEllipsize(open ? null : android.text.TextUtils.TruncateAt.END);
   more.setText(open ? "Show less  ‹" : "Read more  ›"); } });
  body.addView(more); }
 /** Bolds a leading "Key:" at the start of a just-rendered line. */
 private void boldLead(String lead, String line) {
  if (line == null) return;
  // With no lead given, a short line (60 characters or fewer) that ends in ':' is bolded whole.
  if (lead == null || lead.isEmpty()) {
   // A lead is 2–40 characters with no sentence punctuation, ending in ':' and followed by
   // whitespace. For example, in "Note: keep receipts", "Note:" is bolded.
   java.util.regex.Matcher mm = java.util.regex.Pattern.compile("^([^.:!?]{2,40}:)\\s").matcher(line);
   if (mm.find()) lead = mm.group(1);
   else if (line.length() <= 60 && line.trim().endsWith(":")) lead = line; else return; }
  if (!line.startsWith(lead)) return;
  // Only the last two children are searched, and a match needs the exact same text, so this must
  // run right after the line is drawn.
  for (int i = body.getChildCount() - 1; i >= 0 && i >= body.getChildCount() - 2; i--) {
   View c = body.getChildAt(i); if (!(c instanceof TextView)) continue; TextView tv = (TextView) c;
   if (line.equals(tv.getText().toString())) {
    SpannableString ss = new SpannableString(line);
    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, lead.length(), 0);
    ss.setSpan(new ForegroundColorSpan(Ui.INK), 0, lead.length(), 0);
    tv.setText(ss); return; } } }
 private TextView addText(String s, float sp, int color, boolean bold) {
  TextView t = Ui.text(this, s, sp, color, bold ? Ui.BOLD : Ui.REG);
  body.addView(t, Ui.match()); Ui.margins(this, t, 0, 3, 0, 6); return t; }
 /** Prepend an info note box. */
 private void addNoticeTop(String s) { addNotice("info", s); View last = body.getChildAt(body.getChildCount() - 1); body.removeView(last); body.addView(last, 0); }
 /**
  * addNoticeTop depends on this method adding exactly one view, as the last child.
  */
 private void addNotice(String kind, String s) {
  // Sound and spoken feedback for the outcome.
  if (!"demo".equals(kind)) {
    // Error, bad and warn play the tap sound, and every other kind except demo plays the good
    // sound. Info notices are never spoken.
    if ("error".equals(kind) || "bad".equals(kind) || "warn".equals(kind)) Fx.tap(this);
    else Fx.good(this);
    String spoken = Fx.shortLine(s);
    if (spoken != null && !"info".equals(kind)) Fx.say(this, spoken);
  }
  // Only error and ok have their own colours. Every other kind uses the warning colours.
  TextView n = Ui.text(this, s, 14, "error".equals(kind) ? Ui.RED : ("ok".equals(kind) ? Ui.BRAND_D : Ui.WARN_INK), Ui.MED);
  n.setBackground(Ui.round(this, "error".equals(kind) ? Ui.RED_T : ("ok".equals(kind) ? Ui.BRAND_T : Ui.GOLD_T), 14, 0));
  n.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
  body.addView(n, Ui.match()); Ui.margins(this, n, 0, 6, 0, 8); }
 private void drawLink(JSONObject b) { final String href = b.optString("href"); String style = b.optString("style", "");
  // optString also returns "null" for a JSON null style, so that counts as no style.
  if (b.optBoolean("inline") && (style.isEmpty() || "null".equals(style))) { TextView t = Ui.text(this, b.optString("text") + "  ›", 14.5f, Ui.BRAND_D, Ui.BOLD);
    t.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 8)); t.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(href); } });
    body.addView(t, Ui.match()); return; }
  // A primary button whose text suggests earning is shown in the gold style instead.
  if (!style.isEmpty() && !"null".equals(style)) { TextView btn = Ui.button(this, b.optString("text"),
      ("primary".equals(style) && isEarn(b.optString("text"))) ? "gold" : style);
    btn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(href); } });
    body.addView(btn, Ui.match()); Ui.margins(this, btn, 0, 6, 0, 6); return; }
  // nav list item
  LinearLayout l = Ui.row(this); int pv = Ui.dp(this, 13); l.setPadding(Ui.dp(this, 14), pv, Ui.dp(this, 14), pv);
  if (b.has("icon") && !b.isNull("icon")) { ImageView ii = new ImageView(this); Images.load(ii, b.optString("icon"), Ui.dp(this, 26));
    colorGlyph(null, ii, b.optString("icon"), tileN++);
    // Glyph icons are drawn at 32 instead of 26.
    l.addView(ii, Ui.lp(Ui.ic(this, b.optString("icon").contains("/glyph/") ? 32 : 26), Ui.ic(this, b.optString("icon").contains("/glyph/") ? 32 : 26))); Ui.margins(this, ii, 0, 0, 12, 0); }
  l.addView(Ui.text(this, b.optString("text"), 15, Ui.INK, Ui.MED), Ui.weight(1)); l.addView(Ui.text(this, "›", 20, Ui.MUTED, Ui.REG));
  Ui.card(this, l); l.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(href); } });
  body.addView(l, Ui.match()); Ui.margins(this, l, 0, 4, 0, 4); }
 /**
  * Locale.ROOT keeps lowercasing the same on every device locale.
  */
 private static boolean isEarn(String t){ t=t.toLowerCase(Locale.ROOT); return t.contains("earn")||t.contains("kama")||t.contains("agent"); }
 // TILES — icon over title over sub, used for rich grids
 private void drawTiles(List<JSONObject> tiles) { int cols = tiles.size() >= 4 ? 4 : (tiles.size() == 3 ? 3 : 2); LinearLayout row = null;
  for (int i = 0; i < tiles.size(); i++) { if (i % cols == 0) { row = Ui.row(this); row.setGravity(Gravity.TOP); body.addView(row, Ui.match()); Ui.margins(this, row, 0, 4, 0, 4); }
   final JSONObject t = tiles.get(i); LinearLayout tile = Ui.col(this); tile.setGravity(Gravity.CENTER_HORIZONTAL); int pv = Ui.dp(this, 10); tile.setPadding(Ui.dp(this, 4), pv, Ui.dp(this, 4), pv);
   // round coloured icon chip
   android.widget.FrameLayout chip = new android.widget.FrameLayout(this);
   // The tints cycle every six tiles.
   chip.setBackground(Ui.iconChip(this, Ui.TINT[i % 6]));
   chip.setElevation(Ui.dp(this, Ui.dark ? 0 : 3));
   ImageView ii = new ImageView(this); Images.load(ii, t.optString("icon"), Ui.dp(this, 38)); colorGlyph(chip, ii, t.optString("icon"), tileN++ + i);
   android.widget.FrameLayout.LayoutParams ip = new android.widget.FrameLayout.LayoutParams(Ui.ic(this, 36), Ui.ic(this, 36), Gravity.CENTER); ip.bottomMargin = Ui.dp(this, 3);
   chip.addView(ii, ip); tile.addView(chip, Ui.lp(Ui.ic(this, 60), Ui.ic(this, 60)));
   TextView title = Ui.text(this, t.optString("title"), 12.5f, Ui.INK, Ui.BOLD); title.setGravity(Gravity.CENTER); title.setMaxLines(2); tile.addView(title, Ui.match()); Ui.margins(this, title, 0, 6, 0, 0);
   JSONArray lines = t.optJSONArray("lines");
   // A badge takes priority. A subtitle appears only for exactly one line and at most 3 columns.
   if (t.has("badge")) { TextView bdg = Ui.chip(this, t.optString("badge"), Ui.BRAND_D, Ui.BRAND_T); tile.addView(bdg); Ui.margins(this, bdg, 0, 4, 0, 0); }
   else if (lines != null && lines.length() == 1 && cols <= 3) { TextView sub = Ui.text(this, lines.optString(0), 11, Ui.MUTED, Ui.REG); sub.setGravity(Gravity.CENTER); sub.setMaxLines(2); tile.addView(sub, Ui.match()); }
   // No outline: a transparent pressable background with rounded corners, plus a lift.
   tile.setBackground(Ui.press(this, Ui.round(this, 0, 18, 0), 18));
   tile.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(t.optString("href")); } });
   Ui.lift(tile);
   row.addView(tile, Ui.weight(1)); }
  // The last row is padded with empty weighted views so its tiles match the width of the full
  // rows. For example, 6 tiles in 4 columns add 2 fillers. An empty list leaves row null and adds
  // nothing.
  if (row != null) { int rem = tiles.size() % cols; if (rem != 0) for (int k = rem; k < cols; k++) row.addView(new View(this), Ui.weight(1)); } }

    // ---- KPI tiles: label/value pairs, two per row -----------------------

    private void drawKpis(List<JSONObject> items) {
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // Each even index opens a new row, so the row is never null when the tile is added
            // below.
            if (i % 2 == 0) {
                row = Ui.row(this);
                row.setGravity(Gravity.TOP);     // tiles align to the top of the row
                body.addView(row, Ui.match());
                Ui.margins(this, row, 0, 4, 0, 4);
            }
            JSONObject it = items.get(i);
            final String href = it.optString("href", "");

            LinearLayout tile = Ui.col(this);
            tile.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                    Ui.dp(this, 14), Ui.dp(this, 14));

            LinearLayout labelRow = Ui.row(this);
            TextView lbl = Ui.text(this, it.optString("label"), 12.5f, Ui.MUTED, Ui.MED);
            lbl.setMaxLines(2);
            labelRow.addView(lbl, Ui.weight(1));
            // The isNull check keeps a JSON null icon from being loaded as the text "null".
            if (it.has("icon") && !it.isNull("icon")) {
                ImageView ico = new ImageView(this);
                Images.load(ico, it.optString("icon"), Ui.dp(this, 28));
                // tileN is shared with drawCard and grows for every icon drawn, so glyph coloring
                // depends on draw order.
                colorGlyph(null, ico, it.optString("icon"), tileN++);
                labelRow.addView(ico, Ui.lp(
                        Ui.ic(this, 28), Ui.ic(this, 28)));
            }
            tile.addView(labelRow, Ui.match());

            String vStr = it.optString("value");
            // Tint index comes from the label plus the tile's position, so a label keeps its color
            // in the same slot, and equal labels in different slots can differ. For example, label
            // "A" at i=0 hashes "A0" to 2063, and 2063 % 6 = 5.
            int tk = Math.abs((it.optString("label") + i).hashCode()) % 6;
            int accent = Ui.TINT_INK[tk];
            TextView val = Ui.text(this, vStr, 22f, accent, Ui.BLACK);
            val.setSingleLine(true);
            val.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(val, Ui.match());
            Ui.margins(this, val, 0, 4, 0, 0);

            tile.setBackground(Ui.press(this,
                    Ui.surface3d(this, 20, Ui.TINT[tk], Ui.CARD,
                            Ui.dark ? Ui.pc("#06151A")
                                    : Color.argb(60, Color.red(accent), Color.green(accent), Color.blue(accent)),
                            0), 20));
            tile.setElevation(Ui.dark ? 0
                    : Ui.dp(this, 2));
            Ui.lift(tile);
            countUp(val, vStr);

            // An explicit JSON null reaches optString as the text "null", so that text is treated
            // as no link.
            if (!href.isEmpty() && !"null".equals(href)) {
                tile.setOnClickListener(v -> go(href));
            }
            row.addView(tile, Ui.weight(1));
            // The left tile gets a 5dp right margin and the right tile a 5dp left margin, which
            // gives a 10dp gutter between paired tiles.
            Ui.margins(this, tile, i % 2 == 0 ? 0 : 5, 0, i % 2 == 0 ? 5 : 0, 0);
        }
        // With an odd count, the last tile is alone. A blank weight-1 filler keeps it at half
        // width instead of stretching across the row.
        if (row != null && (items.size() % 2 == 1)) {
            row.addView(new View(this), Ui.weight(1));
        }
    }

    // ---- carousel: horizontal scrolling strip ----------------------------

    private void drawCarousel(List<JSONObject> items, boolean promo) {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setClipToPadding(false);
        LinearLayout strip = Ui.row(this);
        strip.setGravity(Gravity.TOP);
        int pageW = getResources().getDisplayMetrics().widthPixels;
        // Promo slides span the screen width minus 52dp so the next slide peeks in. For example,
        // 1080px at density 3 gives 1080 - 156 = 924px. Other slides are a fixed 250dp.
        int slide = promo ? pageW - Ui.dp(this, 52) : Ui.dp(this, 250);
        for (int i = 0; i < items.size(); i++) {
            View card = photoCard(items.get(i), promo);
            strip.addView(card, Ui.lp(slide, -2));
            Ui.margins(this, card, 0, 2, 12, 8);
        }
        hs.addView(strip);
        body.addView(hs, Ui.match());
        // The negative right margin, together with clipToPadding off, lets the strip run 16dp past
        // the body's right side.
        Ui.margins(this, hs, 0, 6, -16, 6);
    }

    private View photoCard(final JSONObject p, boolean promo) {
        LinearLayout card = Ui.col(this);
        FrameLayout imgBox = new FrameLayout(this);
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(Ui.SKEL);
        Images.load(img, p.optString("img"), Ui.dp(this, promo ? 420 : 280));
        imgBox.addView(img, new FrameLayout.LayoutParams(-1, Ui.dp(this, promo ? 190 : 140)));
        if (p.has("badge")) {
            TextView badge = Ui.chip(this, p.optString("badge"), Ui.GOLD_INK, Ui.GOLD);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
            bp.setMargins(Ui.dp(this, 10), Ui.dp(this, 10), 0, 0);
            imgBox.addView(badge, bp);
        }
        // Clipping to the outline of the rounded background trims the photo's corners to the 20dp
        // radius.
        imgBox.setClipToOutline(true);
        imgBox.setBackground(Ui.round(this, Ui.CARD, 20, 0));
        card.addView(imgBox, Ui.match());

        LinearLayout info = Ui.col(this);
        info.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 14));
        TextView title = Ui.text(this, p.optString("title"), promo ? 18f : 16f, Ui.INK, Ui.BOLD);
        title.setMaxLines(2);
        info.addView(title, Ui.match());
        JSONArray lines = p.optJSONArray("lines");
        if (lines != null) {
            // At most three lines are shown, and extra entries are dropped.
            for (int j = 0; j < Math.min(lines.length(), 3); j++) {
                // This is true only when the array's final entry is among the three shown and
                // mentions "PKR". With four or more lines it is never true.
                boolean lastL = j == lines.length() - 1
                        && lines.optString(j).contains("PKR");
                TextView ln = Ui.text(this, lines.optString(j), 13f,
                        lastL ? Ui.INK : Ui.MUTED,
                        lines.optString(j).contains("PKR") ? Ui.BOLD : Ui.REG);
                ln.setMaxLines(2);
                info.addView(ln, Ui.match());
            }
        }
        if (p.has("cta")) {
            TextView cta = Ui.chip(this, p.optString("cta") + "  \u203a",
                    Ui.BRAND_D, Ui.BRAND_T);
            cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.7f);
            info.addView(cta);
            Ui.margins(this, cta, 0, 8, 0, 0);
        }
        card.addView(info, Ui.match());
        Ui.card(this, card);
        card.setClipToOutline(true);
        card.setOnClickListener(v -> go(p.optString("href")));
        return card;
    }


    private void drawCard(JSONObject c) {
        // Order of checks matters: "ddc" and "doc" kinds win over "img", and only cards matching
        // none of them get the generic layout.
        if ("ddc".equals(c.optString("kind"))) { drawDoctorCard(c); return; }
        if ("doc".equals(c.optString("kind"))) {
            View p = docProfileCard(c);
            body.addView(p, Ui.match());
            Ui.margins(this, p, 0, 6, 0, 8);
            return;
        }
        if (c.has("img")) {
            View p = photoCard(c, false);
            body.addView(p, Ui.match());
            Ui.margins(this, p, 0, 6, 0, 6);
            return;
        }
        // Tint cycles 0..5 by card order, not by content, so inserting a card shifts every later
        // card's color.
        int tk = (cardN++) % 6;
        int accent = Ui.TINT_INK[tk];
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);   // visual is pinned top, not stretched
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 14),
                Ui.dp(this, 14), Ui.dp(this, 17));

        String title = c.optString("title");
        // Leading visual: the icon on a tinted chip, else the title's initial.
        if (c.has("icon")) {
            FrameLayout vt = new FrameLayout(this);
            vt.setBackground(Ui.iconChip(this, Ui.TINT[tk]));
            ImageView ico = new ImageView(this);
            Images.load(ico, c.optString("icon"), Ui.dp(this, 32));
            colorGlyph(vt, ico, c.optString("icon"), tileN++ + tk);
            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                    Ui.ic(this, 30), Ui.ic(this, 30), Gravity.CENTER);
            ip.bottomMargin = Ui.dp(this, 3);
            vt.addView(ico, ip);
            row.addView(vt, Ui.lp(
                    Ui.ic(this, 48), Ui.ic(this, 48)));
            Ui.margins(this, vt, 0, 0, 12, 0);
        } else if (title.length() > 0) {
            // title initial on a per-title gradient
            TextView ini = Ui.text(this, initial(title), 18f, Color.WHITE, Ui.BLACK);
            ini.setGravity(Gravity.CENTER);
            // hc is 0..59, so the gradient runs from hue 195..254 to 235..294. For example, hc=10
            // gives 205 to 245.
            int hc = Math.abs(title.hashCode()) % 60;
            ini.setBackground(Ui.gradient(this,
                    Color.HSVToColor(new float[]{195 + hc, 0.55f, 0.75f}),
                    Color.HSVToColor(new float[]{(235 + hc) % 360, 0.6f, 0.55f}), 14));
            row.addView(ini, Ui.lp(Ui.dp(this, 46), Ui.dp(this, 46)));
            Ui.margins(this, ini, 0, 0, 12, 0);
        }

        LinearLayout col = Ui.col(this);
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);  // title and chip centered vertically
        TextView h = Ui.text(this, title, 16f, Ui.INK, Ui.BOLD);
        h.setMaxLines(2);
        h.setEllipsize(TextUtils.TruncateAt.END);
        h.setLetterSpacing(-0.01f);
        head.addView(h, Ui.weight(1));
        if (c.has("badge")) {
            TextView b = Ui.chip(this, c.optString("badge"), accent, Ui.CARD);
            head.addView(b);
            Ui.margins(this, b, 8, 0, 0, 0);
        }
        col.addView(head, Ui.match());

        JSONArray lines = c.optJSONArray("lines");
        if (lines != null) {
            for (int j = 0; j < lines.length(); j++) {
                boolean first = j == 0;
                TextView ln = Ui.text(this, lines.optString(j), 13.5f,
                        first ? accent : Ui.MUTED, first ? Ui.MED : Ui.REG);
                ln.setLineSpacing(0, 1.12f);
                col.addView(ln, Ui.match());
                Ui.margins(this, ln, 0, 2, 0, 0);
            }
        }
        if (!c.optString("price").isEmpty()) {
            TextView price = Ui.text(this, c.optString("price"), 18f, accent, Ui.BLACK);
            col.addView(price, Ui.match());
            Ui.margins(this, price, 0, 6, 0, 0);
        }
        JSONArray links = c.optJSONArray("links");
        if (links != null && links.length() > 0) {
            LinearLayout lrow = Ui.row(this);
            for (int j = 0; j < links.length(); j++) {
                final JSONObject l = links.optJSONObject(j);
                // Entries that are not objects are skipped rather than rendered empty.
                if (l == null) continue;
                TextView lk = Ui.text(this, l.optString("text"), 13f, Ui.BRAND_D, Ui.MED);
                lk.setPadding(0, Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 4));
                lk.setOnClickListener(v -> go(l.optString("href")));
                lrow.addView(lk);
            }
            col.addView(lrow, Ui.match());
        }
        // An empty cta string is skipped here, unlike photoCard, which only checks that the key
        // exists.
        if (c.has("cta") && !c.optString("cta").isEmpty()) {
            TextView cta = Ui.chip(this, c.optString("cta") + "  \u203a",
                    Color.WHITE, Ui.VIVID[tk]);
            cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.7f);
            cta.setPadding(Ui.dp(this, 12), Ui.dp(this, 5),
                    Ui.dp(this, 12), Ui.dp(this, 5));
            col.addView(cta);
            Ui.margins(this, cta, 0, 10, 0, 0);
        }
        row.addView(col, Ui.weight(1));
        Ui.card(this, row);
        row.setBackground(Ui.press(this,
                Ui.surface3d(this, 22, Ui.TINT[tk], Ui.CARD,
                        Ui.dark ? Ui.pc("#040A16") : Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)),
                        Ui.dark ? Color.argb(90, Color.red(accent), Color.green(accent), Color.blue(accent)) : 0), 22));
        final String href = c.optString("href", "");
        if (!href.isEmpty() && !"null".equals(href)) row.setOnClickListener(v -> go(href));
        body.addView(row, Ui.match());
        Ui.margins(this, row, 0, 5, 0, 5);
    }


    // RGB lerp from a toward b by t
    private static int mix(int a, int b, float t) {
        // t=0 yields a and t=1 yields b. Channels truncate, so red 0 to 255 at t=0.5 gives 127.
        return Color.rgb(
                (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    // card face: diagonal wash from the card color toward the accent, with a
    // 5dp accent sash across the top
    private Drawable vividFace(int from, int to, float[] corners) {
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.CARD, mix(from, Ui.CARD, Ui.dark ? 0.84f : 0.9f)});
        face.setCornerRadii(corners);
        face.setStroke(Ui.dp(this, 1), mix(from, Ui.CARD, Ui.dark ? 0.65f : 0.78f));
        GradientDrawable sash = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{from, to});
        // Only the top two corners, entries 0..3 as x/y pairs, are rounded, so the sash has a
        // square lower edge. corners needs at least four entries.
        sash.setCornerRadii(new float[]{corners[0], corners[1], corners[2], corners[3], 0, 0, 0, 0});
        LayerDrawable layers = new LayerDrawable(new Drawable[]{face, sash});
        // The sash layer is held to 5dp at the top, and the face layer fills the rest beneath it.
        layers.setLayerHeight(1, Ui.dp(this, 5));
        layers.setLayerGravity(1, Gravity.TOP);
        return layers;
    }

    // card face: vertical tint wash with a border, and a 4dp accent sash across the top
    private Drawable tintFace(int from, int to, int wash, int border, float[] corners) {
        // In dark mode the wash and border arguments are ignored, and colors derive from the
        // accent and the card color instead.
        int top = Ui.dark ? mix(from, Ui.CARD, 0.72f) : wash;
        int bottom = Ui.dark ? Ui.CARD : mix(wash, Color.WHITE, 0.7f);
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        face.setCornerRadii(corners);
        face.setStroke(Ui.dp(this, 1), Ui.dark ? mix(from, Ui.CARD, 0.5f) : border);
        GradientDrawable sash = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{from, to});
        sash.setCornerRadii(new float[]{corners[0], corners[1], corners[2], corners[3], 0, 0, 0, 0});
        LayerDrawable layers = new LayerDrawable(new Drawable[]{face, sash});
        layers.setLayerHeight(1, Ui.dp(this, 4));
        layers.setLayerGravity(1, Gravity.TOP);
        return layers;
    }

    // per-corner radii helper (tl, tr, br, bl)
    private float[] radii(float tl, float tr, float br, float bl) {
        float tlPx = Ui.dp(this, tl);
        float trPx = Ui.dp(this, tr);
        float brPx = Ui.dp(this, br);
        float blPx = Ui.dp(this, bl);
        // GradientDrawable radii take eight values, an x/y pair per corner clockwise from
        // top-left, so each radius is repeated.
        return new float[]{tlPx, tlPx, trPx, trPx, brPx, brPx, blPx, blPx};
    }

    // photo over the right `solid` fraction of a row; a horizontal scrim
    // fades it in from the `left` color at its left edge
    private View sidePhoto(String url, int left, float solid) {
        LinearLayout row = Ui.row(this);
        // solid is the photo's share of the width in 0..1. For example, 0.6 leaves a 0.4 blank
        // spacer on the left.
        row.addView(new View(this), Ui.weight(1 - solid));
        FrameLayout box = new FrameLayout(this);
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Images.load(img, url, Ui.dp(this, 260));
        box.addView(img, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        // The scrim runs from the opaque left color, through about 59% alpha (150/255), to fully
        // transparent, blending the photo's left edge into that color.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{left, Color.argb(150, Color.red(left), Color.green(left), Color.blue(left)),
                        Color.argb(0, Color.red(left), Color.green(left), Color.blue(left))}));
        box.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        // Width 0 lets the weights alone split the row between spacer and photo.
        row.addView(box, new LinearLayout.LayoutParams(0, -1, solid));
        return row;
    }

    private LinearLayout tickLine(String text, boolean gold, int color) {
        LinearLayout r = Ui.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        TextView tick = Ui.text(this, "\u2713", 10f, Color.WHITE, Ui.BLACK);
        tick.setGravity(Gravity.CENTER);
        GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL);
        c.setColor(color);
        tick.setBackground(c);
        r.addView(tick, Ui.lp(Ui.dp(this, 18), Ui.dp(this, 18)));
        TextView t = Ui.text(this, text, 12.5f, Ui.INK2, Ui.MED);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(t, Ui.weight(1));
        Ui.margins(this, t, 8, 0, 0, 0);
        return r;
    }

    // ID card: header band, icon panel with title and detail rows, an optional spec line,
    // and a footer with price, barcode strip and call to action.
    private void drawIdCard(JSONObject c) {
        // The palette index advances once per card and wraps with the modulo. For example, the
        // eighth card (ddcN 7) takes row 0 again.
        String[] pal = DDC[ddcN++ % DDC.length];
        int c1 = parseColor(c.optString("color"), Ui.pc(pal[0]));
        int c2 = parseColor(c.optString("color2"), Ui.pc(pal[1]));

        LinearLayout card = Ui.col(this);
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { Ui.CARD, mix(c1, Ui.CARD, Ui.dark ? 0.85f : 0.94f) });
        cardBg.setCornerRadius(Ui.dp(this, 16));
        cardBg.setStroke(Ui.dp(this, 1), Ui.LINE);
        card.setBackground(cardBg);
        card.setElevation(Ui.dp(this, 6));
        // Clipping to the rounded outline lets the square-bottomed header band follow the card's
        // corners.
        card.setClipToOutline(true);

        // ── Header band: gradient strip in the card's colours
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        GradientDrawable headBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { mix(c1, Ui.pc("#0A1A44"), 0.30f), c1, c2 });
        // The top radii must match the card's 16dp corner radius set above, or the band corners
        // show past the card edge.
        headBg.setCornerRadii(radii(16, 16, 0, 0));
        head.setBackground(headBg);

        // Logo mark, then brand name and band label.
        ImageView heart = new ImageView(this);
        heart.setImageResource(R.drawable.logo_mark_blue);
        head.addView(heart, Ui.lp(Ui.dp(this, 26), Ui.dp(this, 26)));

        LinearLayout htext = Ui.col(this);
        TextView brand = Ui.text(this, "Acme Health", 12.5f, Color.WHITE, Ui.BLACK);
        htext.addView(brand);
        TextView band = Ui.text(this, c.optString("band", "DIGITAL DOCTOR CARD"), 8.5f,
            Color.argb(220, 255, 255, 255), Ui.BOLD);
        band.setLetterSpacing(0.16f);
        htext.addView(band);
        head.addView(htext, Ui.weight(1));
        Ui.margins(this, htext, 8, 0, 0, 0);

        if (!c.optString("badge").isEmpty()) {
            TextView pill = Ui.text(this, c.optString("badge"), 10f,
                Ui.pc("#92400E"), Ui.BLACK);
            pill.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 4));
            pill.setBackground(Ui.round(this, Ui.pc("#FEF3C7"), 99, Ui.pc("#FCD34D")));
            head.addView(pill);
        }
        card.addView(head, Ui.match());

        // ── Body row: icon panel, then title and detail rows.
        LinearLayout body = Ui.row(this);
        body.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 4));

        // Icon panel in a soft tint of c1.
        FrameLayout fig = new FrameLayout(this);
        fig.setBackground(Ui.round(this,
            mix(c1, Ui.CARD, Ui.dark ? 0.78f : 0.88f), 10, mix(c1, Ui.CARD, 0.7f)));
        ImageView img = new ImageView(this);
        Images.load(img, c.optString("icon"), Ui.dp(this, 32));
        if (c.optBoolean("glyph")) img.setColorFilter(Ui.dark ? Color.WHITE : c1);
        fig.addView(img, new FrameLayout.LayoutParams(Ui.ic(this, 30), Ui.ic(this, 30), Gravity.CENTER));
        // Gold tab on the panel's bottom edge.
        View tab = new View(this);
        GradientDrawable tabBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { Ui.pc("#FDE68A"), Ui.pc("#D4A017") });
        tabBg.setCornerRadius(Ui.dp(this, 4));
        tab.setBackground(tabBg);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 16), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tlp.bottomMargin = Ui.dp(this, 6);
        fig.addView(tab, tlp);
        body.addView(fig, Ui.lp(Ui.dp(this, 60), Ui.dp(this, 74)));

        // Detail rows
        LinearLayout col = Ui.col(this);

        TextView t = Ui.text(this, c.optString("title"), 16.5f, Ui.INK, Ui.BLACK);
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(t, Ui.match());
        if (!c.optString("sub").isEmpty()) {
            TextView s = Ui.text(this, c.optString("sub"), 11.5f, Ui.MUTED, Ui.MED);
            s.setMaxLines(2); s.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(s, Ui.match());
            Ui.margins(this, s, 0, 2, 0, 4);
        }

        // Labelled detail grid; the first row's value is muted and italic, the rest bold.
        JSONArray details = c.optJSONArray("details");
        // Each entry should be a [label, value] array. Entries that are not arrays are skipped,
        // and a missing label or value shows as empty text.
        if (details != null) for (int i = 0; i < details.length(); i++) {
            JSONArray d = details.optJSONArray(i);
            if (d == null) continue;
            LinearLayout r = Ui.row(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            // Locale.ROOT keeps the upper-casing independent of the device language.
            TextView lab = Ui.text(this, d.optString(0).toUpperCase(Locale.ROOT), 8.5f, Ui.MUTED, Ui.BOLD);
            lab.setLetterSpacing(0.08f);
            // The fixed 80dp label width lines the values up in one column. The -2 is
            // WRAP_CONTENT.
            r.addView(lab, Ui.lp(Ui.dp(this, 80), -2));
            // Only index 0 gets the muted italic style. If entry 0 is skipped as a non-array, no
            // row gets it.
            boolean firstRow = i == 0;
            TextView val = Ui.text(this, d.optString(1), 11f,
                firstRow ? Ui.MUTED : Ui.INK, firstRow ? Ui.MED : Ui.BOLD);
            // Passing the current typeface keeps the family Ui.text chose and only adds italic.
            if (firstRow) val.setTypeface(val.getTypeface(), Typeface.ITALIC);
            val.setSingleLine(true); val.setEllipsize(TextUtils.TruncateAt.END);
            r.addView(val, Ui.weight(1));
            col.addView(r, Ui.match());
            Ui.margins(this, r, 0, 2, 0, 0);
        }
        body.addView(col, Ui.weight(1));
        Ui.margins(this, col, 12, 0, 0, 0);
        card.addView(body, Ui.match());

        // ── Spec line: up to four entries joined by dots
        JSONArray lines = c.optJSONArray("lines");
        // An empty array is skipped here, so no empty tinted strip appears.
        if (lines != null && lines.length() > 0) {
            StringBuilder spec = new StringBuilder();
            // At most four entries are joined. For example, ["A","B","C","D","E"] gives "A  ·  B
            // ·  C  ·  D".
            for (int i = 0; i < lines.length() && i < 4; i++) {
                if (i > 0) spec.append("  ·  ");
                spec.append(lines.optString(i));
            }
            TextView l = Ui.text(this, spec.toString(), 11f,
                Ui.dark ? mix(c2, Color.WHITE, 0.4f) : mix(c1, Color.BLACK, 0.15f), Ui.BOLD);
            l.setMaxLines(2);
            l.setEllipsize(TextUtils.TruncateAt.END);
            l.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
            l.setBackground(Ui.round(this, mix(c1, Ui.CARD, Ui.dark ? 0.82f : 0.92f), 10, 0));
            card.addView(l, Ui.match());
            Ui.margins(this, l, 14, 6, 14, 0);
        }

        // ── Footer: price, barcode strip and call to action
        final String href = c.optString("href", "");
        LinearLayout pay = Ui.row(this);
        pay.setGravity(Gravity.CENTER_VERTICAL);
        pay.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 12));
        TextView price = Ui.text(this, c.optString("price"), 14f, Ui.INK, Ui.BLACK);
        price.setSingleLine(true);
        pay.addView(price);

        View barcode = new View(this);
        // This draws the barcode strip, repeating the barW pattern from the left edge on every
        // draw.
        barcode.setBackground(new Drawable() {
            final Paint pp = new Paint();
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // The colour is read at draw time, so the strip follows Ui.dark whenever it is
                // redrawn. It uses alpha 90, which is why getOpacity reports TRANSLUCENT.
                pp.setColor(Ui.dark ? Color.argb(90, 226, 232, 240) : Color.argb(90, 15, 23, 42));
                int x = b.left; int i = 0;
                int[] barW = {1, 2, 1, 3, 1, 1, 2};
                while (x < b.right) {
                    // Each bar is half the dp width plus 1 px, so it is never zero wide and x
                    // always advances. For example, if Ui.dp gives 2 px per dp, the widths 1 and 3
                    // become 2 px and 4 px bars with 4 px gaps.
                    int w = Ui.dp(ScreenActivity.this, barW[i % barW.length]) / 2 + 1;
                    canvas.drawRect(x, b.top, x + w, b.bottom, pp);
                    x += w + Ui.dp(ScreenActivity.this, 2); i++;
                }
            }
            // Alpha and colour filters are ignored; only the paint colour set in draw applies.
            public void setAlpha(int a) {}
            public void setColorFilter(ColorFilter cf) {}
            public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        });
        // Zero width with weight 1 lets the strip take all the space between the price and the
        // button.
        pay.addView(barcode, new LinearLayout.LayoutParams(0, Ui.dp(this, 16), 1));
        Ui.margins(this, barcode, 10, 0, 10, 0);

        TextView cta = Ui.text(this, "Get Started  ›", 12.5f, Color.WHITE, Ui.BLACK);
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(Ui.dp(this, 13), Ui.dp(this, 8), Ui.dp(this, 13), Ui.dp(this, 9));
        cta.setBackground(Ui.surface3d(this, 10, c2, c1, mix(c1, Color.BLACK, 0.35f), 0));
        pay.addView(cta);
        card.addView(pay, Ui.match());

        // The whole card and the button open the link.
        if (!href.isEmpty() && !"null".equals(href)) {
            // The same listener goes on the card and the button, so tapping either opens the same
            // href.
            View.OnClickListener open = new View.OnClickListener() { public void onClick(View v) { go(href); } };
            card.setOnClickListener(open);
            cta.setOnClickListener(open);
        }

        this.body.addView(card, Ui.match());
        Ui.margins(this, card, 0, 8, 0, 10);
    }

    // Doctor card: a vivid gradient hero with icon, title, tick lines and price,
    // then a footer with the package name and a call to action.
    private void drawDoctorCard(JSONObject c) {
        // ID cards have their own layout.
        if (c.optBoolean("idcard")) { drawIdCard(c); return; }

        String[] pal = DDC[ddcN++ % DDC.length];
        int c1 = parseColor(c.optString("color"), Ui.pc(pal[0]));
        int c2 = parseColor(c.optString("color2"), Ui.pc(pal[1]));

        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(this, Ui.dark ? Ui.CARD : Color.WHITE, 22, 0));
        card.setElevation(Ui.dp(this, 8));
        card.setClipToOutline(true);

        // ── Hero panel on a vivid two-colour face.
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(vividFace(c1, c2, radii(22, 22, 0, 0)));

        LinearLayout inner = Ui.row(this);
        LinearLayout left = Ui.col(this);
        left.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), 0, Ui.dp(this, 18));

        // The tile is drawn whenever the key exists, even if its value is empty.
        if (c.has("icon")) {
            // The icon sits inside its own gradient tile.
            FrameLayout ico = new FrameLayout(this);
            ico.setBackground(Ui.gradient(this, c2, c1, 16));
            ico.setElevation(Ui.dp(this, 6));
            ImageView img = new ImageView(this);
            Images.load(img, c.optString("icon"), Ui.dp(this, 34));
            // Draw the icon untinted.
            img.clearColorFilter();
            ico.addView(img, new FrameLayout.LayoutParams(Ui.ic(this, 32), Ui.ic(this, 32), Gravity.CENTER));
            left.addView(ico, Ui.lp(Ui.ic(this, 52), Ui.ic(this, 52)));
        }
        TextView t = Ui.text(this, c.optString("title"), 18f, Ui.INK, Ui.BLACK);
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setLetterSpacing(-0.01f);
        left.addView(t, Ui.match());
        Ui.margins(this, t, 0, 10, 0, 0);

        if (!c.optString("sub").isEmpty()) {
            TextView s = Ui.text(this, c.optString("sub"), 12.5f, Ui.MUTED, Ui.MED);
            left.addView(s, Ui.match());
            Ui.margins(this, s, 0, 2, 0, 4);
        }
        JSONArray lines = c.optJSONArray("lines");
        // At most four tick lines are shown; further entries are ignored.
        if (lines != null) for (int i = 0; i < lines.length() && i < 4; i++) {
            LinearLayout lr = tickLine(lines.optString(i), true, c1);
            left.addView(lr, Ui.match());
            Ui.margins(this, lr, 0, 7, 0, 0);
        }
        if (!c.optString("price").isEmpty()) {
            TextView pr = Ui.text(this, c.optString("price"), 14f, Ui.INK, Ui.BLACK);
            pr.setPadding(Ui.dp(this, 11), Ui.dp(this, 5), Ui.dp(this, 11), Ui.dp(this, 6));
            pr.setBackground(Ui.round(this, mix(c1, Ui.CARD, 0.88f), 12, mix(c1, Ui.CARD, 0.7f)));
            left.addView(pr, Ui.lp(-2, -2));
            Ui.margins(this, pr, 0, 12, 0, 0);
        }

        // Empty space on the right leaves the hero face visible.
        inner.addView(left, Ui.weight(0.68f));
        inner.addView(new View(this), Ui.weight(0.32f));
        // The -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        hero.addView(inner, new FrameLayout.LayoutParams(-1, -2));

        if (c.has("badge") && !c.optString("badge").isEmpty()) {
            TextView bd = Ui.text(this, c.optString("badge"), 11f, Ui.GOLD_INK, Ui.BLACK);
            bd.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 6));
            bd.setBackground(Ui.surface3d(this, 99, Ui.pc("#FFE27A"), Ui.GOLD, Ui.pc("#B98400"), 0));
            bd.setElevation(Ui.dp(this, 6));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            bp.topMargin = Ui.dp(this, 12); bp.rightMargin = Ui.dp(this, 12);
            hero.addView(bd, bp);
        }
        card.addView(hero, Ui.match());

        // ── Footer: package name on the left, call to action on the right
        final String href = c.optString("href", "");
        LinearLayout foot = Ui.row(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        LinearLayout pkgCol = Ui.col(this);
        pkgCol.addView(Ui.text(this, "Online Doctor Package", 11.5f, Ui.MUTED, Ui.MED), Ui.match());
        // The title is repeated in brackets, so an empty title shows as "()".
        TextView pkgTitle = Ui.text(this, "(" + c.optString("title") + ")", 13.5f,
            Ui.dark ? mix(c2, Color.WHITE, 0.45f) : c1, Ui.BLACK);
        pkgTitle.setSingleLine(true); pkgTitle.setEllipsize(TextUtils.TruncateAt.END);
        pkgCol.addView(pkgTitle, Ui.match());
        foot.addView(pkgCol, Ui.weight(1));

        TextView cta = Ui.text(this, "Get Started  ›", 13.5f, Color.WHITE, Ui.BLACK);
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 11));
        cta.setBackground(Ui.surface3d(this, 99, c2, c1, mix(c1, Color.BLACK, 0.35f), 0));
        cta.setElevation(Ui.dp(this, 4));
        foot.addView(cta);
        Ui.margins(this, cta, 10, 0, 0, 0);
        card.addView(foot, Ui.match());

        if (!href.isEmpty() && !"null".equals(href)) {
            View.OnClickListener open = new View.OnClickListener() { public void onClick(View v) { go(href); } };
            card.setOnClickListener(open);
            cta.setOnClickListener(open);
        }
        Ui.tilt3d(card, card, 6);
        // No local shadows the field here, so this is the activity's body.
        body.addView(card, Ui.match());
        Ui.margins(this, card, 0, 8, 0, 10);
    }

    private void drawPlanCard(JSONObject b) {
        int c  = parseColor(b.optString("color"), Ui.BRAND);
        int c2 = parseColor(b.optString("color2"), Ui.BRAND);

        // Card-shaped plan; content stacks vertically
        FrameLayout card = new FrameLayout(this);
        // Listing c twice holds the first colour over the first half of the diagonal, then blends
        // into c2 over the second half.
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{c, c, c2});
        grad.setCornerRadius(Ui.dp(this, 24.0F));
        GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(55, 255, 255, 255), Color.argb(0, 255, 255, 255)});
        gloss.setCornerRadius(Ui.dp(this, 24.0F));
        gloss.setStroke(Ui.dp(this, 1.0F), Color.argb(80, 255, 255, 255));
        // Layer order matters: the gloss and its thin white stroke draw over the gradient, not
        // under it.
        card.setBackground(new LayerDrawable(new Drawable[]{grad, gloss}));
        card.setElevation(Ui.dp(this, 8.0F));
        // Clipping to the rounded background outline keeps the overhanging orb and the content
        // inside the 24dp corners.
        card.setClipToOutline(true);

        // Soft glow orb top-right
        View orb = new View(this);
        GradientDrawable orbBg = new GradientDrawable();
        orbBg.setShape(GradientDrawable.OVAL);
        orbBg.setColor(Color.argb(28, 255, 255, 255));
        orb.setBackground(orbBg);
        FrameLayout.LayoutParams oLp = new FrameLayout.LayoutParams(
                Ui.dp(this, 220.0F), Ui.dp(this, 220.0F), Gravity.END | Gravity.TOP);
        // The 220dp orb is pulled 90dp up and 60dp past the end edge, so only its lower-left part
        // shows in the top-right corner. The card's outline clip trims the rest to the rounded
        // shape.
        oLp.setMargins(0, -Ui.dp(this, 90.0F), -Ui.dp(this, 60.0F), 0);
        card.addView(orb, oLp);

        // Content stack
        LinearLayout stack = Ui.col(this);
        stack.setPadding(Ui.dp(this, 20.0F), Ui.dp(this, 18.0F), Ui.dp(this, 20.0F), Ui.dp(this, 18.0F));

        // ── TOP BRAND BAR (logo + wordmark) ──
        LinearLayout brand = Ui.row(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_mark_blue);
        logo.setElevation(Ui.dp(this, 3.0F));
        brand.addView(logo, new LinearLayout.LayoutParams(Ui.logo(this, 34.0F), Ui.logo(this, 34.0F)));
        TextView bn = Ui.text(this, "", 14.0F, Ui.pc("#F4F6EA"), Ui.BLACK);
        android.text.SpannableString sp = new android.text.SpannableString("  My Digital Umbrella");
        int mGold = Ui.pc("#F8DC3C");
        // The span 13..21 covers exactly "Umbrella", counted after the two leading spaces (13 = 2
        // spaces + "My Digital "). Changing the text or the spacing shifts the gold onto the wrong
        // letters, and an end past 21 throws.
        sp.setSpan(new android.text.style.ForegroundColorSpan(mGold),     13, 21, 0); // "Umbrella" gold
        bn.setText(sp);
        bn.setShadowLayer(Ui.dp(this, 1.2f), 0, Ui.dp(this, 1.4f), Color.argb(140, 6, 16, 50));
        // Zero width with weight 1 lets the wordmark take whatever width is left beside the logo
        // and the optional plan icon.
        brand.addView(bn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!b.optString("icon").isEmpty()) {
            ImageView plogo = new ImageView(this);
            GradientDrawable lb = new GradientDrawable(); lb.setShape(GradientDrawable.OVAL);
            lb.setColor(Color.argb(45, 255, 255, 255));
            lb.setStroke(Ui.dp(this, 1.0F), Color.argb(80, 255, 255, 255));
            plogo.setBackground(lb);
            plogo.setPadding(Ui.dp(this, 10.0F), Ui.dp(this, 10.0F), Ui.dp(this, 10.0F), Ui.dp(this, 10.0F));
            Images.load(plogo, b.optString("icon"), Ui.dp(this, 24.0F));
            brand.addView(plogo, new LinearLayout.LayoutParams(Ui.ic(this, 42.0F), Ui.ic(this, 42.0F)));
        }
        stack.addView(brand, Ui.match());

        // gold accent under brand
        View div = new View(this);
        GradientDrawable dv = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(255, 210, 122), Color.rgb(242, 169, 59)});
        dv.setCornerRadius(Ui.dp(this, 6.0F));
        div.setBackground(dv);
        LinearLayout.LayoutParams dvLp = new LinearLayout.LayoutParams(
                Ui.dp(this, 38.0F), Ui.dp(this, 27.0F));
        dvLp.setMargins(0, Ui.dp(this, 12.0F), 0, Ui.dp(this, 10.0F));
        stack.addView(div, dvLp);

        // ── PLAN NAME (large bold) ──
        TextView tName = Ui.text(this, b.optString("name"), 22.0F, Color.WHITE, Ui.BLACK);
        tName.setMaxLines(2); stack.addView(tName, Ui.match());

        // ── COVERAGE / DESCRIPTION ──
        if (!b.optString("sub").isEmpty()) {
            TextView tSub = Ui.text(this, b.optString("sub"), 13.5f,
                    Color.argb(225, 255, 255, 255), Ui.BOLD);
            tSub.setMaxLines(2); stack.addView(tSub, Ui.match());
        }

        // ── PRICING (label ABOVE price, with gap) ──
        if (!b.optString("price").isEmpty()) {
            // The label appears only together with a price. An empty label still adds an empty
            // line with the 12dp gap.
            TextView tLbl = Ui.text(this, b.optString("label","").toUpperCase(), 10.0F,
                    Color.argb(200, 255, 255, 255), Ui.BLACK);
            tLbl.setLetterSpacing(0.12f);
            LinearLayout.LayoutParams lblLp = Ui.match();
            lblLp.setMargins(0, Ui.dp(this, 12.0F), 0, 0);
            stack.addView(tLbl, lblLp);
            TextView tPrice = Ui.text(this, b.optString("price"), 16.5f, Color.WHITE, Ui.BLACK);
            stack.addView(tPrice, Ui.match());
        }

        card.addView(stack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams cardLp = Ui.match();
        cardLp.setMargins(0, Ui.dp(this, 6.0F), 0, Ui.dp(this, 14.0F));
        card.setClickable(true);
        Ui.tilt3d(card, card, 7f);
        body.addView(card, cardLp);
    }

    /** Horizontal strip of quick tiles. */
    private void drawQuickTiles(JSONArray items) {
        // With no items, nothing is added, not even the empty scroll strip.
        if (items == null || items.length() == 0) return;
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 4.0F), Ui.dp(this, 16.0F), Ui.dp(this, 10.0F));
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            int c = parseColor(it.optString("color"), Ui.BRAND);
            int c2 = parseColor(it.optString("color2"), Ui.BRAND);
            FrameLayout tile = new FrameLayout(this);
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Ui.CARD, mix(c, Ui.CARD, Ui.dark ? 0.84f : 0.88f)});
            bg.setCornerRadius(Ui.dp(this, 22.0F));
            GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.argb(70, 255, 255, 255), Color.argb(0, 255, 255, 255)});
            gloss.setCornerRadius(Ui.dp(this, 22.0F));
            gloss.setStroke(Ui.dp(this, 1.0F), mix(c, Ui.CARD, 0.7f));
            String tileKind = it.optString("kind");
            boolean isLeader = "leader".equals(tileKind);
            // A tile counts as having no photo when "photo" is absent, JSON null or empty. isNull
            // is checked first because optString on a JSON null returns the text "null", not an
            // empty string.
            boolean isBeneficiary = (!isLeader && (it.isNull("photo") || it.optString("photo").isEmpty()));
            if (isLeader) {
                // Leader tile: bright gradient with a glossy sheen
                GradientDrawable hero = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{c2, c, mix(c, Ui.pc("#0B1B3F"), 0.35f)});
                hero.setCornerRadius(Ui.dp(this, 22.0F));
                GradientDrawable sheen = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Color.argb(90, 255, 255, 255), Color.argb(0, 255, 255, 255)});
                sheen.setCornerRadius(Ui.dp(this, 22.0F));
                sheen.setStroke(Ui.dp(this, 1.0F), Color.argb(110, 255, 255, 255));
                tile.setBackground(Ui.press(this, new LayerDrawable(new Drawable[]{hero, sheen}), 22.0F));
                tile.setElevation(Ui.dp(this, 9.0F));
            } else if (isBeneficiary) {
                // Tile without photo: transparent background
                tile.setBackground(Ui.press(this, new ColorDrawable(0x00000000), 22.0F));
                // The tile has no elevation because its background is transparent.
                tile.setElevation(0);
            } else {
                tile.setBackground(Ui.press(this, new LayerDrawable(new Drawable[]{bg, gloss}), 22.0F));
                tile.setElevation(Ui.dp(this, 7.0F));
            }
            // Clips the rotated icon, photo and badge to the tile's 22dp rounded outline.
            tile.setClipToOutline(true);

            if (!it.optString("icon").isEmpty()) {
                ImageView ai = new ImageView(this);
                Images.load(ai, it.optString("icon"), Ui.dp(this, 56.0F));
                ai.setRotation(-8f);
                FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(
                        Ui.ic(this, 52.0F), Ui.ic(this, 52.0F), Gravity.END | Gravity.TOP);
                il.setMargins(0, Ui.dp(this, 30.0F), Ui.dp(this, 8.0F), 0);
                tile.addView(ai, il);
            }
            // Leader tiles with a photo also get the photo ring. Only non-leader tiles without one
            // use the transparent style.
            if (!it.isNull("photo") && !it.optString("photo").isEmpty()) {
                // Circular photo with white ring
                ImageView orb = new ImageView(this);
                orb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                GradientDrawable ob = new GradientDrawable();
                ob.setShape(GradientDrawable.OVAL);
                ob.setColor(Ui.pc("#DDE8FA"));
                ob.setStroke(Ui.dp(this, 2.0F), Color.WHITE);
                orb.setBackground(ob); orb.setClipToOutline(true);
                int op = Ui.dp(this, 2.0F); orb.setPadding(op, op, op, op);
                orb.setElevation(Ui.dp(this, 3.0F));
                Images.load(orb, it.optString("photo"), Ui.dp(this, 96.0F));
                FrameLayout.LayoutParams ol = new FrameLayout.LayoutParams(Ui.dp(this, 46.0F), Ui.dp(this, 46.0F),
                        Gravity.START | Gravity.TOP);
                ol.setMargins(Ui.dp(this, 12.0F), Ui.dp(this, 40.0F), 0, 0);
                tile.addView(orb, ol);
            }
            if (!it.optString("badge").isEmpty()) {
                // Leaders show the badge as large plain text; other tiles show it as a chip with a
                // dot prefix.
                TextView bd = isLeader
                    ? Ui.text(this, it.optString("badge"), 22.0F, Color.WHITE, Ui.BLACK)
                    : Ui.chip(this, "● " + it.optString("badge"), Ui.dark ? mix(c2, Color.WHITE, 0.30f) : c,
                            mix(c, Ui.CARD, 0.86f));
                if (isLeader) bd.setShadowLayer(4f, 0, 2f, Color.argb(90,0,0,0));
                FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP);
                // The leader badge sits higher (8 vs 12) to make room for its larger 22sp text.
                bl.setMargins(Ui.dp(this, 12.0F), Ui.dp(this, isLeader ? 8.0F : 12.0F), 0, 0); tile.addView(bd, bl);
            }

            LinearLayout ts = Ui.col(this); ts.setPadding(Ui.dp(this, 12.0F), 0, Ui.dp(this, 12.0F), Ui.dp(this, 12.0F));
            TextView tt = Ui.text(this, it.optString("title"), 15.0F, isLeader ? Color.WHITE : Ui.INK, Ui.BLACK);
            tt.setMaxLines(2); if (isLeader) tt.setShadowLayer(3f, 0, 1f, Color.argb(80,0,0,0));
            ts.addView(tt, Ui.match());
            TextView ts2 = Ui.text(this, it.optString("sub"), 11.5f, isLeader ? Color.argb(225,255,255,255) : Ui.MUTED, Ui.MED);
            ts2.setMaxLines(2); ts.addView(ts2, Ui.match());
            // Title and subtitle are pinned to the bottom of the fixed 140dp tile, below the icon
            // (30 from the top) and the photo (40 from the top).
            tile.addView(ts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            final String href = it.optString("href","");
            tile.setOnClickListener(v -> go(href));
            row.addView(tile, Ui.lp(Ui.dp(this, 140.0F), Ui.dp(this, 140.0F)));
            Ui.margins(this, tile, 0, 0, 10, 0);
        }
        scroll.addView(row);
        // The -16 end margin lets the strip run past the right edge of the body. The row's 16dp
        // end padding keeps a gap after the last tile.
        body.addView(scroll, Ui.match()); Ui.margins(this, scroll, 0, 4, -16, 6);
    }

    /** Leaderboard: podium for the top three, rows for the rest. */
    private void drawLeaderboard(JSONArray items) {
        // With no items, no leaderboard card is added.
        if (items == null || items.length() == 0) return;
        LinearLayout card = Ui.col(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.pc("#0B1B3F"), Ui.pc("#122A5C"), Ui.pc("#1D5BD8")});
        bg.setCornerRadius(Ui.dp(this, 24.0F));
        card.setBackground(bg); card.setElevation(Ui.dp(this, 8.0F));
        card.setPadding(Ui.dp(this, 12.0F), Ui.dp(this, 16.0F), Ui.dp(this, 12.0F), Ui.dp(this, 14.0F));
        card.setClipChildren(false);

        // podium order: #2 left, #1 center, #3 right
        int[] podOrder = {1, 0, 2};
        int[] heights = {74, 54, 40};
        String[][] tiers = {{"#FFD45C", "#E6A100"}, {"#E2E8F0", "#94A3B8"}, {"#F2B27A", "#B4652B"}};

        LinearLayout podium = Ui.row(this);
        podium.setGravity(Gravity.BOTTOM);
        podium.setClipChildren(false);
        for (int p = 0; p < 3; p++) {
            int idx = podOrder[p];
            // A missing rank still takes a weighted empty column, so the rest keep their places.
            // With two items, #2 and #1 stay left and centre and the right column is blank.
            if (idx >= items.length()) { podium.addView(new View(this), Ui.weight(1.0F)); continue; }
            // A non-object entry is skipped without a spacer, so its column vanishes and the
            // others widen to fill it.
            JSONObject it = items.optJSONObject(idx); if (it == null) continue;
            int c1 = Ui.pc(tiers[idx][0]), c2 = Ui.pc(tiers[idx][1]);

            LinearLayout slot = Ui.col(this);
            slot.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            slot.setClipChildren(false);

            // circular rank medal with photo (or initial)
            FrameLayout medal = new FrameLayout(this); medal.setClipChildren(false);
            // The #1 medal is larger (66 vs 54) and, below, gets larger text and a larger icon.
            int msz = Ui.dp(this, idx == 0 ? 66.0F : 54.0F);
            GradientDrawable mb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{c1, c2}); mb.setShape(GradientDrawable.OVAL);
            medal.setBackground(mb); medal.setElevation(Ui.dp(this, 6.0F));
            String photo = it.isNull("photo") ? "" : it.optString("photo");
            int ring = Ui.dp(this, 3.0F);
            // The photo or initial disc is inset by the ring on both sides, so the gradient shows
            // as a 3dp ring. Example: a 66dp medal leaves a 60dp inner disc.
            int inner = msz - ring * 2;
            if (!photo.isEmpty()) {
                ImageView im = new ImageView(this);
                im.setScaleType(ImageView.ScaleType.CENTER_CROP);
                GradientDrawable imb = new GradientDrawable(); imb.setShape(GradientDrawable.OVAL);
                imb.setColor(Ui.pc("#DDE8FA"));
                im.setBackground(imb); im.setClipToOutline(true);
                Images.load(im, photo, Ui.dp(this, 120.0F));
                medal.addView(im, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
            } else {
                // initial of the title on a white disc
                TextView avatar = Ui.text(this, initial(it.optString("title")), idx == 0 ? 26.0F : 21.0F,
                        Ui.pc("#0B1B3F"), Ui.BLACK);
                avatar.setGravity(Gravity.CENTER);
                GradientDrawable ab = new GradientDrawable(); ab.setShape(GradientDrawable.OVAL);
                ab.setColor(Color.WHITE); avatar.setBackground(ab);
                medal.addView(avatar, new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER));
            }
            if (!it.optString("icon").isEmpty()) {
                ImageView ic = new ImageView(this);
                Images.load(ic, it.optString("icon"), Ui.dp(this, 40.0F)); ic.setElevation(Ui.dp(this, 8.0F));
                FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(
                        Ui.dp(this, idx == 0 ? 30.0F : 24.0F), Ui.dp(this, idx == 0 ? 30.0F : 24.0F),
                        Gravity.END | Gravity.TOP);
                // Negative top and end margins push the icon past the medal's corner. It stays
                // visible only because medal, slot, podium and card all set clipChildren(false),
                // so that must hold on every ancestor.
                il.setMargins(0, -Ui.dp(this, 8.0F), -Ui.dp(this, 6.0F), 0); medal.addView(ic, il);
            }
            slot.addView(medal, Ui.lp(msz, msz));

            TextView nm = Ui.text(this, it.optString("title"), idx == 0 ? 13.5f : 12.5f, Color.WHITE, Ui.BLACK);
            nm.setSingleLine(true); nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
            nm.setGravity(Gravity.CENTER); slot.addView(nm, Ui.match());
            Ui.margins(this, nm, 2, 6, 2, 0);
            TextView sb = Ui.text(this, it.optString("sub"), 10.5f, Color.argb(200, 255, 255, 255), Ui.MED);
            sb.setSingleLine(true); sb.setEllipsize(android.text.TextUtils.TruncateAt.END);
            sb.setGravity(Gravity.CENTER); slot.addView(sb, Ui.match());

            // podium step with the rank number
            TextView step = Ui.text(this, String.valueOf(idx + 1), idx == 0 ? 28.0F : 22.0F, idx == 1 ? Ui.pc("#334155") : Color.WHITE, Ui.BLACK);
            step.setGravity(Gravity.CENTER);
            GradientDrawable sb2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c1, c2});
            sb2.setCornerRadii(radii(14.0F, 14.0F, 0.0F, 0.0F));
            step.setBackground(sb2); step.setElevation(Ui.dp(this, 3.0F));
            // The step height comes from heights by rank, so the steps form the podium silhouette,
            // aligned by the bottom gravity on podium and slot.
            slot.addView(step, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, heights[idx])));
            Ui.margins(this, step, 4, 8, 4, 0);

            final String href = it.optString("href","");
            // An href that is empty or the literal "null" (what optString yields for a JSON null)
            // gets no click listener, so that slot stays inert.
            if (!href.isEmpty() && !"null".equals(href)) slot.setOnClickListener(v -> go(href));
            podium.addView(slot, Ui.weight(1.0F));
        }
        card.addView(podium, Ui.match());

        // ranks 4+ → dark rows
        for (int i = 3; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            LinearLayout r = Ui.row(this); r.setPadding(Ui.dp(this, 12.0F), Ui.dp(this, 10.0F), Ui.dp(this, 12.0F), Ui.dp(this, 10.0F));
            r.setBackground(Ui.press(this, Ui.round(this, Color.argb(30, 255, 255, 255), 14.0F, Color.argb(40, 255, 255, 255)), 14.0F));
            TextView nn = Ui.text(this, String.valueOf(i + 1), 15.0F, Ui.pc("#FFD45C"), Ui.BLACK);
            r.addView(nn, Ui.lp(Ui.dp(this, 26.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout ts = Ui.col(this);
            TextView t = Ui.text(this, it.optString("title"), 13.5f, Color.WHITE, Ui.BOLD);
            t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END); ts.addView(t, Ui.match());
            if (!it.optString("sub").isEmpty())
                ts.addView(Ui.text(this, it.optString("sub"), 11.0F, Color.argb(190, 255, 255, 255), Ui.MED), Ui.match());
            r.addView(ts, Ui.weight(1.0F));
            final String href = it.optString("href","");
            // Same empty / "null" href rule as the podium slots.
            if (!href.isEmpty() && !"null".equals(href)) r.setOnClickListener(v -> go(href));
            // The first row sits 14 below the podium; later rows are spaced 6 apart.
            card.addView(r, Ui.match()); Ui.margins(this, r, 0, i == 3 ? 14 : 6, 0, 0);
        }
        body.addView(card, Ui.match()); Ui.margins(this, card, 0, 6, 0, 10);
    }

    private void drawIconGrid(JSONArray items) { drawIconGrid(items, false); }

    /**
     * Lays JSON items out as rows of equal-width tiles; a null or empty array adds nothing to
     * body, and entries that are not objects are skipped.
     */
    private void drawIconGrid(JSONArray a, boolean hero) {
        if (a == null || a.length() == 0) return;
        int sw = getResources().getDisplayMetrics().widthPixels;
        // Five columns when the screen is wider than 560dp, otherwise four.
        int per = sw > Ui.dp(this, 560f) ? 5 : 4;
        LinearLayout grid = Ui.col(this);
        if (hero) {
            GradientDrawable gb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, heroColors());
            gb.setCornerRadius(Ui.dp(this, 22f));
            gb.setStroke(Ui.dp(this, 1f), Ui.pc(Ui.dark ? "#0B1B3F" : "#1B3E94"));
            grid.setBackground(gb);
            grid.setPadding(Ui.dp(this, 8f), Ui.dp(this, 10f), Ui.dp(this, 8f), Ui.dp(this, 10f));
            grid.setElevation(Ui.dp(this, 6f));
        }
        LinearLayout cur = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            // Rows break on the array index, not on the count of drawn tiles, so a skipped entry
            // still uses up a column slot.
            if (i % per == 0) {
                cur = Ui.row(this); cur.setGravity(Gravity.TOP);
                grid.addView(cur, Ui.match());
                Ui.margins(this, cur, 0, i == 0 ? 0 : (hero ? 6 : 8), 0, 0);
            }
            if (it == null) continue;
            int c = parseColor(it.optString("color"), Ui.BRAND);
            LinearLayout tile = Ui.col(this);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(Ui.dp(this, 2f), Ui.dp(this, 8f), Ui.dp(this, 2f), Ui.dp(this, 8f));
            GradientDrawable tg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    hero ? new int[]{Color.argb(46, 255, 255, 255), Color.argb(12, 255, 255, 255)}
                         : new int[]{mix(c, Ui.CARD, Ui.dark ? .8f : .9f), Ui.CARD});
            tg.setCornerRadius(Ui.dp(this, hero ? 16f : 18f));
            tg.setStroke(Ui.dp(this, 1f), hero ? Color.argb(58, 255, 255, 255) : mix(c, Ui.CARD, .78f));
            if (hero) tile.setMinimumHeight(Ui.dp(this, 100f));
            GradientDrawable base = new GradientDrawable(); base.setColor(Color.TRANSPARENT);
            base.setCornerRadius(Ui.dp(this, 16f));
            tile.setBackground(Ui.press(this, base, 16f));
            FrameLayout coin = new FrameLayout(this);
            GradientDrawable coinFace = new GradientDrawable();
            coinFace.setShape(GradientDrawable.RECTANGLE);
            coinFace.setCornerRadius(Ui.dp(this, 15f));
            coinFace.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            coinFace.setGradientCenter(.3f, .25f);
            coinFace.setGradientRadius(Ui.dp(this, 46f));
            coinFace.setColors(new int[]{Color.WHITE, hero ? Ui.pc("#BFD3F5") : mix(c, Color.WHITE, .8f)});
            // radial glow behind the icon
            GradientDrawable hl = new GradientDrawable();
            hl.setShape(GradientDrawable.OVAL); hl.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            hl.setGradientRadius(Ui.dp(this, 26f));
            hl.setGradientCenter(.5f, .85f);
            hl.setColors(new int[]{Color.argb(hero ? 70 : 60,
                    Color.red(hero ? Color.WHITE : c), Color.green(hero ? Color.WHITE : c), Color.blue(hero ? Color.WHITE : c)), Color.TRANSPARENT});
            coin.setBackground(hl);
            if (!it.optString("icon").isEmpty()) {
                ImageView ico = new ImageView(this);
                Images.load(ico, it.optString("icon"), Ui.dp(this, hero ? 48f : 40f));
                int is = Ui.ic(this, hero ? 46f : 44f);
                coin.addView(ico, new FrameLayout.LayoutParams(is, is, Gravity.CENTER));
            }
            tile.addView(coin, Ui.lp(Ui.ic(this, 50f), Ui.ic(this, 50f)));
            TextView tl = Ui.text(this, it.optString("title"), 11.5f, hero ? Color.WHITE : Ui.INK, Ui.BOLD);
            tl.setGravity(Gravity.CENTER); tl.setMaxLines(2);
            // Two minimum lines keep one-line and two-line hero titles the same height, so the
            // tiles in a row stay aligned.
            if (hero) { tl.setMinLines(2); tl.setShadowLayer(Ui.dp(this, 2f), 0, Ui.dp(this, 1f), Color.argb(90,0,0,0)); }
            tile.addView(tl, Ui.match());
            Ui.margins(this, tl, 0, 6, 0, 0);
            final String href = it.optString("href", "");
            tile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go(href); } });
            Ui.tilt3d(tile, tile, 8f);
            // Zero width with weight 1 gives each tile an equal share of the row.
            cur.addView(tile, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            Ui.margins(this, tile, 3, 0, 3, 0);
            tile.setAlpha(0f); tile.setTranslationY(Ui.dp(this, 10f));
            // Staggers the fade-in by index, so the tenth item starts 270ms after the first.
            tile.animate().alpha(1f).translationY(0).setStartDelay(i * 30L).setDuration(320).start();
        }
        // Centres a short last row with two spacers, each weighted half of the empty slots. For
        // example, with 4 columns and 1 tile, each spacer gets weight 1.5, and the tile keeps a
        // quarter of the width.
        if (cur != null && cur.getChildCount() < per) {
            float w = (per - cur.getChildCount()) / 2f;
            cur.addView(new View(this), 0, new LinearLayout.LayoutParams(0, 1, w));
            cur.addView(new View(this), new LinearLayout.LayoutParams(0, 1, w));
        }
        body.addView(grid, Ui.match());
        Ui.margins(this, grid, 0, 4, 0, 10);
    }

    /**
     * Builds a horizontally scrolling strip of full-width posters with page snapping and a
     * five-second auto-advance.
     */
    private void drawPosters(JSONArray arr) {
        if (arr == null || arr.length() == 0) return;
        int pad = Ui.dp(this, 32f);
        int tileW = getResources().getDisplayMetrics().widthPixels - pad; // one item per screen
        // For example, a 984px-wide tile gives a height of 656px.
        int tileH = Math.round(tileW / 1.5f);                              // 3:2 aspect
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = Ui.row(this);
        final int count = arr.length();
        final LinearLayout dotsRow = Ui.row(this);
        dotsRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < count; i++) {
            JSONObject it = arr.optJSONObject(i);
            FrameLayout card = new FrameLayout(this);
            card.setBackground(Ui.round(this, Color.WHITE, 18f, 0));
            card.setClipToOutline(true); // image keeps the card's rounded corners
            card.setElevation(Ui.dp(this, 6f));
            ImageView iv = new ImageView(this);
            boolean hasCaption = it.optBoolean("caption");
            // banners FIT inside the poster card (full banner visible);
            // 'caption' items may crop (full-bleed poster + overlaid title/button)
            iv.setScaleType(hasCaption ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            if (!hasCaption) iv.setAdjustViewBounds(true);   // slider: full image, no crop, fit width
            Images.load(iv, it.optString("img"), tileW);
            iv.clearColorFilter();
            card.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            if (hasCaption) {
                LinearLayout cap = Ui.col(this);
                cap.setPadding(Ui.dp(this, 14f), Ui.dp(this, 10f), Ui.dp(this, 14f), Ui.dp(this, 12f));
                // liquid-glass overlay: top lighter, bottom frosted dark
                android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Color.argb(60, 255, 255, 255), Color.argb(150, 6, 18, 46)});
                g.setCornerRadius(Ui.dp(this, 14f));
                g.setStroke(Ui.dp(this, 1f), Color.argb(110, 255, 255, 255));
                cap.setBackground(g);
                cap.addView(Ui.text(this, it.optString("title"), 18f, Color.WHITE, Ui.BOLD), Ui.match());
                if (!it.optString("sub").isEmpty()) {
                    TextView st = Ui.text(this, it.optString("sub"), 12.5f, Color.argb(235,255,255,255), Ui.REG);
                    st.setMaxLines(2); cap.addView(st, Ui.match());
                }
                FrameLayout.LayoutParams capLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
                capLp.setMargins(Ui.dp(this, 10f), 0, Ui.dp(this, 10f), Ui.dp(this, 10f));
                card.addView(cap, capLp);
            }
            final String href = it.optString("href", "");
            // Both an empty href and the literal string "null" leave the card with no click
            // listener.
            if (!href.isEmpty() && !"null".equals(href)) card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { go(href); } });
            strip.addView(card, Ui.lp(tileW, tileH));
            // The 12dp gap after every card but the last must match the gap added in step.
            Ui.margins(this, card, 0, 4, i < count-1 ? 12 : 0, 8);
            View d = new View(this);
            d.setBackground(Ui.round(this, i == 0 ? Ui.BRAND : Ui.pc("#BFD3FA"), 99f, 0));
            dotsRow.addView(d, Ui.lp(Ui.dp(this, i == 0 ? 22f : 8f), Ui.dp(this, 8f)));
            Ui.margins(this, d, 4, 0, 4, 0);
        }
        hs.addView(strip); body.addView(hs, Ui.match()); body.addView(dotsRow, Ui.match());
        Ui.margins(this, dotsRow, 0, 2, 0, 10);
        if (count > 1) {
            // with several posters the dots are hidden and a scroll bar is shown instead
            dotsRow.setVisibility(View.GONE);
            addScrollBar(hs);
        }
        // The distance between the left edges of two adjacent cards. The snap and auto-slide
        // scroll by whole multiples of it.
        final int step = tileW + Ui.dp(this, 12f);
        // A one-element array, so the anonymous runnables can update the current page.
        final int[] cur = {0};
        // Widens the dot for the current page to 22dp and shrinks the rest to 8dp.
        final Runnable mark = new Runnable() { public void run() {
            for (int i = 0; i < dotsRow.getChildCount(); i++) {
                View d = dotsRow.getChildAt(i);
                d.setBackground(Ui.round(ScreenActivity.this, i == cur[0] ? Ui.BRAND : Ui.pc("#BFD3FA"), 99f, 0));
                ViewGroup.LayoutParams lp = d.getLayoutParams();
                lp.width = Ui.dp(ScreenActivity.this, i == cur[0] ? 22f : 8f); d.setLayoutParams(lp);
            }
        }};
        // snap to nearest page when user finishes a swipe
        hs.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, android.view.MotionEvent e) {
                // Snapping runs on both lift and cancel, so an interrupted swipe also lands on a
                // page.
                if (e.getAction() == android.view.MotionEvent.ACTION_UP || e.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    hs.postDelayed(new Runnable() { public void run() {
                        // Rounds the scroll position to the nearest page and clamps it to
                        // 0..count-1, because the position can fall past the last step.
                        int p = Math.max(0, Math.min(count - 1, Math.round((float) hs.getScrollX() / step)));
                        cur[0] = p; hs.smoothScrollTo(p * step, 0); mark.run();
                    }}, 60);
                }
                // Returning false lets the scroll view still handle the touch and scroll normally.
                return false;
            }
        });
        // auto-slide every 5s, loops back to first
        hs.postDelayed(new Runnable() { public void run() {
            // Ends the repeating chain once the strip leaves the window, so the task does not
            // reschedule itself.
            if (!hs.isAttachedToWindow()) return;
            // count is at least 1 here because of the early return, so the modulo never divides by
            // zero. It wraps from the last page back to 0.
            cur[0] = (cur[0] + 1) % count;
            hs.smoothScrollTo(cur[0] * step, 0); mark.run();
            hs.postDelayed(this, 5000);
        }}, 5000);
    }

    /**
     * Reads the month from characters 5–6 and the year's last two digits from characters 2–3.
     */
    private static String mmyy(String p) { // yyyy-mm-dd -> mm/yy
        // A null input or one shorter than 7 characters gives "". This guard keeps substring(5,7)
        // in bounds.
        if (p == null || p.length() < 7) return "";
        return p.substring(5,7) + "/" + p.substring(2,4);
    }

  private void drawMemberCard(JSONObject m) {
    // An unknown or absent tier falls back to "standard", so MC_LOOK must hold that key. Each
    // entry needs at least five colours: indexes 0–2 are the gradient, 3 is the ink and 4 is the
    // accent.
    String[] look = MC_LOOK.get(MC_LOOK.containsKey(m.optString("tier")) ? m.optString("tier") : "standard");
    int ink = Ui.pc(look[3]), accent = Ui.pc(look[4]);
    // Card spans the screen minus 16 dp of margin on each side.
    int w = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 16 * 2);
    // Card keeps the ID-1 bank-card ratio (85.6 × 53.98 mm ≈ 1.586). For example, w = 1000 px
    // gives h = 631 px.
    int h = Math.round(w / 1.586f);

    FrameLayout flip = new FrameLayout(this);
    // Lets the children's elevation shadows and the flip rotation draw past the frame's bounds.
    flip.setClipChildren(false);

    // ===== FRONT =====
    GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{ Ui.pc(look[0]), Ui.pc(look[1]), Ui.pc(look[2]) });
    base.setCornerRadius(Ui.dp(this, 20));
    GradientDrawable sheen = new GradientDrawable(); // radial reflection glow
    sheen.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    sheen.setColors(new int[]{ Color.argb(80, 255,255,255), Color.TRANSPARENT });
    sheen.setGradientRadius(w * 0.80f);
    sheen.setGradientCenter(0.10f, 0f);
    sheen.setCornerRadius(Ui.dp(this, 20));

    LinearLayout front = Ui.col(this);
    front.setBackground(new LayerDrawable(new Drawable[]{ base, sheen }));
    front.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 14));
    front.setElevation(Ui.dp(this, 10));

    LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
    ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.logo_mark_blue);
    mark.setElevation(Ui.dp(this, 2));
    top.addView(mark, Ui.lp(Ui.logo(this, 36), Ui.logo(this, 36)));
    String mt = m.optString("tier");
    // Two-tone wordmark, colored per tier:
    //  • platinum -> blue left + dark gold right
    //  • gold     -> ivory left + navy right
    //  • standard -> ivory left + yellow right
    int tmyWord = Ui.pc("platinum".equals(mt) ? "#2B4FB8" : "gold".equals(mt) ? "#FFFDF2" : "#F4F6EA");
    int umbWord = Ui.pc("platinum".equals(mt) ? "#9A7400" : "gold".equals(mt) ? "#1E3A94" : "#F8DC3C");
    TextView my = Ui.text(this, "Example ", 13.5f, tmyWord, Ui.BLACK);
    top.addView(my); Ui.margins(this, my, 6, 0, 0, 0);
    TextView um = Ui.text(this, "Cover", 13.5f, umbWord, Ui.BLACK);
    top.addView(um);
    // Dark drop shadow under the wordmark, except on platinum.
    if (!"platinum".equals(mt)) {
      float sR = Ui.dp(this, 1.2f), sDx = 0f, sDy = Ui.dp(this, 1.4f);
      int sColor = Color.argb(130, 6, 16, 50);
      my.setShadowLayer(sR, sDx, sDy, sColor);
      um.setShadowLayer(sR, sDx, sDy, sColor);
    }
    // Weighted spacer pushes the tier label to the right edge.
    top.addView(new View(this), Ui.weight(1));
    TextView lbl = Ui.text(this, m.optString("label").toUpperCase(Locale.ROOT), 10f, accent, Ui.BLACK); // tier-themed accent
    lbl.setLetterSpacing(0.16f); lbl.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
    // Outline only: the pill border uses the accent at alpha 160 over a transparent fill.
    lbl.setBackground(Ui.round(this, Color.TRANSPARENT, 99, Color.argb(160, Color.red(accent), Color.green(accent), Color.blue(accent))));
    top.addView(lbl);
    front.addView(top, Ui.match());

    LinearLayout tags = Ui.row(this); tags.setGravity(Gravity.CENTER_VERTICAL); // chip + status tag
    // Gold chip
    View chip = new View(this);
    GradientDrawable chipG = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{ Ui.pc("#F7E7A6"), Ui.pc("#D4AF37"), Ui.pc("#A67C1B") });
    chipG.setCornerRadius(Ui.dp(this, 7));
    chip.setBackground(chipG);
    chip.setElevation(Ui.dp(this, 2));
    tags.addView(chip, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 33)));
    tags.addView(new View(this), Ui.weight(1));
    String st = m.optString("status");
    TextView sm = Ui.text(this, "●  " + st.toUpperCase(Locale.ROOT), 10.5f,
      Ui.pc("active".equals(st) ? "#86EFAC" : "pending".equals(st) ? "#FDE68A" : "#FCA5A5"), Ui.BLACK);
    sm.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
    sm.setBackground(Ui.round(this, Color.argb(70, 0, 0, 0), 99, Color.TRANSPARENT));
    tags.addView(sm);
    front.addView(tags, Ui.match()); Ui.margins(this, tags, 0, 14, 0, 0);

    // Weighted spacer pushes the number, holder and product block to the bottom of the card.
    front.addView(new View(this), Ui.weight(1));
    TextView no = Ui.text(this, m.optString("no"), 21f, ink, Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    no.setLetterSpacing(0.08f); no.setShadowLayer(Ui.dp(this, 2), 0, Ui.dp(this, 1), Color.argb(90, 0, 0, 0)); // embossed look
    no.setSingleLine(true);
    front.addView(no, Ui.match());

    LinearLayout nr = Ui.row(this);
    LinearLayout memCol = Ui.col(this), valCol = Ui.col(this); valCol.setGravity(Gravity.END);
    TextView mb = Ui.text(this, "MEMBER", 8.5f, ink, Ui.BOLD); mb.setAlpha(0.8f); mb.setLetterSpacing(0.14f);
    memCol.addView(mb);
    TextView held = Ui.text(this, m.optString("holder").toUpperCase(Locale.ROOT), 13.5f, ink, Ui.BLACK);
    held.setSingleLine(true); held.setEllipsize(TextUtils.TruncateAt.END);
    memCol.addView(held);
    TextView vb = Ui.text(this, "VALID", 8.5f, ink, Ui.BOLD); vb.setAlpha(0.8f); vb.setLetterSpacing(0.14f);
    valCol.addView(vb);
    valCol.addView(Ui.text(this, mmyy(m.optString("from")) + " – " + mmyy(m.optString("to")), 13.5f, ink, Ui.BLACK));
    nr.addView(memCol, Ui.weight(1)); nr.addView(valCol);
    front.addView(nr, Ui.match()); Ui.margins(this, nr, 0, 10, 0, 0);

    TextView prod = Ui.text(this, m.optString("product"), 12f, ink, Ui.MED);
    prod.setAlpha(0.92f); prod.setSingleLine(true); prod.setEllipsize(TextUtils.TruncateAt.END);
    front.addView(prod, Ui.match()); Ui.margins(this, prod, 0, 6, 0, 0);

    // ===== BACK (details + QR) =====
    GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{ Ui.pc(look[0]), Ui.pc(look[1]), Ui.pc(look[2]) });
    back.setCornerRadius(Ui.dp(this, 20));
    LinearLayout bk = Ui.col(this);
    // Clipping to the outline keeps the full-width stripe inside the rounded corners.
    bk.setBackground(back); bk.setElevation(Ui.dp(this, 10)); bk.setClipToOutline(true);
    View mag = new View(this); mag.setBackgroundColor(Color.argb(220, 11, 18, 32));
    bk.addView(mag, Ui.lp(-1, Math.round(h * 0.16f)));
    // h is in pixels, so the stripe's top offset is divided by density to turn it back into dp.
    // The stripe height on the line above stays in pixels. With h = 631 px, the stripe is 101 px
    // tall and sits 44 px down.
    Ui.margins(this, mag, 0, Math.round(h * 0.07f / getResources().getDisplayMetrics().density), 0, 0);
    // QR white panel + details
    LinearLayout bb = Ui.row(this); bb.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18), 0);
    final String qr = m.optString("qr"); final int qn = m.optInt("qn");
    View qrv = new View(this) {
      final Paint p = new Paint();
      @Override protected void onDraw(Canvas c) {
        c.drawColor(0xFFFFFFFF);
        // The pattern is a row-major string of qn × qn '0'/'1' characters. If qn is not positive
        // or the string is too short, only the white panel is drawn.
        if (qn <= 0 || qr.length() < qn * qn) return;
        // Two blank cells are left on every side as a quiet zone. For example, qn = 21 on a 250 px
        // view gives 25 cells of 10 px, and the modules span from 20 px to 230 px.
        float cell = (float) getWidth() / (qn + 4);
        p.setColor(Ui.pc("#0F172A"));
        for (int y = 0; y < qn; y++) for (int x = 0; x < qn; x++)
          if (qr.charAt(y * qn + x) == '1')
            c.drawRect((x + 2) * cell, (y + 2) * cell, (x + 3) * cell + 0.5f, (y + 3) * cell + 0.5f, p);
      }
    };
    // QR panel is a square 42% of the card height, 265 px when h = 631.
    int qs = Math.round(h * 0.42f);
    bb.addView(qrv, Ui.lp(qs, qs));
    LinearLayout det = Ui.col(this);
    // Entries whose product starts with "Online Doctor" are labelled as packages even without kind
    // "policy".
    boolean isPolicy = "policy".equals(m.optString("kind")) || m.optString("product").startsWith("Online Doctor");
    String[][] df = { { isPolicy ? "PACKAGE / POLICY NO." : "POLICY / COVER NOTE", m.optString("ref") },
      { m.optString("product").startsWith("Online Doctor") ? "PROVIDER" : "INSURER", m.optString("insurer") } };
    for (String[] f : df) {
      TextView d = Ui.text(this, f[0], 8.5f, ink, Ui.BOLD); d.setAlpha(0.8f); d.setLetterSpacing(0.12f);
      det.addView(d);
      TextView dv = Ui.text(this, f[1], 12.5f, ink, Ui.BLACK); dv.setSingleLine(true); dv.setEllipsize(TextUtils.TruncateAt.END);
      det.addView(dv); Ui.margins(this, dv, 0, 1, 0, 6);
    }
    bb.addView(det, Ui.weight(1)); Ui.margins(this, det, 14, 0, 0, 0);
    bk.addView(bb, Ui.match());
    TextView note = Ui.text(this, "Membership card — not an insurance policy. Your cover is set out in your policy / package document. Scan to check.", 9f, ink, Ui.MED);
    note.setAlpha(0.88f); note.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), 0);
    bk.addView(note, Ui.match());

    // The back is added first and hidden; the front is added last, so it sits on top in the
    // FrameLayout.
    bk.setVisibility(View.GONE);
    flip.addView(bk, new FrameLayout.LayoutParams(w, h));
    flip.addView(front, new FrameLayout.LayoutParams(w, h));

    // Tap toggles front/back with a Y-rotation flip.
    front.setClipToOutline(true);
    // Camera distance scales with density so the perspective stays mild during the rotation.
    float camDist = getResources().getDisplayMetrics().density * 8000f;
    front.setCameraDistance(camDist); bk.setCameraDistance(camDist);
    // One-element array so the anonymous listener can change the flag.
    final boolean[] showingBack = {false};
    View.OnClickListener flipTap = new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The face turning out rotates to 90°, where it is edge-on and not seen. Only then is it
        // hidden and the other face brought in from -90° to 0°. Its rotation is reset to 0 so it
        // is upright when it is shown again.
        View out = showingBack[0] ? bk : front, in = showingBack[0] ? front : bk;
        // The flag flips when the tap starts, not when the animation ends.
        showingBack[0] = !showingBack[0];
        out.animate().rotationY(90f).setDuration(220).withEndAction(new Runnable() { @Override public void run() {
          out.setVisibility(View.GONE); out.setRotationY(0f);
          in.setRotationY(-90f); in.setVisibility(View.VISIBLE); in.animate().rotationY(0f).setDuration(220).start();
        }}).start();
      } };
    front.setOnClickListener(flipTap); bk.setOnClickListener(flipTap);

    body.addView(flip, Ui.lp(w, h));
    Ui.margins(this, flip, 0, 10, 0, 6);
    TextView hint = Ui.text(this, "Tap the card to turn it over", 11.5f, Ui.MUTED, Ui.MED); hint.setGravity(Gravity.CENTER);
    body.addView(hint, Ui.match());
    // Link to the full card, when an href is given.
    String href = m.optString("href", "");
    // org.json's optString returns the text "null" for a JSON null, so that value is treated as no
    // link.
    if (!href.isEmpty() && !"null".equals(href)) {
      TextView open = Ui.text(this, "Open card  ›", 13.5f, Ui.BRAND_D, Ui.BOLD); open.setGravity(Gravity.CENTER);
      open.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
      open.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(href); } });
      body.addView(open, Ui.match());
    }
  }

  private void drawTrust(JSONArray items) {
    if (items == null) return;
    LinearLayout wrap = Ui.row(this); wrap.setGravity(Gravity.TOP);
    wrap.setPadding(Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 12));
    for (int i = 0; i < items.length(); i++) {
      // Entries that are not objects are skipped; a null array draws nothing.
      JSONObject o = items.optJSONObject(i); if (o == null) continue;
      LinearLayout cell = Ui.col(this); cell.setGravity(Gravity.CENTER_HORIZONTAL);

      // clearColorFilter drops any tint left on the image view before colorGlyph applies its own.
      ImageView vec = new ImageView(this);
      Images.load(vec, o.optString("icon"), Ui.dp(this, 30));
      vec.clearColorFilter();
      colorGlyph(null, vec, o.optString("icon"), i);
      cell.addView(vec, Ui.lp(Ui.ic(this, 34), Ui.ic(this, 34)));

      TextView lbl = Ui.text(this, o.optString("text"), 10.5f, Ui.INK, Ui.BOLD);
      lbl.setGravity(Gravity.CENTER); lbl.setMaxLines(2);
      cell.addView(lbl, Ui.match()); Ui.margins(this, lbl, 0, 5, 0, 0);
      wrap.addView(cell, Ui.weight(1));
    }
    Ui.card(this, wrap);
    body.addView(wrap, Ui.match()); Ui.margins(this, wrap, 0, 10, 0, 8);
  }

  private static String initial(String n) {
    // replace removes every occurrence, not only a leading title. An empty or title-only name
    // yields "?".
    String s = n.replace("Dr. ", "").replace("Dr ", "").trim();
    return s.isEmpty() ? "?" : s.substring(0,1).toUpperCase(Locale.ROOT);
  }

  private void drawChips(JSONArray items) {
    if (items == null) return;
    HorizontalScrollView sc = new HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
    LinearLayout row = Ui.row(this);
    for (int i = 0; i < items.length(); i++) {
      JSONObject o = items.optJSONObject(i); if (o == null) continue;
      boolean on = o.optBoolean("on");
      TextView c = Ui.text(this, o.optString("text"), 13.5f, on ? Ui.ON_INK : Ui.INK, Ui.BOLD);
      c.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
      c.setBackground(Ui.press(this, Ui.round(this, on ? Ui.INK : Ui.CARD, 99, on ? Color.TRANSPARENT : Ui.LINE), 99));
      c.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { goSame(o.optString("href")); } });
      row.addView(c); Ui.margins(this, c, 0, 0, 8, 0);
    }
    sc.addView(row); body.addView(sc, Ui.match()); Ui.margins(this, sc, 0, 6, 0, 8);
  }
  /** filter-style navigation: same page -> reload, else navigate */
  private void goSame(String href) {
    String u = resolve(href);
    // Pages are compared by path without the query. Same page on the same site: it is reloaded
    // with the new query by a GET. Otherwise normal navigation follows.
    if (Http.sameSite(u) && Http.pathOf(u).split("\\?")[0].equals(path.split("\\?")[0]))
      load("GET", Http.pathOf(u), null, null);
    else go(href);
  }

  private void drawImage(String url) {
    ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    iv.setBackground(Ui.round(this, Ui.SKEL, 20, Color.TRANSPARENT)); iv.setClipToOutline(true);
    int sw = getResources().getDisplayMetrics().widthPixels;
    // The image is requested at screen width, since it is shown full width with center crop.
    Images.load(iv, url, sw);
    body.addView(iv, Ui.lp(-1, Ui.dp(this, 200))); Ui.margins(this, iv, 0, 8, 0, 8);
  }

  private void drawList(JSONObject o) {
    JSONArray items = o.optJSONArray("items"); if (items == null) return;
    boolean ord = o.optBoolean("ordered");
    for (int i = 0; i < items.length(); i++) {
      JSONObject it = items.optJSONObject(i); if (it == null) continue;
      LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
      // Numbers follow the array index, so a skipped non-object entry still uses up a number.
      TextView dot = Ui.text(this, ord ? (i + 1) + "." : "•", 15f, Ui.BRAND, Ui.BOLD);
      dot.setMinWidth(Ui.dp(this, 20)); row.addView(dot);
      // An explicit JSON null is read as no link here, rather than the text "null".
      String href = it.isNull("href") ? "" : it.optString("href", "");
      TextView t = Ui.text(this, it.optString("text"), 15f, href.isEmpty() ? Ui.INK2 : Ui.BRAND_D, href.isEmpty() ? Ui.REG : Ui.MED);
      // Emphasize the leading "bold" prefix with bold weight + ink colour.
      String bold = it.optString("bold");
      // The span is applied only when the text really begins with the bold prefix; otherwise the
      // text stays plain.
      if (!bold.isEmpty() && it.optString("text").startsWith(bold)) {
        SpannableString ss = new SpannableString(it.optString("text"));
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
        ss.setSpan(new ForegroundColorSpan(Ui.INK), 0, bold.length(), 0);
        t.setText(ss);
      }
      row.addView(t, Ui.weight(1));
      if (!href.isEmpty()) {
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(href); } });
      }
      body.addView(row, Ui.match()); Ui.margins(this, row, 0, 3, 0, 3);
    }
  }

  private void drawPairs(JSONArray items) {
    if (items == null) return;
    LinearLayout g = Ui.col(this); g.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
    for (int i = 0; i < items.length(); i++) {
      JSONArray p = items.optJSONArray(i); if (p == null) continue;
      LinearLayout row = Ui.row(this); row.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
      row.addView(Ui.text(this, p.optString(0), 13.5f, Ui.MUTED, Ui.REG), Ui.weight(1));
      TextView v = Ui.text(this, p.optString(1), 14f, Ui.INK, Ui.BOLD); v.setGravity(Gravity.END);
      // Value column gets 1.3 times the label column's share of the row.
      row.addView(v, Ui.weight(1.3f));
      g.addView(row, Ui.match());
    }
    g.setBackground(Ui.round(this, Ui.CARD, 18, Ui.LINE));
    body.addView(g, Ui.match()); Ui.margins(this, g, 0, 6, 0, 6);
  }

  private void drawDetails(JSONObject o) {
    LinearLayout box = Ui.col(this); box.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
    LinearLayout head = Ui.row(this);
    head.addView(Ui.text(this, o.optString("summary"), 15f, Ui.INK, Ui.BOLD), Ui.weight(1));
    final TextView sign = Ui.text(this, "+", 20f, Ui.BRAND, Ui.BOLD); head.addView(sign);
    box.addView(head, Ui.match());
    final TextView txt = Ui.text(this, o.optString("text"), 14f, Ui.INK2, Ui.REG); txt.setVisibility(View.GONE);
    box.addView(txt, Ui.match()); Ui.margins(this, txt, 0, 8, 0, 0);
    box.setBackground(Ui.round(this, Ui.CARD, 16, Ui.LINE));
    box.setOnClickListener(new View.OnClickListener() {
      // Open state is read from the text's visibility, so no separate flag is kept; the sign shows
      // "–" while open.
      @Override public void onClick(View v) { boolean open = txt.getVisibility() == View.GONE;
        txt.setVisibility(open ? View.VISIBLE : View.GONE); sign.setText(open ? "–" : "+"); }
    });
    body.addView(box, Ui.match()); Ui.margins(this, box, 0, 4, 0, 4);
  }

  private void drawQuote(String text) {
    TextView q = Ui.text(this, text, 15f, Ui.INK2, Ui.REG); q.setTypeface(Ui.REG, Typeface.ITALIC);
    q.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
    q.setBackground(Ui.round(this, Ui.CARD, 18, Ui.LINE));
    body.addView(q, Ui.match()); Ui.margins(this, q, 0, 6, 0, 6);
  }

    private void drawTable(JSONObject block) {
        JSONArray cols = block.optJSONArray("cols");
        JSONArray rows = block.optJSONArray("rows");
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            final JSONArray cells = row.optJSONArray("cells");
            if (cells == null) continue;

            LinearLayout rowCard = Ui.col(this);
            rowCard.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                    Ui.dp(this, 14), Ui.dp(this, 12));
            // A lone cell becomes a muted full-width note, unless the table declares exactly one
            // column, where it is a normal titled row.
            if (cells.length() == 1 && (cols == null || cols.length() > 1)) {
                rowCard.addView(Ui.text(this, cells.optString(0), 14, Ui.MUTED, Ui.REG), Ui.match());
            } else {
                LinearLayout head = Ui.row(this);
                head.addView(Ui.text(this, cells.optString(0), 15.5f, Ui.INK, Ui.BOLD), Ui.weight(1));
                if (row.has("badge")) head.addView(Ui.chip(this, row.optString("badge"), Ui.BRAND_D, Ui.BRAND_T));
                rowCard.addView(head, Ui.match());
                for (int c = 1; c < cells.length(); c++) {
                    final String val = cells.optString(c);
                    // Empty values are skipped, and so is a value equal to the badge, which is
                    // already shown as a chip in the head.
                    if (val.isEmpty() || val.equals(row.optString("badge"))) continue;
                    // Labels come from the column at the same index. With no label, the value
                    // takes the whole line; otherwise it gets 1.6 of 2.6 shares, about 62% of the
                    // width.
                    String lab = (cols != null && c < cols.length()) ? cols.optString(c) : "";
                    LinearLayout dl = Ui.row(this);
                    dl.setGravity(android.view.Gravity.TOP);
                    if (!lab.isEmpty())
                        dl.addView(Ui.text(this, lab, 12.5f, Ui.MUTED, Ui.REG), Ui.weight(1));
                    TextView vt = Ui.text(this, val, 13.5f, Ui.INK2, Ui.MED);
                    if (!lab.isEmpty()) vt.setGravity(android.view.Gravity.END);
                    dl.addView(vt, Ui.weight(lab.isEmpty() ? 1 : 1.6f));
                    rowCard.addView(dl, Ui.match());
                    Ui.margins(this, dl, 0, 3, 0, 0);
                }
            }

            // Per-row action chips and inline forms.
            final JSONArray links = row.optJSONArray("links");
            final JSONArray forms = row.optJSONArray("forms");
            if ((links != null && links.length() > 0) || (forms != null && forms.length() > 0)) {
                LinearLayout lr = Ui.row(this);
                lr.setGravity(android.view.Gravity.START);
                if (links != null) for (int li = 0; li < links.length(); li++) {
                    final JSONObject ln = links.optJSONObject(li);
                    TextView lc = Ui.chip(this, ln.optString("text"), Ui.BRAND_D, Ui.BRAND_T);
                    lc.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11.7f);
                    lc.setPadding(Ui.dp(this, 12), Ui.dp(this, 7),
                            Ui.dp(this, 12), Ui.dp(this, 7));
                    lc.setOnClickListener(new View.OnClickListener() { public void onClick(View w) { go(ln.optString("href")); } });
                    lr.addView(lc);
                    Ui.margins(this, lc, 0, 0, 8, 0);
                }
                rowCard.addView(lr, Ui.match());
                Ui.margins(this, lr, 0, 10, 0, 0);
                // Forms are drawn only inside this branch, after the link chip row, and are
                // appended to the same row card.
                if (forms != null) for (int fi = 0; fi < forms.length(); fi++) drawForm(forms.optJSONObject(fi), rowCard);
            }

            Ui.card(this, rowCard);
            final String href = row.optString("href", "");
            // A JSON null href reads back from optString as the text "null", so it is treated like
            // an empty href and the row stays untappable.
            if (!href.isEmpty() && !"null".equals(href)) {
                rowCard.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View w) { go(href); }
                });
            }
            body.addView(rowCard, Ui.match());
            Ui.margins(this, rowCard, 0, 4, 0, 4);
        }
    }

    /** Draws a server-supplied SVG in a WebView with scripts off. */
    private void drawSvg(String svg) {
        android.webkit.WebView wv = new android.webkit.WebView(this);
        wv.setBackgroundColor(0);
        wv.getSettings().setJavaScriptEnabled(false);
        String ink = Ui.dark ? "#E7F4EF" : "#08241D";
        String doc = "<html><head><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<style>body{margin:0;font-family:sans-serif;color:" + ink + "}"
                + "svg{width:100%;height:auto}.xh{display:none}"
                + (Ui.dark ? "svg text{fill:#C2D8D0}svg line{stroke:#24494A}" : "")
                + "</style></head><body>" + svg + "</body></html>";
        // Relative references inside the SVG resolve against the server base. The view has a
        // transparent background and a fixed 220dp height whatever the SVG's size.
        wv.loadDataWithBaseURL(Http.base, doc, "text/html", "utf-8", null);
        body.addView(wv, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 220)));
        Ui.margins(this, wv, 0, 6, 0, 6);
    }

    /** Micro-finance: simulate a sales amount against the slab table — gold sliders. */
    private void drawCalc(final JSONArray slabs) {
        if (slabs == null) return;
        LinearLayout card = Ui.col(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 16));
        final TextView sales = Ui.text(this, "", 22, Ui.INK, Ui.BLACK);
        final TextView out = Ui.text(this, "", 15, Ui.INK2, Ui.MED);
        final TextView total = Ui.text(this, "", 26, Ui.GOLD_INK, Ui.BLACK);
        total.setBackground(Ui.gradient(this, Ui.pc("#FFE58A"), Ui.GOLD, 16));
        total.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        android.widget.SeekBar bar = new android.widget.SeekBar(this);
        bar.setMax(198);
        bar.setProgress(13); // 150,000 default
        card.addView(Ui.text(this, "Sales in a month", 13, Ui.MUTED, Ui.MED));
        card.addView(sales);
        card.addView(bar, Ui.match());
        card.addView(out);
        card.addView(total, Ui.match());
        Ui.margins(this, total, 0, 10, 0, 0);
        final java.text.NumberFormat nf = java.text.NumberFormat.getIntegerInstance(java.util.Locale.US);
        android.widget.SeekBar.OnSeekBarChangeListener calc = new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar b, int step, boolean user) {
                // Each step adds 10,000 to a 20,000 floor, so the bar's 0 to 198 spans PKR 20,000
                // to 2,000,000; step 13 gives 20,000 + 130,000 = 150,000.
                long s = 20000 + step * 10000L;
                double pct = 0, bonus = 0;
                // Each slab is [upper limit, percent, bonus]. The first slab whose limit is at or
                // above the sales amount wins. A null limit never matches, so it acts as the
                // open-ended top slab. If nothing matches, the last readable slab's values stay in
                // place, and an empty table leaves 0% and no bonus.
                for (int i = 0; i < slabs.length(); i++) {
                    JSONArray sl = slabs.optJSONArray(i);
                    if (sl == null) continue;
                    pct = sl.optDouble(1);
                    bonus = sl.optDouble(2, 0);
                    if (!sl.isNull(0) && s <= sl.optLong(0)) break;
                }
                // Rounded to the nearest rupee; for example 150,000 at 2.5% gives 3,750.
                long commission = Math.round(s * pct / 100.0);
                sales.setText("PKR " + nf.format(s));
                out.setText("Slab " + (pct % 1 == 0 ? String.valueOf((int) pct) : String.valueOf(pct)) + "%  ·  Commission PKR " + nf.format(commission)
                        + "  ·  Bonus PKR " + nf.format((long) bonus));
                total.setText("PKR " + nf.format(commission + (long) bonus));
            }
            @Override public void onStartTrackingTouch(android.widget.SeekBar b) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar b) {}
        };
        bar.setOnSeekBarChangeListener(calc);
        // setProgress ran before the listener was attached and fired no callback, so this call
        // fills the texts once. The 13 here must match setProgress above.
        calc.onProgressChanged(bar, 13, false);
        card.setBackground(Ui.round(this, Ui.CARD, 22, Ui.GOLD_LINE));
        body.addView(card, Ui.match());
        Ui.margins(this, card, 0, 8, 0, 8);
    }

    private boolean isHome() {
        // The query string is ignored, so "/?x=1" still counts as home. Before any screen has
        // loaded, the role counts as guest.
        String p = path.split("\\?")[0];
        String role = screen == null ? "guest" : screen.optString("role", "guest");
        return p.equals("/") && (role.equals("guest") || role.equals("customer"));
    }

    /** HR is private — signed-out users are sent to sign in, then on to their HR. */
    private void openHr() {
        // lastRole is static and shared by every instance. A null role counts as signed out, and
        // those users go through sign-in with next set to the URL-encoded /hr/me.
        go((lastRole == null || "guest".equals(lastRole) || "customer".equals(lastRole))
                ? "/login?next=%2Fhr%2Fme" : "/hr/me");
    }

    /** Sound & voice settings + a test button. */
    private void soundSheet() {
        LinearLayout box = Ui.col(this);
        int pad = Ui.dp(this, 20);
        box.setPadding(pad, Ui.dp(this, 18), pad, Ui.dp(this, 8));
        box.addView(Ui.text(this, "Sound & voice", 19, Ui.INK, Ui.BOLD));
        TextView sub = Ui.text(this, "Only short messages are spoken — never personal, medical or payment details.", 13, Ui.MUTED, Ui.REG);
        box.addView(sub);
        Ui.margins(this, sub, 0, 4, 0, 14);

        LinearLayout row = Ui.row(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout txt = Ui.col(this);
        txt.addView(Ui.text(this, "Tap sounds & voice", 15.5f, Ui.INK, Ui.MED));
        txt.addView(Ui.text(this, "A soft click when you tap, and a short spoken line for claims, payments and bookings", 12.5f, Ui.MUTED, Ui.REG));
        row.addView(txt, Ui.weight(1));
        final Switch sw = new Switch(this);
        sw.setChecked(Fx.enabled(this));
        try {
            // The first state that matches wins, so the checked entry must come before the empty
            // fallback.
            sw.setThumbTintList(new android.content.res.ColorStateList(
                    new int[][]{ {android.R.attr.state_checked}, {} },
                    new int[]{ Ui.BRAND, Ui.LINE2 }));
            sw.setTrackTintList(new android.content.res.ColorStateList(
                    new int[][]{ {android.R.attr.state_checked}, {} },
                    new int[]{ Ui.BRAND_T, Ui.LINE }));
        } catch (Exception ignored) {}
        row.addView(sw);
        box.addView(row, Ui.match());

        final TextView test = Ui.text(this, "▶  Play a test", 15, 0xFFFFFFFF, Ui.BOLD);
        test.setGravity(android.view.Gravity.CENTER);
        test.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
        test.setBackground(Ui.press(this, Ui.round(this, Ui.BRAND, 14, 0), 14));
        box.addView(test, Ui.match());
        Ui.margins(this, test, 0, 18, 0, 4);
        // The button is only dimmed while sound is off. The click handler checks the setting again
        // and shows a hint instead of playing.
        test.setAlpha(Fx.enabled(this) ? 1f : 0.45f);

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                Fx.setEnabled(ScreenActivity.this, on);
                test.setAlpha(on ? 1f : 0.45f);
                if (on) Fx.good(ScreenActivity.this);
                toast(on ? "Sound & voice ON" : "Sound & voice OFF");
            }
        });
        test.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View w) {
                if (!Fx.enabled(ScreenActivity.this)) {
                    toast("Switch on Tap sounds & voice first"); return;
                }
                Fx.good(ScreenActivity.this);
                Fx.say(ScreenActivity.this, Fx.line("plans"));
            }
        });

        AlertDialog d = new AlertDialog.Builder(this).setView(box).setPositiveButton("Done", null).create();
        // The window background is set before show so the rounded card is in place when the dialog
        // first appears.
        try { if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(Ui.round(this, Ui.CARD, 22, 0)); } catch (Exception ignored) {}
        d.show();
        // The positive button exists only after show, so its colour is set here and not before.
        try { d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Ui.BRAND); } catch (Exception ignored) {}
    }

    // ---- top bar ----

    static int[] heroColors() {
        // Organisation branding colours the top; sapphire otherwise.
        if (Ui.BRANDED) {
            // Three stops, top to bottom: the primary colour, then mixes 14% and 30% of the way
            // toward the accent.
            if (!Ui.dark) return new int[]{
                Ui.B_PRIMARY, Ui.mixc(Ui.B_PRIMARY, Ui.B_ACCENT, 0.14f), Ui.mixc(Ui.B_PRIMARY, Ui.B_ACCENT, 0.30f)};
            return new int[]{ Color.parseColor("#0B141B"), Color.parseColor("#0E1A22"), Color.parseColor("#11222C") };
        }
        if (!Ui.dark) return new int[]{
            Ui.pc("#2459E0"),
            Ui.pc("#1D4ED8"),
            Ui.pc("#1E40AF") };
        return new int[]{
            Ui.pc("#0E2148"),
            Ui.pc("#0B1B3F"),
            Ui.pc("#091733") };
    }

    /** The hero background: the hero gradient with rounded bottom corners and a
     *  cyan radial glow near the top right. */
    private Drawable heroBackground() {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, heroColors());
        float r = Ui.dp(this, 28);
        // Radii go in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // bottom corners are rounded.
        g.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        GradientDrawable glow = new GradientDrawable();
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[]{ Color.argb(Ui.dark ? 70 : 95, 0x38, 0xBD, 0xF8), Color.TRANSPARENT });
        glow.setGradientRadius(Ui.dp(this, 190));
        // The centre is given as fractions of the bounds: near the right edge and close to the
        // top.
        glow.setGradientCenter(0.92f, 0.15f);
        // The glow uses the same radii so it is clipped to the same rounded bottom.
        glow.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        return new LayerDrawable(new Drawable[]{ g, glow });
    }

    /** Round frosted-glass icon button for the hero, white glyph and a light edge. */
    private ImageView glassButton(int icon, View.OnClickListener l) {
        ImageView b = iconButton(icon, l);
        int pad = Ui.dp(this, 9);
        b.setPadding(pad, pad, pad, pad);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setColorFilter(0xFFFFFFFF);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ Color.argb(70, 255, 255, 255), Color.argb(26, 255, 255, 255) });
        g.setShape(GradientDrawable.OVAL);
        g.setStroke(Ui.dp(this, 1), Color.argb(60, 255, 255, 255));
        // A radius of 99 makes the press highlight fully round on these 38 to 40dp buttons.
        b.setBackground(Ui.press(this, g, 99));
        Ui.lift(b);
        return b;
    }

    /** Home-only compact header: menu, brand block, sound, HR, updates bell and
     *  account buttons, then the greeting and the search bar. */
    private void drawHomeHeader(JSONObject src) {
        LinearLayout head = Ui.col(this);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 14));
        head.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, heroColors()));

        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Drawer opener.
        android.widget.ImageView menu = glassButton(R.drawable.ic_menu, new View.OnClickListener() {
            @Override public void onClick(View v) { toggleDrawer(); }
        });
        menu.setContentDescription("Menu");
        row.addView(menu, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));

        // Brand block sits just right of the menu button.
        LinearLayout block = Ui.row(this);
        block.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        block.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 4), 0);
        block.addView(Ui.brand(this, true, 28f, 14f, true), Ui.weight(1));
        row.addView(block, Ui.weight(1));
        JSONObject user = src.optJSONObject("user");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Uses the device's local hour: before 12 is morning, 12 to 16 is afternoon, and 17 onward
        // is evening.
        String greet = hour < 12 ? "Good morning" : hour < 17 ? "Good afternoon" : "Good evening";
        android.widget.FrameLayout bellFrame = new android.widget.FrameLayout(this);
        android.widget.ImageView bell = glassButton(R.drawable.ic_bell, new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ScreenActivity.this, ScreenActivity.class).putExtra(EXTRA_MODE, "updates"));
            }
        });
        bell.setContentDescription("Updates");
        android.widget.ImageView hrBtn = glassButton(R.drawable.ic_hr, new View.OnClickListener() {
            @Override public void onClick(View v) { openHr(); }
        });
        hrBtn.setContentDescription("HR — attendance, leave, salary");
        android.widget.ImageView sndBtn = glassButton(R.drawable.ic_sound, new View.OnClickListener() {
            @Override public void onClick(View v) { soundSheet(); }
        });
        sndBtn.setContentDescription("Sound & voice settings");
        // Buttons are added left to right in this order: sound, HR, bell, account.
        row.addView(sndBtn, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)));
        Ui.margins(this, sndBtn, 0, 0, 3, 0);
        row.addView(hrBtn, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)));
        Ui.margins(this, hrBtn, 0, 0, 3, 0);
        bellFrame.addView(bell, new android.widget.FrameLayout.LayoutParams(
                Ui.dp(this, 38), Ui.dp(this, 38)));
        homeBadge = Ui.text(this, "", 10, Ui.GOLD_INK, Ui.BOLD);
        homeBadge.setGravity(Gravity.CENTER);
        homeBadge.setBackground(Ui.round(this, Ui.GOLD, 99, 0));
        homeBadge.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        // With the 17dp height, the minimum width keeps a one-digit count circular, while longer
        // counts widen into a pill.
        homeBadge.setMinWidth(Ui.dp(this, 17));
        // The badge starts hidden; updateBell below decides whether to show it.
        homeBadge.setVisibility(View.GONE);
        android.widget.FrameLayout.LayoutParams blp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this, 17),
                Gravity.END | Gravity.TOP);
        bellFrame.addView(homeBadge, blp);
        row.addView(bellFrame, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)));
        android.widget.ImageView account = glassButton(R.drawable.ic_user, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Signed in: to the workspace (default /account). Signed out: to Sign in.
                JSONObject u = screen.optJSONObject("user");
                go(u == null ? "/login" : screen.optString("workspace", "/account"));
            }
        });
        account.setContentDescription("Account");
        row.addView(account, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)));
        Ui.margins(this, account, 3, 0, 0, 0);

        head.addView(row, Ui.match());

        // Greeting and the user's name under the brand row, shown only when signed in.
        TextView name = Ui.text(this,
            user != null ? (greet + ", " + user.optString("name")) : "Sign in now  ›",
            14, (!Ui.dark && user == null) ? 0xFFFFFFFF : Ui.HERO_TEXT,
            user != null ? Ui.MED : Ui.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER);
        // The label is built either way, but it is only added for a signed-in user, so the "Sign
        // in now" text is never shown here.
        if (user != null) {
            head.addView(name, Ui.match());
            Ui.margins(this, name, 4, 8, 4, 0);
        }

        // Search bar: a raised capsule with a search icon, hint text and an arrow;
        // tapping it opens search.
        {
            LinearLayout bar = Ui.row(this);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(Ui.dp(this, 6), Ui.dp(this, 6),
                    Ui.dp(this, 6), Ui.dp(this, 9));
            int faceTop = Ui.dark ? Ui.pc("#1A2E55") : 0xFFFFFFFF;
            bar.setBackground(Ui.press(this,
                    Ui.surface3d(this, 99, faceTop, Ui.CARD,
                            Ui.pc(Ui.dark ? "#02060F" : "#14307A"),
                            Ui.dark ? Ui.pc("#2B4475") : 0x00000000),
                    99));
            // The elevation and the dark base colour passed to surface3d give the bar its raised
            // look over the hero.
            bar.setElevation(Ui.dp(this, 6));

            android.widget.FrameLayout search = new android.widget.FrameLayout(this);
            search.setBackground(Ui.round(this, Ui.BRAND_T, 99, 0));
            android.widget.ImageView glass = new android.widget.ImageView(this);
            glass.setImageResource(R.drawable.ic_search);
            glass.setColorFilter(Ui.BRAND_D);
            search.addView(glass, new android.widget.FrameLayout.LayoutParams(
                    Ui.dp(this, 20), Ui.dp(this, 20), Gravity.CENTER));
            bar.addView(search, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));

            TextView field = Ui.text(this, "Search doctors, medicines, jobs or plans", 14.5f,
                    Ui.MUTED, Ui.REG);
            field.setSingleLine(true);
            field.setEllipsize(android.text.TextUtils.TruncateAt.END);
            bar.addView(field, Ui.weight(1));
            Ui.margins(this, field, 10, 0, 6, 0);

            TextView arrow = Ui.text(this, "›", 22, 0xFFFFFFFF, Ui.BLACK);
            arrow.setGravity(Gravity.CENTER);
            arrow.setPadding(0, 0, 0, Ui.dp(this, 3));
            arrow.setBackground(Ui.gradient(this, Ui.pc("#22D3EE"), Ui.BRAND, 99));
            bar.addView(arrow, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));
            bar.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { go("/search"); }
            });
            Ui.lift(bar);
            head.addView(bar, Ui.match());
            Ui.margins(this, bar, 0, 14, 0, 0);
        }
        // The header is rebuilt on each draw, so old views are cleared first to keep headers from
        // stacking.
        homeHead.removeAllViews();
        homeHead.addView(head, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        homeHead.setVisibility(View.VISIBLE);
        // This must run after homeBadge is assigned above, because it updates that view.
        updateBell();
    }

    /**
     * Name and Uri of a file to post with a form.
     */
    private static final class FilePart { String name; Uri uri; }

    /**
     * ok() validates and may set an error on its view. collect() appends name/value pairs and file
     * parts for submission.
     */
    private interface Field { boolean ok(); void collect(List<String[]> p, List<FilePart> f); }

    /**
     * Uses the first "form" block that holds a password item, and returns false when there is
     * none. Nothing has been added to the body or changed by then, so a false return leaves the
     * screen untouched.
     */
    private boolean drawLogin(JSONObject blk) {
        JSONArray blocks = blk.optJSONArray("blocks");
        JSONObject form = null;
        if (blocks != null) {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject b = blocks.optJSONObject(i);
                if (b != null && "form".equals(b.optString("t"))) {
                    JSONArray items = b.optJSONArray("items");
                    boolean hasPw = false;
                    if (items != null) for (int j = 0; j < items.length(); j++)
                        if ("password".equals(items.optJSONObject(j).optString("type"))) { hasPw = true; break; }
                    if (hasPw) { form = b; break; }
                }
            }
        }
        // Everything below runs only for a form that has a password item.
        if (form == null) return false;
        homeMode(true);   // login screen is shown in home mode
        final SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);

        // Brand header with the 3D orbit animation.
        LinearLayout head = Ui.col(this);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        head.setPadding(Ui.dp(this, 24), Ui.dp(this, 26), Ui.dp(this, 24), Ui.dp(this, 50));
        head.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TL_BR, heroColors()));
        // The orbit view fills the frame behind the centred logo mark.
        FrameLayout sceneFrame = new FrameLayout(this);
        sceneFrame.addView(new Fx3D.Orbits(this, true),
                new FrameLayout.LayoutParams(-1, -1));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.logo_mark_blue);
        mark.setElevation(Ui.dp(this, 8));
        sceneFrame.addView(mark, new FrameLayout.LayoutParams(
            Ui.logo(this, 78), Ui.logo(this, 78), Gravity.CENTER));
        head.addView(sceneFrame, Ui.lp(Ui.dp(this, 200), Ui.dp(this, 132)));
        Fx3D.float3d(mark);
        // Starts small and transparent so the overshoot animation grows the mark to full size.
        mark.setScaleX(0.4f); mark.setScaleY(0.4f); mark.setAlpha(0f);
        mark.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(650)
            .setInterpolator(new OvershootInterpolator(1.8f)).start();
        LinearLayout brand = Ui.brand(this, true, 0, 17);
        brand.getChildAt(0).setVisibility(View.GONE);   // logo held in the 3D scene
        LinearLayout.LayoutParams brandLp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        brandLp.gravity = Gravity.CENTER_HORIZONTAL;
        head.addView(brand, brandLp);
        Ui.margins(this, brand, 0, 8, 0, 0);
        final TextView title = Ui.text(this, "Welcome", 26, Color.WHITE, Ui.BLACK);
        title.setGravity(Gravity.CENTER);
        head.addView(title, Ui.match());
        Ui.margins(this, title, 0, 12, 0, 2);
        final TextView sub = Ui.text(this, "Log in to your account", 14.5f, Ui.HERO_TEXT, Ui.MED);
        sub.setGravity(Gravity.CENTER);
        head.addView(sub, Ui.match());
        body.addView(head, Ui.match());
        Ui.margins(this, head, -16, -14, -16, 0);   // full-bleed gradient

        // ── Elevated card ────────────────────────────────────────
        final LinearLayout card = Ui.col(this);
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 20));
        card.setBackground(Ui.round(this, Ui.CARD, 26, Ui.LINE));
        card.setElevation(Ui.dp(this, 8));
        Fx3D.swingIn(card, 180);
        TextView lab = Ui.text(this, "LOG IN AS", 11.5f, Ui.MUTED, Ui.BOLD);
        lab.setLetterSpacing(.12f); card.addView(lab, Ui.match());

        // A one-element array lets the click listeners change the choice. It defaults to
        // "customer" when nothing is stored.
        final String[] chosen = { prefs.getString("login_as", "customer") };
        final List<LinearLayout> tiles = new ArrayList<>();
        // Label + field update when the account type changes
        final TextView identLabel = Ui.text(this, "", 13, Ui.INK2, Ui.BOLD);
        final EditText identField = new EditText(this);

        // "More login types" — the first four types show by default; the
        // rest reveal on demand.
        final LinearLayout more = Ui.col(this);
        LinearLayout row = null;
        // A holder is needed because the tile listeners capture it before the Runnable is built
        // below. It is assigned before drawLogin returns, so no click can find it null.
        final Runnable[] refresh = new Runnable[1];
        for (int i = 0; i < LOGIN_TYPES.length; i++) {
            final String[] t = LOGIN_TYPES[i];
            // Rows hold four tiles each. Types 0 to 3 go in the card, and from index 4 on a new
            // row starts every fourth type inside the hidden "more" panel. For example, 10 types
            // put 4 to 7 and 8 to 9 in two panel rows.
            if (i == 0 || i == 4) { row = Ui.row(this); row.setGravity(Gravity.TOP);
                (i < 4 ? card : more).addView(row, Ui.match());
                Ui.margins(this, row, 0, 8, 0, 0); }
            else if (i > 4 && (i - 4) % 4 == 0) { row = Ui.row(this); row.setGravity(Gravity.TOP);
                more.addView(row, Ui.match());
                Ui.margins(this, row, 0, 8, 0, 0); }
            LinearLayout tile = Ui.col(this); tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(Ui.dp(this, 4), Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 8));
            ImageView tileIcon = new ImageView(this);
            Images.load(tileIcon, "/static/img/3d/" + t[2] + ".png", Ui.dp(this, 30));
            tile.addView(tileIcon, Ui.lp(Ui.ic(this, 30), Ui.ic(this, 30)));
            TextView nm = Ui.text(this, t[1], 11.5f, Ui.INK, Ui.BOLD); nm.setGravity(Gravity.CENTER);
            nm.setMaxLines(2); tile.addView(nm, Ui.match()); Ui.margins(this, nm, 0, 4, 0, 0);
            // The tag holds the type id, and refresh compares it with the chosen id to highlight
            // the tile.
            tile.setTag(t[0]);
            tile.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View view) { chosen[0] = t[0]; refresh[0].run(); } });
            row.addView(tile, Ui.weight(1));
            Ui.margins(this, tile, 3, 0, 3, 0);
            tiles.add(tile);
        }
        while (row != null && row.getChildCount() < 4) row.addView(new android.view.View(this), Ui.weight(1));
        more.setVisibility(android.view.View.GONE);
        card.addView(more, Ui.match());
        final TextView moreBtn = Ui.text(this, "More login types  ▾", 13.5f, Ui.BRAND_D, Ui.BOLD);
        moreBtn.setGravity(Gravity.CENTER);
        moreBtn.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 4));
        moreBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) {
                boolean open = more.getVisibility() != android.view.View.VISIBLE;
                more.setVisibility(open ? android.view.View.VISIBLE : android.view.View.GONE);
                moreBtn.setText(open ? "Fewer login types  ▴" : "More login types  ▾");
            } });
        card.addView(moreBtn, Ui.match());

        // Identifier + password fields from the site form
        final List<Field> fields = new ArrayList<>();
        JSONArray items = form.optJSONArray("items");
        for (int j = 0; j < items.length(); j++) {
            final JSONObject fo = items.optJSONObject(j);
            String type = fo.optString("type"), fname = fo.optString("name");
            // Hidden "login_as" is skipped because its value is added at the end from the type
            // chooser. Drawing it here too would post the field twice.
            if (type.equals("hidden")) {
                if (!"login_as".equals(fname)) fields.add(drawField(fo, card));
            } else if ((type.equals("text") || type.equals("tel") || type.equals("email")) && !fname.isEmpty()) {
                card.addView(identLabel, Ui.match()); Ui.margins(this, identLabel, 0, 14, 0, 5);
                identField.setText(fo.optString("value"));
                identField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.95f); identField.setTextColor(Ui.INK);
                identField.setHintTextColor(Ui.HINT); identField.setSingleLine(true);
                identField.setBackground(Ui.round(this, Ui.FIELD, 14, Ui.LINE2));
                identField.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
                card.addView(identField, Ui.match());
                // The identifier is trimmed both for the check and for the posted value.
                fields.add(new Field() { public boolean ok() { if (identField.getText().toString().trim().isEmpty()) {
                        identField.setError("Required"); return false; } return true; }
                    public void collect(List<String[]> p, List<FilePart> f) { p.add(new String[]{fname, identField.getText().toString().trim()}); } });
            } else if (type.equals("password")) {
                // Falls back to "Password" both when the label is missing and when it is empty.
                TextView pl = Ui.text(this, fo.optString("label","Password").isEmpty()?"Password":fo.optString("label","Password"), 13, Ui.INK2, Ui.BOLD);
                card.addView(pl, Ui.match()); Ui.margins(this, pl, 0, 12, 0, 5);
                LinearLayout prow = Ui.row(this); prow.setBackground(Ui.round(this, Ui.FIELD, 14, Ui.LINE2));
                final EditText pe = new EditText(this); pe.setBackground(null); pe.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.95f); pe.setTextColor(Ui.INK); pe.setHint("Password"); pe.setHintTextColor(Ui.HINT);
                pe.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12));
                prow.addView(pe, Ui.weight(1));
                final ImageView eye = new ImageView(this); eye.setImageResource(R.drawable.ic_eye); eye.setColorFilter(Ui.MUTED);
                eye.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
                eye.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View view) {
                        // show is true while the text is masked, so each tap flips between the
                        // visible and the masked variation.
                        boolean show = (pe.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
                        pe.setInputType(InputType.TYPE_CLASS_TEXT | (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                        // Puts the cursor back at the end after the input type change, and tints
                        // the eye while the text is shown.
                        pe.setSelection(pe.getText().length()); eye.setColorFilter(show ? Ui.BRAND : Ui.MUTED); } });
                prow.addView(eye); card.addView(prow, Ui.match());
                // The password is posted as typed, untrimmed, and only an empty value is rejected.
                fields.add(new Field() { public boolean ok() { if (pe.getText().length()==0){pe.setError("Required");return false;} return true; }
                    public void collect(List<String[]> p, List<FilePart> f) { p.add(new String[]{fname, pe.getText().toString()}); } });
            } else if (type.equals("checkbox")) {
                Field f = drawField(fo, card); if (f != null) fields.add(f);
            }
        }
        // login_as carried as a hidden value, updated by the type chooser
        fields.add(new Field() { public boolean ok() { return true; }
            public void collect(List<String[]> p, List<FilePart> f) { p.add(new String[]{"login_as", chosen[0]}); } });

        // type change: highlight tile + sync label / hint / input type / hero
        refresh[0] = new Runnable() { public void run() {
            // Falls back to the first type when the stored id matches no entry.
            String[] loginType = LOGIN_TYPES[0];
            for (String[] e : LOGIN_TYPES) if (e[0].equals(chosen[0])) loginType = e;
            for (LinearLayout t : tiles) {
                boolean on = chosen[0].equals(t.getTag());
                t.setBackground(Ui.press(ScreenActivity.this,
                    on ? Ui.gradient(ScreenActivity.this, Ui.BRAND_T, Ui.CARD, 16)
                       : Ui.round(ScreenActivity.this, Ui.FIELD, 16, Ui.LINE), 16));
                t.setElevation(on ? Ui.dp(ScreenActivity.this, 3) : 0);
                ((TextView) t.getChildAt(1)).setTextColor(on ? Ui.BRAND_D : Ui.INK2);
            }
            identLabel.setText(loginType[3]); identField.setHint(loginType[4]);
            // Column 5 equal to "1" gives a phone keypad. Anything else gives plain text without
            // suggestions.
            identField.setInputType(("1".equals(loginType[5]) ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
            title.setText("customer".equals(loginType[0]) ? "Welcome" : (loginType[1] + " login"));
            sub.setText("customer".equals(loginType[0]) ? "Policies, claims, doctors and payments — in one place" : ("Open your " + loginType[1].toLowerCase(Locale.ROOT) + " account"));
            // Every refresh stores the choice, including the first run below, so the next launch
            // reopens the same type.
            prefs.edit().putString("login_as", chosen[0]).apply();
            // Opens the panel when the chosen type sits at index 4 or later, so a stored choice
            // stays visible. It never closes the panel.
            boolean second = false; for (int i = 4; i < LOGIN_TYPES.length; i++) if (LOGIN_TYPES[i][0].equals(chosen[0])) second = true;
            if (second) { more.setVisibility(android.view.View.VISIBLE); moreBtn.setText("Fewer login types  ▴"); }
        }};
        // Applies the stored choice before the screen is first shown. It sets the tile highlight,
        // the label, the hint, the input type and the header texts.
        refresh[0].run();

        final JSONObject loginForm = form;
        final JSONArray buttons = form.optJSONArray("buttons");
        TextView loginBtn = Ui.button(this, "Log in  →", "primary");
        loginBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) {
                // Submits with the form's first button, or with null when the form has no buttons.
                submit(loginForm, fields, buttons != null && buttons.length() > 0 ? buttons.optJSONObject(0) : null); } });
        card.addView(loginBtn, Ui.match()); Ui.margins(this, loginBtn, 0, 18, 0, 6);
        // Forgot / new-account links
        LinearLayout lr = Ui.row(this);
        TextView forgot = Ui.text(this, "Forgot password?", 14, Ui.BRAND_D, Ui.BOLD);
        forgot.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        forgot.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) { go("/security/forgot"); } });
        lr.addView(forgot, Ui.weight(1));
        TextView newAcc = Ui.text(this, "New account", 14, Ui.BRAND_D, Ui.BOLD);
        newAcc.setGravity(Gravity.END);
        newAcc.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) {
                // Agent and partner types go to the partner sign-up page, and every other type
                // goes to registration.
                boolean partner = "agent".equals(chosen[0]) || "partner".equals(chosen[0]);
                go(partner ? "/sell-with-us" : "/register"); } });
        lr.addView(newAcc, Ui.weight(1)); card.addView(lr, Ui.match());

        // The negative top margin pulls the card 32dp up over the header, whose bottom padding is
        // 50dp, so the card overlaps the gradient and 18dp of that padding stays visible.
        body.addView(card, Ui.match()); Ui.margins(this, card, 4, -32, 4, 10);

        if (blocks != null) {   // notice banners
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject b = blocks.optJSONObject(i);
                if (b == null || !"notice".equals(b.optString("t"))) continue;
                if (b.optString("text").isEmpty()) continue;
                addNotice(b.optString("kind"), b.optString("text"));
                // addNotice appends at the end, so the notice is moved to index 1, just after the
                // first body child. Each later notice also goes to index 1, so notices A then B
                // end up as B, A.
                android.view.View nv = body.getChildAt(body.getChildCount() - 1);
                body.removeView(nv); body.addView(nv, 1); // move the notice up to index 1
            }
        }
        TextView guest = Ui.button(this, "Continue as guest", "secondary");
        guest.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) { openTab("/?guest=1"); } });
        body.addView(guest, Ui.match()); Ui.margins(this, guest, 4, 8, 4, 6);
        TextView helpL = Ui.button(this, "Need help? WhatsApp us", "whatsapp");
        helpL.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View view) { go("/contact"); } });
        body.addView(helpL, Ui.match()); Ui.margins(this, helpL, 4, 4, 4, 6);
        TextView safe = Ui.text(this, "🔒  Your information is safe — SECP registered", 12.5f, Ui.MUTED, Ui.MED);
        safe.setGravity(Gravity.CENTER); body.addView(safe, Ui.match()); Ui.margins(this, safe, 0, 10, 0, 0);
        return true;
    }

    private void drawEyebrow(JSONObject blk) {
        // Locale.ROOT keeps upper-casing independent of the device language.
        TextView eyebrow = Ui.chip(this, blk.optString("text").toUpperCase(Locale.ROOT), Ui.BRAND_D, Ui.BRAND_T);
        eyebrow.setLetterSpacing(.08f);
        eyebrow.setBackground(Ui.surface3d(this, 99,
                Ui.dark ? Ui.pc("#1D3560") : Color.WHITE,
                Ui.pc(Ui.dark ? "#12234A" : "#E3EDFF"),
                Ui.pc(Ui.dark ? "#0A1734" : "#C3D5F7"), 0));
        eyebrow.setElevation(Ui.dp(this, 3));
        body.addView(eyebrow); Ui.margins(this, eyebrow, 0, 18, 0, 0);
    }

    private void drawSection(JSONObject blk) {
        LinearLayout row = Ui.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 10), Ui.dp(this, 12));
        row.setBackground(Ui.surface3d(this, 18)); row.setElevation(Ui.dp(this, 3));
        LinearLayout col = Ui.col(this);
        // The eyebrow and sub lines are added only when non-empty.
        if (!blk.optString("eyebrow").isEmpty()) { TextView eb = Ui.text(this, blk.optString("eyebrow").toUpperCase(Locale.ROOT), 11.5f, Ui.BRAND_D, Ui.BOLD);
            eb.setLetterSpacing(.10f); col.addView(eb); }
        LinearLayout tr = Ui.row(this);
        View bar = new View(this); bar.setBackground(accentBar()); bar.setElevation(Ui.dp(this, 2)); tr.addView(bar, Ui.lp(Ui.dp(this, 6), Ui.dp(this, 22)));
        TextView ht = Ui.text(this, blk.optString("title"), 19, Ui.INK, Ui.BLACK);
        ht.setLetterSpacing(-0.02f); ht.setShadowLayer(Ui.dp(this, 5), 0, Ui.dp(this, 2),
                Ui.dark ? Color.argb(110, 0, 0, 0) : Color.argb(40, 29, 78, 216));
        tr.addView(ht, Ui.weight(1)); Ui.margins(this, ht, 9, 0, 0, 0);
        col.addView(tr, Ui.match());
        if (!blk.optString("sub").isEmpty()) { TextView sub = Ui.text(this, blk.optString("sub"), 13, Ui.MUTED, Ui.REG);
            col.addView(sub, Ui.match()); Ui.margins(this, sub, 14, 2, 0, 0); }
        row.addView(col, Ui.weight(1));
        final JSONObject more = blk.optJSONObject("more");
        if (more != null) {
            TextView seeAll = Ui.text(this, "See all  ›", 12.5f, Color.WHITE, Ui.BOLD);
            seeAll.setPadding(Ui.dp(this, 13), Ui.dp(this, 7), Ui.dp(this, 13), Ui.dp(this, 8));
            seeAll.setBackground(Ui.press(this,
                    Ui.surface3d(this, 99, Ui.pc("#10B981"),
                            Ui.BRAND, Ui.pc("#0B3FB0"), 0), 99));
            seeAll.setElevation(Ui.dp(this, 3));
            seeAll.setOnClickListener(new android.view.View.OnClickListener() {
                // Uses an empty path when "more" has no href.
                @Override public void onClick(android.view.View view) { go(more.optString("href")); } });
            row.addView(seeAll);
        }
        body.addView(row, Ui.match()); Ui.margins(this, row, 0, 22, 0, 8);
    }

    // Releases every ad media player and clears the list.
    private void releaseAds() {
        for (MediaPlayer p : adPlayers) {
            // Errors from one player are ignored so the rest are still released. The list is
            // cleared afterwards so no player is released twice.
            try { p.release(); } catch (Exception e) { }
        }
        adPlayers.clear();
    }

    /** Play a muted, looping promo-ad video on a TextureView, fading it in once it is prepared. */
    private void addAdVideo(android.widget.FrameLayout host, String src) {
        android.view.TextureView tv = new android.view.TextureView(this);
        // The video starts invisible, so the image underneath shows until playback is ready or
        // fails.
        tv.setAlpha(0f);
        host.addView(tv, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
            android.media.MediaPlayer mp;
            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture st, int w, int h) {
                try {
                    mp = new android.media.MediaPlayer();
                    // Every live player is tracked here and removed again when its surface is
                    // destroyed.
                    adPlayers.add(mp);
                    mp.setSurface(new android.view.Surface(st));
                    java.util.Map<String, String> hdr = new java.util.HashMap<>();
                    // This extra header is sent with the video request.
                    hdr.put("ngrok-skip-browser-warning", "1");
                    mp.setDataSource(ScreenActivity.this, android.net.Uri.parse(Http.abs(src)), hdr);
                    mp.setLooping(true); mp.setVolume(0f, 0f);
                    mp.setOnPreparedListener(m -> { m.start(); tv.animate().alpha(1f).setDuration(400).start(); });
                    // Returning true marks the error as handled. The video view is hidden and the
                    // image stays visible.
                    mp.setOnErrorListener((m, a, b) -> { tv.setVisibility(View.GONE); return true; });
                    mp.prepareAsync();
                } catch (Exception e) { tv.setVisibility(View.GONE); }
            }
            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture s, int w, int h) {}
            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture s) {
                if (mp != null) { adPlayers.remove(mp); try { mp.release(); } catch (Exception ignored) {} mp = null; }
                // Returning true lets the TextureView release its SurfaceTexture now that the
                // player is gone.
                return true;
            }
            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture s) {}
        });
    }

    // ===== Promo banner (hero swipe) =====
    private void drawBanner(JSONArray items) { drawBanner(items, false); }
    private void drawBanner(JSONArray items, boolean zoom) {
        // A null or empty array draws nothing and starts no rotation timer.
        if (items == null || items.length() == 0) return;
        // Page width and scroll stride: screen width minus 32dp.
        int pageW = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 32);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout row = Ui.row(this);
        for (int i = 0; i < items.length(); i++) {
            JSONObject b = items.optJSONObject(i); if (b == null) continue;
            android.widget.FrameLayout card = new android.widget.FrameLayout(this);
            android.widget.ImageView img = new android.widget.ImageView(this);
            img.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            img.setBackgroundColor(Ui.pc("#0F172A"));
            Images.load(img, b.optString("img"), pageW);
            card.addView(img, new android.widget.FrameLayout.LayoutParams(-1, -1));
            if (!b.optString("video").isEmpty()) addAdVideo(card, b.optString("video"));   // silent looping promo video
            if (b.optBoolean("full")) {
                // Full-bleed artwork: optional CTA chip, and the whole card is tappable.
                if (!b.optString("cta").isEmpty()) {
                    TextView chip = Ui.button(this, b.optString("cta") + "  ›", "gold");
                    // Not clickable, so a tap on the chip falls through to the card's click
                    // listener.
                    chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.7f); chip.setClickable(false);
                    android.widget.FrameLayout.LayoutParams cp = new android.widget.FrameLayout.LayoutParams(-2, -2, android.view.Gravity.START | android.view.Gravity.BOTTOM);
                    cp.setMargins(Ui.dp(this, 14), 0, 0, Ui.dp(this, 14));
                    card.addView(chip, cp);
                }
                card.setBackground(Ui.round(this, Color.BLACK, 24, 0));
                card.setClipToOutline(true);
                card.setOnClickListener(v -> go(b.optString("href")));
                // In zoom mode the height is two thirds of the width. For example, pageW=1000 gives
                // 666.
                row.addView(card, Ui.lp(pageW, zoom ? pageW * 2 / 3 : Ui.dp(this, 230))); continue;
            }
            // Gradient shade with tag, title, text and CTA overlaid at the bottom.
            View shade = new View(this);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{Color.argb(230, 8, 20, 52), Color.argb(70, 8, 20, 52), Color.argb(0, 8, 20, 52)}));
            card.addView(shade, new android.widget.FrameLayout.LayoutParams(-1, -1));
            LinearLayout copy = Ui.col(this);
            copy.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), Ui.dp(this, 30));
            if (!b.optString("tag").isEmpty()) copy.addView(Ui.chip(this, b.optString("tag").toUpperCase(Locale.ROOT), Color.WHITE, Color.argb(60, 255, 255, 255)));
            TextView bt = Ui.text(this, b.optString("title"), 21, Color.WHITE, Ui.BLACK);
            bt.setMaxLines(2); copy.addView(bt, Ui.match()); Ui.margins(this, bt, 0, 8, 0, 4);
            TextView bs = Ui.text(this, b.optString("text"), 13.5f, Ui.pc("#E6EEFF"), Ui.REG);
            bs.setMaxLines(2); copy.addView(bs, Ui.match());
            if (!b.optString("cta").isEmpty()) {
                boolean gold = b.optBoolean("gold");
                TextView chip = Ui.button(this, b.optString("cta") + "  ›", gold ? "gold" : "primary");
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.15f); chip.setMinHeight(Ui.dp(this, 38));
                chip.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
                copy.addView(chip); Ui.margins(this, chip, 0, 10, 0, 0);
                // Same as the full-bleed chip: taps fall through to the card.
                chip.setClickable(false);
            }
            card.addView(copy, new android.widget.FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
            card.setBackground(Ui.round(this, Color.BLACK, 24, 0));
            card.setClipToOutline(true);
            card.setOnClickListener(v -> go(b.optString("href")));
            // In zoom mode a text card is at least 250dp tall and otherwise two thirds of the
            // width plus 40dp, leaving room for the overlaid copy.
            row.addView(card, Ui.lp(pageW, zoom ? Math.max(Ui.dp(this, 250), pageW * 2 / 3 + Ui.dp(this, 40)) : Ui.dp(this, 230)));
        }
        final int n = row.getChildCount();
        scroll.addView(row);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
        frame.addView(scroll);
        // page dots
        final LinearLayout dots = Ui.row(this);
        for (int i = 0; i < n; i++) {
            View d = new View(this);
            // The first dot starts wide and gold, matching cur[0] = 0.
            d.setBackground(Ui.round(this, i == 0 ? Ui.GOLD : Color.argb(110, 255, 255, 255), 99, 0));
            dots.addView(d, Ui.lp(Ui.dp(this, i == 0 ? 22 : 7), Ui.dp(this, 7)));
            Ui.margins(this, d, 0, 0, 5, 0);
        }
        android.widget.FrameLayout.LayoutParams dotsLp = new android.widget.FrameLayout.LayoutParams(-2, -2, android.view.Gravity.BOTTOM | android.view.Gravity.END);
        dotsLp.setMargins(0, 0, Ui.dp(this, 16), Ui.dp(this, 14));
        frame.addView(dots, dotsLp);
        body.addView(frame, Ui.match()); Ui.margins(this, frame, 0, 4, 0, 10);

        // Auto-rotate every 6s; a swipe snaps to the nearest page.
        final int[] cur = {0};
        final Runnable syncDots = new Runnable() { public void run() {
            for (int i = 0; i < dots.getChildCount(); i++) {
                View d = dots.getChildAt(i);
                d.setBackground(Ui.round(ScreenActivity.this, i == cur[0] ? Ui.GOLD : Color.argb(110, 255, 255, 255), 99, 0));
                android.view.ViewGroup.LayoutParams lp = d.getLayoutParams();
                // The active dot is 22dp wide and the others are 7dp.
                lp.width = Ui.dp(ScreenActivity.this, i == cur[0] ? 22 : 7);
                d.setLayoutParams(lp);
            }
        }};
        scroll.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == android.view.MotionEvent.ACTION_UP || ev.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
                // Snap to the nearest whole page, since each card is exactly pageW wide with no gap
                // between cards. For example, pageW=1000 and scrollX=1600 gives 1.6, which rounds to
                // page 2. The result is clamped to 0..n-1 so an overscroll never picks a missing
                // page.
                int idx = Math.max(0, Math.min(n - 1, Math.round((float) scroll.getScrollX() / pageW)));
                cur[0] = idx;
                // Posted so the snap runs after the scroll view has finished handling this same up
                // or cancel event.
                scroll.post(new Runnable() { public void run() { scroll.smoothScrollTo(idx * pageW, 0); syncDots.run(); } });
            }
            // Returning false leaves the touch unconsumed, so the HorizontalScrollView still drags
            // and flings as normal.
            return false;
        });
        final android.os.Handler ah = new android.os.Handler();
        // A single banner never rotates, and no timer is started for it.
        if (n > 1) ah.postDelayed(new Runnable() { public void run() {
            // Once the activity is finishing or the banner is detached, returning without
            // re-posting ends the rotation chain for good.
            if (isFinishing() || scroll.getParent() == null || !scroll.isAttachedToWindow()) return;
            // Wraps to the first page after the last one. With n=3 the page order is 0, 1, 2, 0,
            // and so on.
            cur[0] = (cur[0] + 1) % n; scroll.smoothScrollTo(cur[0] * pageW, 0); syncDots.run();
            ah.postDelayed(this, 6000);
        }}, 6000);
    }

    // ===== Horizontal rail =====
    private void drawRail(JSONObject node) {
        JSONArray items = node.optJSONArray("items");
        if (items == null) return;
        String kind = node.optString("kind");
        // Plan cards in grid mode are stacked full width instead of scrolling sideways.
        if (node.optBoolean("grid") && "plan".equals(kind)) {
            for (int i = 0; i < items.length(); i++) {
                View c = planCard(items.optJSONObject(i));
                body.addView(c, Ui.match());
                Ui.margins(this, c, 0, 4, 0, 8);
            }
            return;
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        final LinearLayout strip = Ui.row(this);
        strip.setGravity(android.view.Gravity.TOP);
        strip.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 16), Ui.dp(this, 8));
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Null entries are skipped, so they leave no gap in the strip.
            if (it == null) continue;
            if ("plan".equals(kind)) {
                railPlan = true; View c = planCard(it); railPlan = false;
                strip.addView(c, Ui.lp(Ui.dp(this, 286), -2));
                Ui.margins(this, c, 0, 0, 12, 0);
            } else if ("doctor".equals(kind)) {
                View c = doctorCard(it);
                strip.addView(c, Ui.lp(Ui.dp(this, 168), -2));
                Ui.margins(this, c, 0, 0, 12, 0);
            } else {
                View c = it.optBoolean("quote") ? quoteCard(it) : photoCard(it, false);
                strip.addView(c, Ui.lp(it.optBoolean("quote") ? Ui.dp(this, 270) : Ui.dp(this, 240), -2));
                Ui.margins(this, c, 0, 0, 12, 0);
            }
        }
        scroll.addView(strip);
        body.addView(scroll, Ui.match());
        Ui.margins(this, scroll, 0, 2, -16, 4); // bleed to the right screen edge
        // The scroll bar is added only when there are more than two items.
        if (items.length() > 2) addScrollBar(scroll);
        if ("plan".equals(kind)) equalHeights(strip);
    }

    /** Draggable capsule-thumb scroll bar on a light track under a horizontal rail. Stays in sync
     *  with the HorizontalScrollView both ways, and is draggable to scroll. */
    private void addScrollBar(final HorizontalScrollView sv) {
        final android.widget.SeekBar sb = new android.widget.SeekBar(this);
        // Progress runs from 0 to 1000, a fixed scale mapped onto the current scrollable range.
        sb.setMax(1000);
        GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Ui.pc("#C9D6EE"), Ui.pc("#DCE8FF")});
        track.setCornerRadius(Ui.dp(this, 99)); track.setSize(0, Ui.dp(this, 6));
        sb.setProgressDrawable(new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{track}));
        GradientDrawable thumb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Ui.pc("#3B7BF6"), Ui.pc("#0B1B3F")});
        thumb.setCornerRadius(Ui.dp(this, 99)); thumb.setSize(Ui.dp(this, 44), Ui.dp(this, 14)); thumb.setStroke(Ui.dp(this, 2), Color.WHITE);
        sb.setThumb(thumb); sb.setSplitTrack(false);
        sb.setPadding(Ui.dp(this, 26), Ui.dp(this, 6), Ui.dp(this, 26), Ui.dp(this, 6)); // inset so the capsule doesn't clip
        final boolean[] dragging = {false};
        sv.setOnScrollChangeListener(new View.OnScrollChangeListener() { public void onScrollChange(View v, int sx, int sy, int ox, int oy) {
            // Ignored while the thumb is being dragged, so scroll events don't fight the user's
            // drag. max is at least 1 to avoid dividing by zero when the strip fits on screen. For
            // example, content 1500 and view 1000 give max=500, so sx=250 maps to progress 500.
            if (dragging[0]) return; int max = Math.max(1, sv.getChildAt(0).getWidth() - sv.getWidth()); sb.setProgress(Math.round(1000f * sx / max));
        }});
        sb.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            // Only user-driven changes scroll the rail. Without this check, the setProgress call
            // in the scroll listener would feed back into scrollTo. For example, p=500 with
            // max=500 scrolls to 250.
            public void onProgressChanged(android.widget.SeekBar s, int p, boolean u) { if (!u) return; int max = Math.max(1, sv.getChildAt(0).getWidth() - sv.getWidth()); sv.scrollTo(Math.round(max * p / 1000f), 0); }
            public void onStartTrackingTouch(android.widget.SeekBar s) { dragging[0] = true; }
            public void onStopTrackingTouch(android.widget.SeekBar s) { dragging[0] = false; }
        });
        body.addView(sb, Ui.match()); Ui.margins(this, sb, 0, 0, 0, 8);
    }

    /** Stretch each card's tagged inner view so every card in the strip matches the tallest one. */
    private void equalHeights(final LinearLayout strip) {
        // Posted so the children have been laid out; before layout every height reads 0.
        strip.post(new Runnable() { public void run() {
            int max = 0;
            for (int c = 0; c < strip.getChildCount(); c++) max = Math.max(max, strip.getChildAt(c).getHeight());
            for (int c = 0; c < strip.getChildCount(); c++) {
                View v = strip.getChildAt(c); Object tag = v.getTag();
                int d = max - v.getHeight();
                // Only cards that carry their inner view as a tag can grow, and the tallest card
                // is skipped because d is 0 for it. For example, tallest 400 and this card 340
                // raise the inner view's minimum height by 60.
                if (d > 0 && tag instanceof View) { View inner = (View) tag; inner.setMinimumHeight(inner.getHeight() + d); inner.requestLayout(); }
            }
        }});
    }

    private int parseColor(String s, int fallback) {
        // Any parse failure falls back to the given colour.
        try { return Ui.pc(s); } catch (Exception e) { return fallback; }
    }

    /** 3D art path for a panel: explicit art, else a glyph icon mapped to its 3D image. */
    private String art3d(JSONObject it) {
        if (!it.optString("art").isEmpty()) return it.optString("art");
        String icon = it.optString("icon");
        int k = icon.lastIndexOf('/');
        // Icons outside a /glyph/ path are returned unchanged, including an empty icon.
        if (k < 0 || !icon.contains("/glyph/")) return icon;
        String n = icon.substring(k + 1).replace(".png", "").replace(".svg", "");
        String[][] m = {{"building", "office"}, {"ship", "package"}, {"plus", "hospital"}, {"user", "shield"},
                {"leaf", "seedling"}, {"paw", "dog"}, {"users", "family"}, {"home", "house"}, {"sun", "sparkles"},
                {"box", "package"}, {"bolt", "sparkles"}};
        // The first matching alias wins. A name with no alias keeps its own base name.
        for (String[] e : m) if (e[0].equals(n)) { n = e[1]; break; }
        return "/static/img/3d/" + n + ".png";
    }

    /** Split a price label into [prefix, amount, unit]. */
    static String[] splitPrice(String label) {
        // Null is treated as empty, and then all three parts come back as "".
        label = label == null ? "" : label.trim();
        String prefix = "";
        for (String p : new String[]{"From ", "Shuru ", "Contribution ", "Price "}) {
            // Case-sensitive. Only the first matching prefix is removed, and it is kept without
            // its trailing space.
            if (label.startsWith(p)) { prefix = p.trim(); label = label.substring(p.length()).trim(); break; }
        }
        String unit = "";
        int slash = label.lastIndexOf(" /");
        // Requires " /" after at least one character. For example, "From Rs 1,200 / month" becomes
        // ["From", "Rs 1,200", "/ month"].
        if (slash > 0) { unit = label.substring(slash + 1).trim(); label = label.substring(0, slash).trim(); }
        else {
            // Used only when there is no " /". For example, "2.5% of premium" becomes amount
            // "2.5%" with unit "of premium".
            java.util.regex.Matcher pm = java.util.regex.Pattern.compile("^([\\d.,]+%)\\s+(.+)$").matcher(label);
            if (pm.find()) { unit = pm.group(2); label = pm.group(1); }
        }
        return new String[]{prefix, label, unit};
    }

    private View planCard(JSONObject it) {
        // "idcard" styled entries get their own card layout.
        if ("idcard".equals(it.optString("style"))) return idCard(it);

        // The palette slot cycles through Ui.VIVID by planN. Only non-idcard cards reach this
        // line, so idcard entries never advance the cycle.
        int accent = parseColor(it.optString("color"), Ui.VIVID[planN % Ui.VIVID.length]);
        int deep = parseColor(it.optString("color2"), mix(accent, 0xFFFFFFFF, 0.30f));
        // This is incremented even when "color" is set, so the palette index counts every standard
        // card built, not only the uncoloured ones.
        planN++;
        int tone = Ui.dark ? mix(deep, 0xFFFFFFFF, 0.35f) : accent;

        FrameLayout wrap = new FrameLayout(this);
        // Clipping is off so the card's 6 dp elevation shadow can draw past the wrapper's bounds.
        // The card's 2 dp top and 8 dp bottom margins leave room for that shadow.
        wrap.setClipChildren(false); wrap.setClipToPadding(false);
        FrameLayout card = new FrameLayout(this);
        card.setBackground(Ui.press(this, Ui.round(this, Ui.CARD, 22,
                Ui.dark ? mix(accent, Ui.CARD, 0.55f) : parseColor(it.optString("edge"), Ui.LINE)), 22));
        // Outline clipping trims the hero gradient and the ribbon to the card's 22-radius rounded
        // shape. The ribbon's 22 corner value matches that radius.
        card.setElevation(Ui.dp(this, 6)); card.setClipToOutline(true);
        LinearLayout v = Ui.col(this);

        // Hero: gradient background with ribbon, category, title, price and symbol
        LinearLayout hero = Ui.col(this);
        int soft = parseColor(it.optString("tint"), mix(accent, 0xFFFFFFFF, 0.9f));
        int h1 = Ui.dark ? mix(accent, Ui.CARD, 0.62f) : mix(soft, accent, 0.10f);
        int h2 = Ui.dark ? mix(deep, Ui.CARD, 0.78f) : mix(soft, 0xFFFFFFFF, 0.55f);
        int fg = Ui.dark ? 0xFFFFFFFF : Ui.INK;
        hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{h1, h2}));
        hero.setPadding(0, 0, 0, Ui.dp(this, 14));

        // Top ribbon: Takaful / Conventional, plus an optional badge on the right
        LinearLayout ribrow = Ui.row(this); ribrow.setGravity(Gravity.TOP);
        String line = it.optString("line");
        // Only the exact value "takaful" selects the Takaful ribbon and the "See plan" call to
        // action. A missing or different "line" falls back to Conventional and "Get a quote".
        String lbl = "takaful".equals(line) ? "\u262a Takaful" : "Conventional";
        TextView rib = Ui.text(this, lbl, 11, 0xFFFFFFFF, Ui.BLACK);
        rib.setSingleLine(true);
        rib.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 7));
        GradientDrawable rg = new GradientDrawable();
        rg.setColor(Ui.dark ? mix(accent, Ui.CARD, 0.25f) : accent);
        rg.setCornerRadii(radii(22, 0, 16, 0));
        rib.setElevation(Ui.dp(this, 2));
        rib.setBackground(rg); ribrow.addView(rib);
        ribrow.addView(new View(this), Ui.weight(1));
        if (!it.optString("badge").isEmpty()) {
            TextView b = Ui.text(this, it.optString("badge"), 10.5f,
                    Ui.dark ? 0xFFFFFFFF : tone, Ui.BOLD);
            b.setSingleLine(true); b.setLetterSpacing(0.04f);
            b.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
            b.setBackground(Ui.round(this, Ui.dark ? 0x30ffffff : 0xFFFFFFFF, 99,
                    Ui.dark ? 0x5affffff : mix(accent, 0xFFFFFFFF, 0.65f)));
            ribrow.addView(b); Ui.margins(this, b, 0, 10, 12, 0);
        }
        hero.addView(ribrow, Ui.match());

        // Category + title/price (left) | ring with 3D symbol (right)
        LinearLayout crow = Ui.row(this); crow.setGravity(Gravity.CENTER_VERTICAL);
        crow.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 12), 0);
        LinearLayout left = Ui.col(this);
        if (!it.optString("cat").isEmpty()) {
            // Locale.ROOT keeps uppercasing the same on every device, whatever the user's
            // locale-specific case rules are.
            TextView cat = Ui.text(this, it.optString("cat").toUpperCase(Locale.ROOT), 10,
                    Ui.dark ? 0xd7ffffff : tone, Ui.BOLD);
            cat.setLetterSpacing(0.10f); cat.setSingleLine(true);
            cat.setEllipsize(TextUtils.TruncateAt.END);
            left.addView(cat, Ui.match());
        }
        TextView ttl = Ui.text(this, it.optString("title"), 17, fg, Ui.BLACK);
        ttl.setMaxLines(2); ttl.setEllipsize(TextUtils.TruncateAt.END);
        ttl.setLetterSpacing(-0.01f);
        left.addView(ttl, Ui.match()); Ui.margins(this, ttl, 0, 2, 0, 0);
        // Price block: optional prefix line, highlighted amount, smaller muted suffix.
        String[] pp = splitPrice(it.optString("price", ""));
        // No price block is drawn unless the middle part is non-empty. A prefix or suffix alone is
        // never shown.
        if (!pp[1].isEmpty()) {
            if (!pp[0].isEmpty()) {
                TextView from = Ui.text(this, pp[0].toUpperCase(Locale.ROOT), 9.5f,
                        Ui.dark ? 0xc8ffffff : Ui.MUTED, Ui.BOLD);
                from.setLetterSpacing(0.08f);
                left.addView(from); Ui.margins(this, from, 0, 8, 0, 0);
            }
            SpannableStringBuilder pr = new SpannableStringBuilder(pp[1]);
            pr.setSpan(new ForegroundColorSpan(Ui.dark ? Ui.pc("#FDE68A") : tone), 0, pr.length(), 0);
            if (!pp[2].isEmpty()) {
                // s points at the space before the suffix, so the space is also muted and shrunk.
                // At 0.62 of 21 sp, the suffix renders at about 13 sp.
                int s = pr.length();
                pr.append(" ");
                pr.append(pp[2]);
                pr.setSpan(new ForegroundColorSpan(
                        Ui.dark ? 0xd2ffffff : Ui.MUTED), s, pr.length(), 0);
                pr.setSpan(new RelativeSizeSpan(0.62f), s, pr.length(), 0);
            }
            TextView price = Ui.text(this, "", 21, fg, Ui.BLACK);
            price.setText(pr); price.setSingleLine(true);
            price.setEllipsize(TextUtils.TruncateAt.END);
            left.addView(price, Ui.match());
        }
        crow.addView(left, Ui.weight(1));

        // Ring: gradient disc with a stroke, with the 3D symbol centered on top
        FrameLayout sym = new FrameLayout(this);
        View ring = new View(this);
        GradientDrawable rg2 = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.dark ? 0x78ffffff : 0xFFFFFFFF,
                        Ui.dark ? 0x1effffff : mix(accent, 0xFFFFFFFF, 0.80f)});
        rg2.setShape(GradientDrawable.OVAL);
        rg2.setStroke(Ui.dp(this, 1),
                Ui.dark ? 0x6effffff : mix(accent, 0xFFFFFFFF, 0.65f));
        ring.setBackground(rg2);
        // The 82 dp ring and the 62 dp symbol are centered in an 88 dp box, which leaves a 3 dp
        // margin around the ring.
        sym.addView(ring, new FrameLayout.LayoutParams(
                Ui.dp(this, 82), Ui.dp(this, 82), Gravity.CENTER));
        ImageView ico = new ImageView(this);
        Images.load(ico, art3d(it), Ui.dp(this, 80));
        ico.setElevation(Ui.dp(this, 4));
        sym.addView(ico, new FrameLayout.LayoutParams(
                Ui.dp(this, 62), Ui.dp(this, 62), Gravity.CENTER));
        crow.addView(sym, Ui.lp(Ui.dp(this, 88), Ui.dp(this, 88)));
        Ui.margins(this, sym, 8, 0, 0, 0);
        hero.addView(crow, Ui.match());
        v.addView(hero, Ui.match());

        // Body: key spec line and a short benefit list.
        LinearLayout text = Ui.col(this);
        text.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));

        JSONArray lines = it.optJSONArray("lines");
        if (lines != null && lines.length() > 0) {
            // First line is shown as the key spec
            TextView spec = Ui.text(this, lines.optString(0), 12, Ui.MUTED, Ui.MED);
            spec.setMaxLines(2);
            spec.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(spec, Ui.match());
        }

        // Benefits come from "feats"; without them the remaining "lines" are used.
        // At most four are shown.
        List<String> feats = new ArrayList<>();
        JSONArray explicit = it.optJSONArray("feats");
        if (explicit != null) {
            for (int i = 0; i < explicit.length(); i++) {
                if (!explicit.optString(i).trim().isEmpty()) {
                    feats.add(explicit.optString(i).trim());
                }
            }
        }
        // This fallback runs only when "feats" is missing or every entry is blank after trimming.
        // It starts at index 1 because lines[0] is already shown as the key spec. Unlike "feats",
        // these entries are neither trimmed nor filtered for blanks.
        if (feats.isEmpty() && lines != null) {
            for (int i = 1; i < lines.length(); i++) feats.add(lines.optString(i));
        }
        if (!feats.isEmpty()) {
            TextView head = Ui.text(this, "Benefits", 12.5f, Ui.INK, Ui.BLACK);
            text.addView(head);
            Ui.margins(this, head, 0, 8, 0, 2);

            // Only the first four benefits are shown. "See more" appears whenever there is at
            // least one benefit, even if none are hidden.
            for (int i = 0; i < feats.size() && i < 4; i++) {
                LinearLayout featRow = Ui.row(this);
                featRow.setGravity(Gravity.CENTER_VERTICAL);
                View dot = new View(this);
                dot.setBackground(Ui.round(this, tone, 99, 0));
                featRow.addView(dot, Ui.lp(Ui.dp(this, 6), Ui.dp(this, 6)));

                TextView b = Ui.text(this, feats.get(i), 12.5f, Ui.INK2, Ui.MED);
                b.setSingleLine(true);
                b.setEllipsize(TextUtils.TruncateAt.END);
                featRow.addView(b, Ui.weight(1));
                Ui.margins(this, b, 8, 0, 0, 0);

                text.addView(featRow, Ui.match());
                Ui.margins(this, featRow, 0, 4, 0, 0);
            }
            TextView more = Ui.text(this, "See more\u2026", 12.5f, tone, Ui.BOLD);
            text.addView(more); Ui.margins(this, more, 0, 6, 0, 0);
        }

        v.addView(text, Ui.match());

        // The body view is kept as the wrapper's tag.
        wrap.setTag(text);

        // CTA directly under the body.
        TextView plan = Ui.text(this, ("takaful".equals(line) ? "See plan" : "Get a quote") + "  \u203a", 14, tone, Ui.BLACK);
        plan.setGravity(Gravity.CENTER);
        plan.setBackgroundColor(Ui.dark ? mix(accent, Ui.CARD, 0.78f) : mix(accent, 0xFFFFFFFF, 0.86f));
        // -1 is the value of MATCH_PARENT, so the call to action spans the full card width at a
        // fixed 46 dp height.
        v.addView(plan, Ui.lp(-1, Ui.dp(this, 46)));

        // Rail cards fill the available height; other cards wrap their content.
        card.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                railPlan ? ViewGroup.LayoutParams.MATCH_PARENT
                         : ViewGroup.LayoutParams.WRAP_CONTENT));
        card.setOnClickListener(new View.OnClickListener() {
            // The listener captures it, so the parameter must stay effectively final. Reassigning
            // it anywhere in this method would stop this from compiling.
            @Override public void onClick(View x) { go(it.optString("href")); }
        });
        // This uses the raw "price" string, not the split parts, so spoken text can differ from
        // what is drawn.
        card.setContentDescription(it.optString("title") + ". " + it.optString("price"));
        // railPlan is read while the card is built, so it must be set before planCard is called.
        // Changing it later does not resize existing cards.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                railPlan ? ViewGroup.LayoutParams.MATCH_PARENT
                         : ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, Ui.dp(this, 2), 0, Ui.dp(this, 8));
        wrap.addView(card, cardLp);
        return wrap;
    }

    /**
     * Builds one plan card from a JSON item and returns the outer wrapper; the body column is
     * stored as the wrapper's tag. Each call increments planN.
     */
    private View idCard(final JSONObject it) {
        // Every colour key is optional; a missing or unparsable value falls back to the brand blue
        // or to a mix derived from c.
        int c = parseColor(it.optString("color"), Ui.pc("#1D5BD8"));
        int c2 = parseColor(it.optString("color2"), mix(c, 0xFFFFFFFF, 0.30f));
        int tint = parseColor(it.optString("tint"), mix(c, 0xFFFFFFFF, 0.92f));
        planN++;

        // Outer wrapper gives room for the shadow + border.
        FrameLayout card = new FrameLayout(this);
        card.setClipChildren(false); card.setClipToPadding(false);
        FrameLayout face = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                Ui.dark ? new int[]{Ui.pc("#132040"), Ui.pc("#0F1A30")}
                           : new int[]{0xFFFFFFFF, tint});
        bg.setCornerRadius(Ui.dp(this, 22)); bg.setStroke(Ui.dp(this, 1), Ui.dark ? Ui.pc("#22304D") : parseColor(it.optString("edge"), mix(c, 0xFFFFFFFF, 0.75f)));
        face.setBackground(Ui.press(this, bg, 24));
        // Clipping to the outline keeps the full-bleed hero photo inside the face's edges.
        face.setElevation(Ui.dp(this, 6)); face.setClipToOutline(true);
        LinearLayout col = Ui.col(this);

        // ── Hero ── full-bleed product photo (or icon) with a diagonal ribbon on the left.
        int heroH = Ui.dp(this, 112);
        // Shares the "tint" key with the face gradient, but its fallback is mixed at 0.90 instead
        // of 0.92.
        FrameLayout hero = new FrameLayout(this); hero.setBackgroundColor(parseColor(it.optString("tint"), mix(c, 0xFFFFFFFF, 0.90f)));
        ImageView pic = new ImageView(this); pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String heroUrl = it.optString("img");
        if (!heroUrl.isEmpty()) Images.load(pic, heroUrl, Ui.dp(this, 420));
        else if (!it.optString("icon").isEmpty()) { pic.setScaleType(ImageView.ScaleType.FIT_CENTER); pic.setPadding(Ui.dp(this,120), Ui.dp(this,30), Ui.dp(this,30), Ui.dp(this,30)); Images.load(pic, it.optString("icon"), Ui.dp(this,120)); }
        hero.addView(pic, new FrameLayout.LayoutParams(-1, -1));
        // Gradient diagonal ribbon on the LEFT carrying the plan kind
        FrameLayout ribbon = new FrameLayout(this); ribbon.setClipChildren(false);
        ribbon.setBackground(new android.graphics.drawable.Drawable() {
            final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(android.graphics.Canvas cv) {
                android.graphics.Rect b = getBounds();
                // Rebuilt on every draw because the gradient spans the current bounds height, from
                // c2 at the top to c at the bottom.
                p.setShader(new LinearGradient(0, 0, 0, b.height(), c2, c, Shader.TileMode.CLAMP));
                android.graphics.Path pa = new android.graphics.Path();
                // Trapezoid, full width along the top and 62% of it along the bottom, e.g. the
                // 72dp ribbon narrows to about 44.6dp at its foot.
                pa.moveTo(0,0); pa.lineTo(b.width(),0); pa.lineTo(b.width()*0.62f, b.height()); pa.lineTo(0, b.height()); pa.close();
                cv.drawPath(pa, p);
            }
            @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(android.graphics.ColorFilter f){p.setColorFilter(f);}
            @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;}
        });
        TextView prodTxt = Ui.text(this, it.optString("kind", "Plan"), 12.5f, 0xFFFFFFFF, Ui.BLACK);
        // Rotated -90 so the label reads bottom to top; its 112x26dp box turns into 26 wide by 112
        // tall, matching the 112dp hero height.
        prodTxt.setSingleLine(true); prodTxt.setGravity(Gravity.CENTER); prodTxt.setRotation(-90);
        prodTxt.setShadowLayer(2f, 0, 1, Color.argb(60,0,0,0));
        FrameLayout.LayoutParams ptl = new FrameLayout.LayoutParams(Ui.dp(this,112), Ui.dp(this,26), Gravity.CENTER);
        // The negative margin pulls the text toward the wider left part of the ribbon; the ribbon
        // does not clip children, so the overhang still draws.
        ptl.leftMargin = -Ui.dp(this,14);
        ribbon.addView(prodTxt, ptl);
        hero.addView(ribbon, new FrameLayout.LayoutParams(Ui.dp(this,72), -1));
        // brand lockup (top-right over the art)
        {
            LinearLayout lock = Ui.row(this); lock.setPadding(Ui.dp(this,6), Ui.dp(this,4), Ui.dp(this,9), Ui.dp(this,4));
            lock.setBackground(Ui.round(this, Color.argb(235,255,255,255), 11, 0));
            ImageView lmark = new ImageView(this); Images.load(lmark, "/static/app/app-192.png", Ui.dp(this,22));
            lock.addView(lmark, Ui.lp(Ui.dp(this,20), Ui.dp(this,20)));
            LinearLayout ltxt = Ui.col(this); ltxt.addView(Ui.text(this,"My Digital", 8.5f, Ui.MUTED, Ui.BOLD)); ltxt.addView(Ui.text(this,"Umbrella", 10.5f, c, Ui.BLACK));
            lock.addView(ltxt); Ui.margins(this, ltxt, 5,0,0,0);
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(-2,-2, Gravity.TOP|Gravity.END);
            llp.setMargins(0, Ui.dp(this,10), Ui.dp(this,10), 0); hero.addView(lock, llp);
        }
        // optional badge (bottom-right)
        {
            String badge = it.optString("badge");
            if (!badge.isEmpty()) {
                TextView bd = Ui.text(this, badge, 10.5f, 0xFFFFFFFF, Ui.BLACK);
                bd.setSingleLine(true); bd.setPadding(Ui.dp(this,10), Ui.dp(this,4), Ui.dp(this,10), Ui.dp(this,4));
                bd.setBackground(Ui.round(this, c, 99, 0));
                FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
                bl.setMargins(0,0,Ui.dp(this,10),Ui.dp(this,10));
                hero.addView(bd, bl);
            }
        }
        col.addView(hero, Ui.lp(-1, heroH));

        // ── Body ──
        LinearLayout cardBody = Ui.col(this); cardBody.setPadding(Ui.dp(this,14), Ui.dp(this,10), Ui.dp(this,14), Ui.dp(this,12));
        // Plan name + gold accent mark
        LinearLayout nameRow = Ui.row(this); nameRow.setGravity(Gravity.TOP);
        int iInk = Ui.pc(Ui.dark ? "#E8EEFA" : "#0B1B3F");
        int iInkM = Ui.pc(Ui.dark ? "#9FB0CC" : "#5B6B86");
        TextView pname = Ui.text(this, it.optString("title"), 16f, iInk, Ui.BLACK); pname.setMaxLines(2); pname.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(pname, Ui.weight(1));
        View mark = new View(this); GradientDrawable gm = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Ui.pc("#F3D27A"), Ui.pc("#C9A23C")});
        gm.setCornerRadius(Ui.dp(this,5)); mark.setBackground(gm);
        nameRow.addView(mark, Ui.lp(Ui.dp(this,32), Ui.dp(this,24))); Ui.margins(this, mark, 10, 2, 0, 0);
        cardBody.addView(nameRow, Ui.match());
        // ── Spec grid (display-only), up to two label/value cells ──
        JSONArray infoA = it.optJSONArray("fields");
        if (infoA != null && infoA.length() > 0) {
            android.widget.GridLayout info = new android.widget.GridLayout(this);
            info.setColumnCount(2);
            // At most two cells. A malformed row (not an array, or fewer than two entries) is
            // skipped, and a third row never takes its place.
            int n = Math.min(infoA.length(), 2);
            for (int ii = 0; ii < n; ii++) {
                JSONArray rr = infoA.optJSONArray(ii); if (rr == null || rr.length() < 2) continue;
                LinearLayout cellC = Ui.col(this);
                // Locale.ROOT keeps upper-casing independent of the device language, e.g. a
                // Turkish locale would otherwise change how "i" is upper-cased.
                TextView kk = Ui.text(this, rr.optString(0).toUpperCase(Locale.ROOT), 9.5f, iInkM, Ui.BOLD); kk.setLetterSpacing(0.06f);
                cellC.addView(kk);
                TextView vv = Ui.text(this, rr.optString(1), 12.5f, iInk, Ui.BOLD); vv.setMaxLines(2); vv.setEllipsize(TextUtils.TruncateAt.END);
                cellC.addView(vv);
                // Column weight 1 with width 0 splits the row into two equal columns; UNDEFINED
                // rows let cells flow left to right, two per row.
                android.widget.GridLayout.LayoutParams gp = new android.widget.GridLayout.LayoutParams(android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED), android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f));
                gp.width = 0; gp.setMargins(0, Ui.dp(this,8), Ui.dp(this,10), 0);
                info.addView(cellC, gp);
            }
            cardBody.addView(info, Ui.match());
        }
        JSONArray feats = it.optJSONArray("feats");
        if (feats != null && feats.length() > 0) {
            TextView covLbl = Ui.text(this, "BENEFITS", 9.5f, iInkM, Ui.BOLD); covLbl.setLetterSpacing(0.06f); cardBody.addView(covLbl);
            Ui.margins(this, covLbl, 0, 6, 0, 0);
            // Only the first two benefits are shown; an empty entry still gets a dot.
            for (int k = 0; k < Math.min(feats.length(), 2); k++) {
                LinearLayout fr = Ui.row(this);
                View dot = new View(this); dot.setBackground(Ui.round(this, c, 99, 0));
                fr.addView(dot, Ui.lp(Ui.dp(this,6), Ui.dp(this,6)));
                TextView ft = Ui.text(this, feats.optString(k), 12.5f, Ui.pc(Ui.dark ? "#C9D5EE" : "#24365E"), Ui.MED); ft.setSingleLine(true); ft.setEllipsize(TextUtils.TruncateAt.END);
                fr.addView(ft, Ui.weight(1)); Ui.margins(this, ft, 8, 0, 0, 0); cardBody.addView(fr, Ui.match()); Ui.margins(this, fr, 0, 3, 0, 0);
            }
        }
        // divider + price + arrow
        View div = new View(this); div.setBackgroundColor(Ui.dark ? Ui.pc("#22304D") : Ui.pc("#C9D6EE")); cardBody.addView(div, Ui.lp(-1, Ui.dp(this,1)));
        Ui.margins(this, div, 0, 8, 0, 8);
        LinearLayout prow = Ui.row(this);
        // splitPrice must return at least three non-null parts: an optional label, the amount and
        // an optional suffix.
        String[] parts = splitPrice(it.optString("price",""));
        // Left: optional label over the price text
        LinearLayout priceCol = Ui.col(this);
        if (!parts[0].isEmpty()) priceCol.addView(Ui.text(this, parts[0], 10.5f, iInkM, Ui.BOLD));
        // With no amount part, the raw "price" string is shown unchanged. In dark mode the colour
        // is lightened so it stays readable.
        TextView pr = Ui.text(this, parts[1].isEmpty()? it.optString("price") : (parts[1]+(parts[2].isEmpty()?"":" "+parts[2])), 18f, Ui.dark?mix(c,0xFFFFFFFF,0.45f):c, Ui.BLACK);
        pr.setSingleLine(true); pr.setEllipsize(TextUtils.TruncateAt.END);
        priceCol.addView(pr);
        prow.addView(priceCol, Ui.weight(1));
        // Right: a filled pill "Get covered →" so price + CTA read as one
        TextView cta = Ui.text(this, ("takaful".equals(it.optString("line")) ? "See plan" : "Get covered") + "  \u2192", 13f, 0xFFFFFFFF, Ui.BLACK);
        cta.setPadding(Ui.dp(this,14), Ui.dp(this,9), Ui.dp(this,14), Ui.dp(this,9));
        GradientDrawable pill = new GradientDrawable(); pill.setColor(c); pill.setCornerRadii(radii(12,12,12,4)); cta.setBackground(pill);
        prow.addView(cta); cardBody.addView(prow, Ui.match());
        col.addView(cardBody, Ui.match());
        card.setTag(cardBody);   // keep the cardBody column on the wrapper

        // ── Face click ──
        face.addView(col, new FrameLayout.LayoutParams(-1, railPlan ? -1 : -2));
        face.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(it.optString("href")); } });
        // Missing title or price still leaves the ". " joiner in the spoken text.
        face.setContentDescription(it.optString("title") + ". " + it.optString("price"));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-1, railPlan ? -1 : -2);
        // The 8dp bottom margin leaves space under the face for its elevation shadow.
        flp.setMargins(0, Ui.dp(this,2), 0, Ui.dp(this,8));
        card.addView(face, flp);
        return card;
    }

     private Drawable angled(final int color) { final int off = Ui.dp(this, 22);
        return new Drawable() { final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(android.graphics.Canvas cv){ android.graphics.Rect b=getBounds(); android.graphics.Path pa=new android.graphics.Path(); pa.moveTo(b.left,b.top); pa.lineTo(b.right,b.top); pa.lineTo(b.right-off,b.bottom); pa.lineTo(b.left,b.bottom); pa.close(); p.setColor(color); cv.drawPath(pa,p); }
            @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(android.graphics.ColorFilter f){p.setColorFilter(f);}
            @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;} };
    }

    /**
     * Draw order matters: an offset shadow copy first, then the gradient fill, then the outline on
     * top.
     */
    private Drawable shield(final int border) {
        final float sw = Ui.dp(this, 2.5f);
        return new Drawable() { final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            android.graphics.Path shape(android.graphics.Rect b, float dy) {
                // a classic umbrella-shield: rounded crown, flat shoulders, tapering to a point
                float w = b.width() - sw * 2, h = b.height() - sw * 2 - Ui.dp(ScreenActivity.this, 3), l = b.left + sw, t = b.top + sw + dy, r = l + w;
                android.graphics.Path pa = new android.graphics.Path();
                pa.moveTo(l + w * 0.5f, t);                                  // top centre
                pa.lineTo(r, t + h * 0.16f);                                 // crown right
                pa.lineTo(r, t + h * 0.45f);                                 // right shoulder
                pa.cubicTo(r, t + h * 0.74f, l + w * 0.76f, t + h * 0.92f,   // right side curving in
                       l + w * 0.5f, t + h);                                 // to the point
                pa.cubicTo(l + w * 0.24f, t + h * 0.92f, l, t + h * 0.74f, l, t + h * 0.45f); // left side
                pa.lineTo(l, t + h * 0.16f); pa.close(); return pa;
            }
            @Override public void draw(android.graphics.Canvas cv){
                // The previous draw ended in STROKE mode with an outline colour, so shader and
                // style are reset before the shadow fill.
                android.graphics.Rect b=getBounds(); p.setShader(null); p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(Color.argb(90,0x0B,0x1F,0x4D)); cv.drawPath(shape(b, Ui.dp(ScreenActivity.this,3)), p); // shadow
                android.graphics.Path shp = shape(b, 0);
                p.setShader(new LinearGradient(0,b.top,0,b.bottom, 0xFFFFFFFF, Ui.pc("#DCE7FF"), Shader.TileMode.CLAMP)); // 3D shade
                cv.drawPath(shp, p); p.setShader(null);
                p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(sw); p.setColor(border); cv.drawPath(shp, p); // outline
            }
            @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(android.graphics.ColorFilter f){p.setColorFilter(f);}
            @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;} };
    }

    /** Doctor card with initial avatar, optional badge chip, meta lines, Book button and 3D tilt. */
    private View doctorCard(final JSONObject it) {
        LinearLayout card = Ui.col(this);
        card.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14));
        // avatar + specialty chip row
        LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
        TextView av = Ui.text(this, initial(it.optString("title")), 20, 0xFFFFFFFF, Ui.BLACK); av.setGravity(Gravity.CENTER);
        // Per-doctor gradient derived from name.
        int hueBase = Math.abs(it.optString("title").hashCode()) % 60;
        av.setBackground(Ui.gradient(this,
                Color.HSVToColor(new float[]{195f + hueBase, 0.55f, 0.75f}),
                Color.HSVToColor(new float[]{(hueBase + 235) % 360, 0.60f, 0.55f}), 16));
        row.addView(av, Ui.lp(Ui.dp(this,52), Ui.dp(this,52)));
        row.addView(new View(this), Ui.weight(1));
        // Shown whenever the key exists, even with an empty value, unlike the plan card, which
        // skips an empty badge.
        if (it.has("badge")) row.addView(Ui.chip(this, "\u25cf " + it.optString("badge"), Ui.BRAND_D, Ui.BRAND_T));
        card.addView(row, Ui.match());
        // name (single line)
        TextView nm = Ui.text(this, it.optString("title"), 15, Ui.INK, Ui.BOLD);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(nm, Ui.match());
        Ui.margins(this, nm, 0, 10, 0, 0);
        // meta lines (single line; first in brand colour, PKR lines emphasised)
        JSONArray lines = it.optJSONArray("lines");
        if (lines != null) for (int i=0;i<lines.length();i++) {
            String ln = lines.optString(i);
            // The first line is bold in the brand colour; later lines containing "PKR" are bold
            // ink, and all others are muted regular.
            TextView t = Ui.text(this, ln, i==0?13:12.5f, i==0?Ui.BRAND_D:(ln.contains("PKR")?Ui.INK:Ui.MUTED), i==0?Ui.BOLD:(ln.contains("PKR")?Ui.BOLD:Ui.REG));
            t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(t, Ui.match());
        }
        // ── CTA button; the card handles the tap ──
        TextView btn = Ui.button(this, it.optString("cta", "Book"), "primary");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.7f);
        btn.setMinHeight(Ui.dp(this, 36));
        btn.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
        // Without this the button would consume the tap, and the card's listener, which opens
        // href, would never fire.
        btn.setClickable(false); // tap routes to href
        card.addView(btn, Ui.match());
        Ui.margins(this, btn, 0, 10, 0, 0);

        // Click + 3D tilt
        Ui.card(this, card);
        card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(it.optString("href")); } });
        Ui.tilt3d(card, card, 6f);
        return card;
    }

    private View docProfileCard(JSONObject c) {
        boolean big = c.optBoolean("big");
        LinearLayout card = Ui.col(this);
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        head.setBackground(Ui.gradient(this, Ui.pc("#2F86F6"),
                Ui.pc("#0B3AA8"), 0));
        // Photo when present, else an initials medallion.
        int av = Ui.dp(this, big ? 84 : 60);
        String title = c.optString("title");
        if (!c.optString("img").isEmpty()) {
            android.widget.ImageView iv = new android.widget.ImageView(this);
            iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            android.graphics.drawable.GradientDrawable ovl = new android.graphics.drawable.GradientDrawable();
            ovl.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            ovl.setColor(Color.WHITE);
            iv.setBackground(ovl);
            // The oval background is the outline here, so the photo is clipped to a circle.
            iv.setClipToOutline(true);
            // Decode at twice the displayed size rather than full-size.
            Images.load(iv, c.optString("img"), av * 2);
            head.addView(iv, Ui.lp(av, av));
        } else {
            TextView ava = Ui.text(this,
                    initial(title.replace("Dr. ", "")),
                    big ? 30 : 22, Color.WHITE, Ui.BLACK);
            ava.setGravity(Gravity.CENTER);
            GradientDrawable ag = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Ui.pc("#FCD34D"), Ui.pc("#047857")});
            ag.setShape(GradientDrawable.OVAL);
            ag.setStroke(Ui.dp(this, 3), Color.WHITE);
            ava.setBackground(ag);
            head.addView(ava, Ui.lp(av, av));
        }
        LinearLayout tcol = Ui.col(this);
        tcol.setPadding(Ui.dp(this, 12), 0, 0, 0);
        TextView tt = Ui.text(this, title, big ? 21 : 17, Color.WHITE, Ui.BOLD);
        tt.setMaxLines(2);
        tcol.addView(tt, Ui.match());
        if (!c.optString("spec").isEmpty()) {
            tcol.addView(Ui.text(this, c.optString("spec"), 13.5f,
                    Color.argb(235, 255, 255, 255), Ui.BOLD), Ui.match());
        }
        String veri = c.optString("verified");
        if (!veri.isEmpty()) {
            // The check is case-sensitive. "Doctor verified" shows green, "Not verified" shows
            // amber, and "Verified" also shows amber because it lacks the lowercase word.
            boolean ok = veri.contains("verified") && !veri.contains("Not");
            TextView vb = Ui.chip(this, veri,
                    ok ? Ui.pc("#047857") : Ui.pc("#92400E"),
                    Ui.pc(ok ? "#DCFCE7" : "#FEF3C7"));
            tcol.addView(vb, Ui.lp(-2, -2));
            Ui.margins(this, vb, 0, 5, 0, 0);
        }
        head.addView(tcol, Ui.weight(1));
        card.addView(head, Ui.match());

        LinearLayout inner = Ui.col(this);
        inner.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 14));
        if (!c.optString("qual").isEmpty())
            inner.addView(Ui.text(this, c.optString("qual"), 13, Ui.MUTED, Ui.REG), Ui.match());
        JSONArray meta = c.optJSONArray("meta");
        if (meta != null) for (int i = 0; i < meta.length(); i++) {
            TextView mt = Ui.text(this, meta.optString(i), 13, Ui.INK2, Ui.BOLD);
            inner.addView(mt, Ui.match());
            Ui.margins(this, mt, 0, 4, 0, 0);
        }
        JSONArray modes = c.optJSONArray("modes");
        if (modes != null && modes.length() > 0) {
            StringBuilder ml = new StringBuilder();
            // Modes are joined on one line, separated by three spaces.
            for (int i = 0; i < modes.length(); i++) ml.append(i > 0 ? "   " : "").append(modes.optString(i));
            TextView mb = Ui.text(this, ml.toString(), 12.5f, Ui.BRAND_D, Ui.BOLD);
            mb.setBackground(Ui.round(this, Ui.BRAND_T, 12, 0));
            mb.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
            inner.addView(mb, Ui.match());
            Ui.margins(this, mb, 0, 8, 0, 0);
        }
        JSONArray fees = c.optJSONArray("fees");
        if (fees != null && fees.length() > 0) {
            LinearLayout row = Ui.row(this);
            for (int i = 0; i < fees.length(); i++) {
                // Each fee is a [label, value] pair. Entries that aren't arrays are skipped, and
                // the label is upper-cased.
                JSONArray f = fees.optJSONArray(i);
                if (f == null) continue;
                LinearLayout cell = Ui.col(this);
                cell.addView(Ui.text(this, f.optString(0).toUpperCase(), 10.5f, Ui.MUTED, Ui.BOLD));
                cell.addView(Ui.text(this, f.optString(1), big ? 19 : 16.5f, Ui.BRAND_D, Ui.BLACK));
                row.addView(cell, Ui.weight(1));
            }
            inner.addView(row, Ui.match());
            Ui.margins(this, row, 0, 10, 0, 0);
        }
        if (!c.optString("slots").isEmpty()) {
            TextView sl = Ui.text(this, c.optString("slots"), 12.5f,
                    Ui.pc("#065F46"), Ui.BOLD);
            inner.addView(sl, Ui.match());
            Ui.margins(this, sl, 0, 8, 0, 0);
        }
        final String href = c.optString("href", "");
        // The text "null" is treated like a missing href, since a JSON null reads back as that
        // string.
        if (!c.optString("cta").isEmpty() && !href.isEmpty() && !"null".equals(href)) {
            // Not clickable on its own: the whole card handles the click.
            TextView cta = Ui.button(this, c.optString("cta"), "primary");
            cta.setClickable(false);
            inner.addView(cta, Ui.match());
            Ui.margins(this, cta, 0, 12, 0, 0);
        }
        card.addView(inner, Ui.match());
        Ui.card(this, card);
        card.setClipToOutline(true);              // photo square corners never leak past card
        card.setElevation(Ui.dp(this, 6)); // stand off the page so the 3D tilt reads
        if (!href.isEmpty() && !"null".equals(href))
            card.setOnClickListener(v -> go(href));
        // Subtle 3D tilt on the profile card itself.
        Ui.tilt3d(card, card, 5f);
        return card;
    }

    private View quoteCard(JSONObject q) {
        LinearLayout card = Ui.col(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        card.addView(Ui.text(this, "★★★★★", 14, Ui.GOLD, Ui.BOLD));
        JSONArray lines = q.optJSONArray("lines");
        // Only the first entry of "lines" is shown, capped at seven lines. A missing array leaves
        // the body empty.
        TextView body = Ui.text(this, lines != null ? lines.optString(0) : "", 13.5f, Ui.INK2, Ui.REG);
        body.setMaxLines(7);
        card.addView(body, Ui.match());
        Ui.card(this, card);
        return card;
    }

    /** "Brand mark × partner" co-brand lockup. */
    private void drawCobrand(JSONObject cob) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 8));
        row.setBackground(Ui.round(this, Ui.CARD, 99, Ui.LINE));
        row.setElevation(Ui.dp(this, 3));
        android.widget.ImageView logo = new android.widget.ImageView(this);
        // The logo mark follows the current theme, with the blue mark on dark.
        logo.setImageResource(Ui.dark ? R.drawable.logo_mark_blue : R.drawable.logo_mark_light);
        row.addView(logo, Ui.lp(Ui.dp(this, 34), Ui.dp(this, 34)));
        row.addView(Ui.text(this, "  ×  ", 15, Ui.MUTED, Ui.BLACK));
        if (!cob.optString("logo").isEmpty()) {
            android.widget.ImageView pl = new android.widget.ImageView(this);
            pl.setAdjustViewBounds(true);
            Images.load(pl, cob.optString("logo"), Ui.dp(this, 120)); // decode small, not full-size
            row.addView(pl, Ui.lp(-2, Ui.dp(this, 32)));
        } else {
            // When the partner has no logo its name is shown as text, defaulting to "Partner".
            TextView pn = Ui.text(this, cob.optString("partner", "Partner"), 19,
                    Ui.pc(Ui.dark ? "#5EEAD4" : "#0E7490"), Ui.BLACK);
            pn.setLetterSpacing(-0.02f);
            row.addView(pn);
        }
        body.addView(row, Ui.lp(-2, -2));
        Ui.margins(this, row, 0, 6, 0, 10);
    }

    /** Scrolling trusted-partners marquee (auto-scrolling forever). */
    private void drawLogos(JSONArray list) {
        if (list == null || list.length() == 0) return;
        // The row holds the logos twice, so wrapping the scroll position
        // after one copy makes the loop seamless. A self-rescheduling
        // Handler tick advances scrollX.
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(this);
        for (int rep = 0; rep < 2; rep++) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject l = list.optJSONObject(i);
            LinearLayout chip = Ui.row(this);
            chip.setPadding(Ui.dp(this, 8), Ui.dp(this, 8),
                    Ui.dp(this, 14), Ui.dp(this, 8));
            chip.setBackground(Ui.round(this, Ui.CARD, 16, Ui.LINE));
            int col = parseColor(l.optString("color"), Ui.BRAND);
            TextView box = Ui.text(this, l.optString("mark"),
                    l.optString("mark").length() > 3 ? 9 : 12, Color.WHITE, Ui.BLACK);
            box.setGravity(Gravity.CENTER);
            box.setBackground(Ui.round(this, col, 12, 0));
            chip.addView(box, Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36)));
            LinearLayout names = Ui.col(this);
            names.addView(Ui.text(this, l.optString("name"), 13.5f, Ui.INK, Ui.BOLD));
            names.addView(Ui.text(this, l.optString("kind"), 11, Ui.MUTED, Ui.REG));
            chip.addView(names);
            Ui.margins(this, names, 10, 0, 0, 0);
            row.addView(chip);
            Ui.margins(this, chip, 0, 0, 10, 0);
        }
        }
        hs.addView(row);
        body.addView(hs, Ui.match());
        // Negative right margin lets the marquee run past the right padding.
        Ui.margins(this, hs, 0, 6, -16, 8);
        // Drift 2px every 30ms on the UI thread; period = one copy of the row.
        final android.os.Handler drift = new android.os.Handler();
        drift.postDelayed(new Runnable() {
            public void run() {
                // Returning without reposting ends the loop for good. A marquee that is detached
                // and later reattached stays still.
                if (isFinishing() || !hs.isAttachedToWindow()) return;
                View inner0 = hs.getChildAt(0);
                // The row holds the logos twice, so one copy is half its width. Before layout the
                // width is 0, so period stays 0 and no wrap happens until the row is measured.
                int period = inner0 == null ? 0 : (inner0.getWidth() / 2);
                int t = hs.getScrollX() + 2;
                // Wrapping by a whole copy keeps the view identical. With a 2000px row the period
                // is 1000, so scrollX 999 becomes 1001 and wraps to 1.
                if (period > 0 && t >= period) t -= period;
                hs.scrollTo(t, 0);
                drift.postDelayed(this, 30);
            }
        }, 800);
    }

    /** Draws a form's fields and buttons into the given layout. */
    private void drawForm(JSONObject form, LinearLayout parent) {
        if (form == null) return;
        final java.util.List<Field> fields = new ArrayList<>();
        JSONArray items = form.optJSONArray("items");
        JSONArray buttons = form.optJSONArray("buttons");
        boolean onlyHidden = true;
        // When items is missing or empty the loop never runs, so onlyHidden stays true and the
        // buttons render as compact pills.
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject fo = items.optJSONObject(i);
            // A null entry counts as a visible field, which is enough to give the form its card.
            if (!(fo == null ? "" : fo.optString("type")).equals("hidden")) { onlyHidden = false; break; }
        }
        LinearLayout box = Ui.col(this);
        // A form drawn into any layout other than body is nested and gets no elevation.
        final boolean nested = parent != body;
        if (!onlyHidden) {
            box.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 16));
            box.setBackground(Ui.round(this, Ui.CARD, 22, Ui.LINE));
            box.setElevation(nested ? 0 : Ui.dp(this, 1));
        }
        // Appointment flow: inputs go into timeline cells.
        final boolean flow = !onlyHidden && inFlow() && hasLabels(items);
        // Only one primary button per activity goes into the sticky bar, and none when the path
        // contains "go=1".
        boolean takeSticky = flow && !stickyTaken && sticky != null && !path.contains("go=1");
        // lastIn is the index of the last input item, or -1 when there is none. Only that input's
        // timeline cell gets the last flag.
        int lastIn = -1;
        if (flow && items != null) {
            for (int i = 0; i < items.length(); i++) if (isInput(items.optJSONObject(i))) lastIn = i;
        }
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject f = items.optJSONObject(i);
            if (f == null) continue;
            Field field;
            if (flow && isInput(f)) {
                field = flowField(f, timelineCell(box, i == lastIn));
            } else {
                field = drawField(f, box);
            }
            // drawField and flowField may return null, and such items take no part in submit.
            if (field != null) fields.add(field);
        }
        // Hidden-only form (confirmation): buttons render as a row of compact pills.
        final LinearLayout btnHost = onlyHidden ? Ui.row(this) : box;
        if (buttons != null) {
            boolean stuck = false;
            for (int i = 0; i < buttons.length(); i++) {
                final JSONObject b = buttons.optJSONObject(i);
                if (b == null) continue;
                final String style = b.optString("style", "primary");
                TextView btn = Ui.button(this, b.optString("text", "OK"),
                        onlyHidden && "primary".equals(style) ? "primary" : style);
                if (onlyHidden) {
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.15f); // compact pill text
                    btn.setMinHeight(Ui.dp(this, 38));
                    btn.setPadding(Ui.dp(this, 14), Ui.dp(this, 8),
                            Ui.dp(this, 14), Ui.dp(this, 8));
                }
                // fields is filled before any button can be tapped, so submit always sees every
                // drawn field.
                btn.setOnClickListener(v -> {
                    // On a JSON null, optString gives the text "null", so isNull is checked first
                    // to keep a "null" dialog from showing.
                    String msg = b.isNull("confirm") ? "" : b.optString("confirm", "");
                    if (!msg.isEmpty()) {
                        new AlertDialog.Builder(this).setMessage(msg)
                                .setPositiveButton("OK", (d, w) -> submit(form, fields, b))
                                .setNegativeButton("Cancel", null).show();
                    } else submit(form, fields, b);
                });
                if (onlyHidden) {
                    btnHost.addView(btn);
                    Ui.margins(this, btn, 0, 0, 8, 0);
                } else if (takeSticky && !stuck && "primary".equals(style)) {
                    // First primary button moves into the sticky bar as a
                    // gradient pill.
                    stuck = true;
                    stickyTaken = true;
                    btn.setMinHeight(Ui.dp(this, 52));
                    // The pill fades from BRAND to a mix of BRAND and opaque black at 0.18. When
                    // BRAND_D equals BRAND both ends are BRAND, so the fill is flat.
                    btn.setBackground(Ui.press(this, Ui.gradient(this, Ui.BRAND,
                            Ui.BRAND_D == Ui.BRAND ? Ui.BRAND
                                    : mix(Ui.BRAND, 0xFF000000, 0.18f), 99), 99));
                    sticky.addView(btn, Ui.match());
                    sticky.setVisibility(View.VISIBLE);
                    // The 100dp bottom padding lets the end of the page scroll clear of the sticky
                    // bar.
                    body.setPadding(body.getPaddingLeft(), body.getPaddingTop(),
                            body.getPaddingRight(), Ui.dp(this, 100)); // clear the sticky bar
                } else {
                    box.addView(btn, Ui.match());
                    Ui.margins(this, btn, 0, 12, 0, 0);
                }
            }
        }
        if (onlyHidden) {
            parent.addView(btnHost, Ui.match());
            Ui.margins(this, btnHost, 0, 8, 0, 0);
        } else {
            parent.addView(box, Ui.match());
            Ui.margins(this, box, 0, 8, 0, 10);
        }
    }

    private TextView fieldLabel(LinearLayout box, String label, boolean required) {
        // A missing or empty label adds nothing and returns null, so callers must allow for null.
        if (label == null || label.isEmpty()) return null;
        TextView l = Ui.text(this, label, 13, Ui.INK2, Ui.BOLD);
        // The asterisk is added only when the trimmed label doesn't already end with one. For
        // "Name" (length 4) the text becomes "Name *", and the span [5,6) colours just the "*".
        if (required && !label.trim().endsWith("*")) {
            android.text.SpannableString ss = new android.text.SpannableString(label + " *");
            ss.setSpan(new android.text.style.ForegroundColorSpan(Ui.RED),
                    label.length() + 1, label.length() + 2, 0);
            l.setText(ss);
        }
        box.addView(l, Ui.match());
        Ui.margins(this, l, 0, 10, 0, 4);
        return l;
    }

    private EditText input(String value, String hint) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setHint(hint);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.95f);
        e.setTextColor(Ui.INK);
        e.setHintTextColor(Ui.HINT);
        e.setBackground(Ui.round(this, Ui.FIELD, 14, Ui.LINE2));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 12));
        return e;
    }

  private Field drawField(JSONObject f, LinearLayout col) {
    String type = f.optString("type", "text");
    // Draws one field into col and returns its Field, or null for display-only types (heading,
    // info, link, block), which add no values and need no validation.
    final String name = f.isNull("name") ? "" : f.optString("name", "");
    final boolean required = f.optBoolean("required");
    String rawLabel = f.optString("label", "");
    switch (type) {
      case "hidden": {
        final String v = f.optString("value", "");
        return new Field() { @Override public void collect(List<String[]> out, List<FilePart> files) {
          // A hidden field with an empty name contributes nothing.
          if (!name.isEmpty()) out.add(new String[]{name, v}); }
          @Override public boolean ok() { return true; } };
      }
      case "file": {
        fieldLabel(col, rawLabel.isEmpty() ? "File" : rawLabel, required);
        final FileField ff = new FileField();
        ff.name = name; ff.required = required; ff.multiple = f.optBoolean("multiple");
        ff.accept = f.optString("accept", "");
        LinearLayout fr = Ui.row(this);
        final TextView pick = Ui.button(this, "📷  Photo / file", "secondary");
        pick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * Ui.FS);
        fr.addView(pick);
        ff.label = Ui.text(this, "", 13f, Ui.MUTED, Ui.REG);
        ff.label.setPadding(Ui.dp(this, 10f), 0, 0, 0);
        fr.addView(ff.label, Ui.weight(1f));
        ff.show();
        pick.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { chooseFile(ff); } });
        col.addView(fr, Ui.match());
        return ff;
      }
      case "heading": {
        TextView h = Ui.text(this, f.optString("text"), 17f, Ui.INK, Ui.BOLD);
        col.addView(h, Ui.match()); Ui.margins(this, h, 0, 10, 0, 2); return null;
      }
      case "info": {
        TextView info = Ui.text(this, f.optString("text"), f.optBoolean("small") ? 12.5f : 14f,
            f.optBoolean("small") ? Ui.MUTED : Ui.INK2, Ui.REG);
        col.addView(info, Ui.match()); Ui.margins(this, info, 0, 4, 0, 4); return null;
      }
      case "link": {
        final String href = f.optString("href");
        TextView link = Ui.text(this, f.optString("text") + "  ›", 14f, Ui.BRAND_D, Ui.BOLD);
        link.setPadding(0, Ui.dp(this, 6f), 0, Ui.dp(this, 6f));
        link.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(href); } });
        col.addView(link, Ui.match()); return null;
      }
      case "checkbox": {
        final CheckBox cb = new CheckBox(this);
        cb.setText(rawLabel.isEmpty() ? name : rawLabel);
        cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f * Ui.FS); cb.setTextColor(Ui.INK);
        cb.setChecked(f.optBoolean("checked"));
        cb.setButtonTintList(ColorStateList.valueOf(Ui.BRAND));
        col.addView(cb, Ui.match());
        // As in an HTML form, the value defaults to "on", and an unchecked box adds no pair at
        // all.
        final String v = f.optString("value", "on");
        return new Field() { @Override public void collect(List<String[]> out, List<FilePart> files) {
          if (cb.isChecked()) out.add(new String[]{name, v}); }
          @Override public boolean ok() {
            if (required && !cb.isChecked()) { cb.setError("!"); return false; }
            return true; } };
      }
      case "block":
        return null;
      case "radio":
        return radioField(f, col);
      case "select": {
        fieldLabel(col, rawLabel, required);
        JSONArray opts = f.optJSONArray("options");
        final List<String> vals = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        int selIdx = 0;
        if (opts != null) for (int i = 0; i < opts.length(); i++) {
          JSONArray o = opts.optJSONArray(i);
          vals.add(o.optString(0)); texts.add(o.optString(1));
          // The last option whose value equals "value" is selected; if none match, the first
          // option (index 0) is.
          if (o.optString(0).equals(f.optString("value"))) selIdx = i;
        }
        final Spinner sp = new Spinner(this, Spinner.MODE_DIALOG);
        ArrayAdapter<String> a = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, texts);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a); sp.setSelection(selIdx); sp.setPrompt(rawLabel);
        sp.setBackground(Ui.round(this, Ui.FIELD, 14f, Ui.LINE2));
        sp.setPadding(Ui.dp(this, 6f), Ui.dp(this, 4f), Ui.dp(this, 6f), Ui.dp(this, 4f));
        col.addView(sp, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT,
            Ui.dp(this, 50f)));
        return new Field() { @Override public void collect(List<String[]> out, List<FilePart> files) {
          int i = sp.getSelectedItemPosition();
          // The bounds check covers an empty option list, where getSelectedItemPosition returns
          // -1.
          if (i >= 0 && i < vals.size()) out.add(new String[]{name, vals.get(i)}); }
          @Override public boolean ok() {
            int i = sp.getSelectedItemPosition();
            // An option with an empty value counts as "nothing chosen" for a required select.
            return !required || (i >= 0 && i < vals.size() && !vals.get(i).isEmpty()); } };
      }
      default: {
        fieldLabel(col, rawLabel, required);
        final EditText e = input(f.optString("value", ""), f.optString("placeholder", ""));
        if (type.equals("textarea")) {
          e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
              | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
          // At least two lines are shown, so rows 0 or 1 still give 2; with no "rows" the default
          // is 3.
          e.setMinLines(Math.max(2, f.optInt("rows", 3)));
          e.setGravity(Gravity.TOP | Gravity.START);
        } else if (type.equals("number")) {
          e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (type.equals("tel") || "tel".equals(f.optString("inputmode"))
            || "numeric".equals(f.optString("inputmode"))) {
          // The tel type or inputmode tel opens the phone keypad; inputmode numeric alone opens
          // the plain number keypad.
          e.setInputType(type.equals("tel") || "tel".equals(f.optString("inputmode"))
              ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_NUMBER);
        } else if (type.equals("email")) {
          e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (type.equals("password")) {
          e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (type.equals("date") || type.equals("time") || type.equals("datetime-local")
            || type.equals("month")) {
          // Not focusable, so tapping opens the picker instead of the soft keyboard.
          e.setFocusable(false);
          e.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickDate(e, type); } });
        } else {
          // Plain text is also the fallback for any type not matched above.
          e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
          e.setSingleLine(true);
        }
        if (f.optBoolean("readonly")) e.setEnabled(false);
        e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        if (type.equals("date") || type.equals("datetime-local") || type.equals("month") || type.equals("time")) {
          FrameLayout wrap = new FrameLayout(this);
          // 44dp of right padding keeps text clear of the icon, which takes 20dp plus a 14dp right
          // margin (34dp).
          e.setPadding(e.getPaddingLeft(), e.getPaddingTop(), Ui.dp(this, 44f), e.getPaddingBottom());
          wrap.addView(e, new FrameLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          ImageView ic = new ImageView(this);
          Images.load(ic, type.equals("time") ? "/static/img/glyph/clock.png"
              : "/static/img/glyph/calendar.png", Ui.dp(this, 22f));
          ic.setColorFilter(Ui.BRAND_D);
          FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
              Ui.dp(this, 20f), Ui.dp(this, 20f),
              Gravity.END | Gravity.CENTER_VERTICAL);
          ip.rightMargin = Ui.dp(this, 14f);
          wrap.addView(ic, ip);
          col.addView(wrap, Ui.match());
        } else col.addView(e, Ui.match());
        // Spell out money amounts in words below the field.
        if (type.equals("number") && name.toLowerCase(Locale.ROOT)
            .matches(".*(value|sum|amount|price|cover|salary|income|budget).*")) {
          final TextView words = Ui.text(this, "", 12f, Ui.BRAND_D, Ui.MED);
          words.setPadding(Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f), 0);
          col.addView(words, Ui.match());
          TextWatcher tw = new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void afterTextChanged(Editable s) {
              String w = amountWords(s.toString());
              words.setText(w); words.setVisibility(w.isEmpty() ? View.GONE : View.VISIBLE); }};
          // Runs once right away so a prefilled amount shows its words before any edit.
          e.addTextChangedListener(tw); tw.afterTextChanged(e.getText());
        }
        return new Field() { @Override public void collect(List<String[]> out, List<FilePart> files) {
          if (!name.isEmpty()) out.add(new String[]{name, e.getText().toString()}); }
          @Override public boolean ok() {
            // Whitespace-only input counts as empty for a required field.
            if (required && e.getText().toString().trim().isEmpty()) { e.setError("Required"); return false; }
            return true; } };
      }
    }
  }

  private void clearSticky() {
    // stickyTaken is reset even when no bar is showing; views and padding are reset only if the
    // bar was visible.
    stickyTaken = false;
    if (sticky != null && sticky.getVisibility() == View.VISIBLE) {
      sticky.removeAllViews(); sticky.setVisibility(View.GONE);
      // Restores a 28dp bottom inset once the bar no longer covers the end of the body.
      body.setPadding(body.getPaddingLeft(), body.getPaddingTop(), body.getPaddingRight(),
          Ui.dp(this, 28f));
    }
  }

  private boolean inFlow() {
    // A null path is treated as empty, which is in neither flow.
    String p = path == null ? "" : path;
    return p.startsWith("/buy/") || p.startsWith("/pay/");
  }

  private static boolean isInput(JSONObject f) {
    if (f == null) return false;
    String t = f.optString("type", "text");
    // Any type not listed here, including unknown ones, counts as an input.
    return !(t.equals("hidden") || t.equals("info") || t.equals("heading")
        || t.equals("link") || t.equals("block"));
  }

  private static boolean hasLabels(JSONArray fields) {
    if (fields == null) return false;
    for (int i = 0; i < fields.length(); i++) {
      JSONObject f = fields.optJSONObject(i);
      // A label of only whitespace does not count.
      if (isInput(f) && !f.optString("label").trim().isEmpty()) return true;
    }
    return false;
  }

  /** Timeline row with a left rail; returns its content column. */
  private LinearLayout timelineCell(LinearLayout parent, boolean last) {
    LinearLayout row = Ui.row(this);
    row.setGravity(Gravity.TOP);
    FrameLayout rail = new FrameLayout(this);
    if (!last) {
      View line = new View(this);
      line.setBackgroundColor(Ui.dark
          ? mix(Ui.BRAND, Ui.CARD, 0.55f) : mix(Ui.BRAND, 0xFFFFFFFF, 0.7f));
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          Ui.dp(this, 2f), -1, Gravity.CENTER_HORIZONTAL);
      // 34dp places the line just below the dot, which sits 6dp down and is 28dp tall.
      lp.topMargin = Ui.dp(this, 34f);
      rail.addView(line, lp);
    }
    TextView dot = Ui.text(this, "✎", 14f, Ui.BRAND_D, Ui.BLACK);
    dot.setGravity(Gravity.CENTER);
    dot.setBackground(Ui.round(this, Ui.BRAND_T, 99f,
        Ui.dark ? Color.TRANSPARENT : mix(Ui.BRAND, 0xFFFFFFFF, 0.6f)));
    FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(
        Ui.dp(this, 28f), Ui.dp(this, 28f), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    dotLp.topMargin = Ui.dp(this, 6f);
    rail.addView(dot, dotLp);
    row.addView(rail, Ui.lp(Ui.dp(this, 34f), -1));
    LinearLayout content = Ui.col(this);
    // The last cell gets a 4dp bottom gap, the others 12dp.
    content.setPadding(Ui.dp(this, 10f), 0, 0, Ui.dp(this, last ? 4f : 12f));
    row.addView(content, Ui.weight(1f));
    parent.addView(row, Ui.match());
    return content;
  }

  /** Two valued options → toggle; other selects → pill picker; else the plain field. */
  private Field flowField(JSONObject f, LinearLayout parent) {
    String t = f.optString("type", "text");
    JSONArray opts = f.optJSONArray("options");
    int n = opts == null ? 0 : opts.length();
    int valued = 0;
    // Only options with a non-empty value are counted; a placeholder such as ["", "Choose"] is
    // not.
    for (int i = 0; i < n; i++) if (!opts.optJSONArray(i).optString(0).isEmpty()) valued++;
    // For example, ["","Choose"], ["a","A"], ["b","B"] gives n = 3 and valued = 2, so a toggle is
    // used; four options with two values do not qualify.
    if ((t.equals("select") || t.equals("radio")) && valued == 2 && n <= 3) {
      // Exactly two options with a value (options with an empty value are not counted).
      return toggleField(f, parent);
    }
    // A radio that does not qualify for a toggle falls through to drawField, as does a select with
    // no options.
    if (t.equals("select") && n > 0) return pillSelect(f, parent);
    return drawField(f, parent);
  }

  /** Label text, with a red asterisk when required. */
  private final class SpannableLabel {
    final CharSequence text;
    SpannableLabel(String raw, boolean req) {
      if (!req) { text = raw; return; }
      SpannableString s = new SpannableString(raw + " *");
      s.setSpan(new ForegroundColorSpan(Ui.RED),
          raw.length() + 1, raw.length() + 2, 0);
      text = s;
    }
  }
  private SpannableLabel labelFor(String raw, boolean req) { return new SpannableLabel(raw, req); }

  /**
   * A full-width row with the label on the left and a rounded pill on the right
   * that opens a single-choice dialog of the options.
   */
  private Field pillSelect(JSONObject f, LinearLayout parent) {
    final String name = f.optString("name");
    final boolean required = f.optBoolean("required");
    final String label = f.optString("label", "");
    final JSONArray opts = f.optJSONArray("options");
    final List<String> vals = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    int sel = 0;
    // flowField calls this only when the option list is non-empty.
    for (int i = 0; i < opts.length(); i++) {
      JSONArray o = opts.optJSONArray(i);
      vals.add(o.optString(0)); texts.add(o.optString(1));
      if (o.optString(0).equals(f.optString("value"))) sel = i;
    }
    // A one-element array lets the dialog listener and the returned Field share and change the
    // selection.
    final int[] selected = {sel};

    LinearLayout row = Ui.row(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(Ui.dp(this, 40f));
    TextView lbl = Ui.text(this, "", 14f, Ui.INK, Ui.BOLD);
    lbl.setText(labelFor(label, required).text);
    lbl.setMaxLines(2);
    row.addView(lbl, Ui.weight(1f));

    final TextView pill = Ui.text(this, "", 13.5f, Ui.BRAND_D, Ui.BOLD);
    pill.setSingleLine(true);
    pill.setEllipsize(TextUtils.TruncateAt.END);
    // The pill is at most half the screen width, e.g. 540px on a 1080px display; longer text is
    // cut with an ellipsis.
    pill.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.5f));
    pill.setPadding(Ui.dp(this, 14f), Ui.dp(this, 8f),
        Ui.dp(this, 12f), Ui.dp(this, 8f));
    pill.setBackground(Ui.press(this, Ui.round(this, Ui.BRAND_T, 99f,
        Ui.dark ? Color.TRANSPARENT : mix(Ui.BRAND, 0xFFFFFFFF, 0.65f)), 99f));
    final Runnable show = new Runnable() {
      @Override public void run() {
        // An option with empty text shows "Choose", as does an empty list.
        String t = texts.isEmpty() ? "" : texts.get(selected[0]);
        pill.setText((t.isEmpty() ? "Choose" : t) + "  ▾");
      }
    };
    show.run();
    pill.setContentDescription(label);
    pill.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        new AlertDialog.Builder(ScreenActivity.this)
            .setTitle(label.isEmpty() ? "Choose" : label)
            .setSingleChoiceItems(texts.toArray(new String[0]), selected[0],
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface d, int w) {
                    // Picking an item updates the selection and pill text; Cancel leaves both
                    // unchanged.
                    selected[0] = w; show.run(); d.dismiss();
                  }})
            .setNegativeButton("Cancel", null).show();
      }
    });
    row.addView(pill);
    Ui.margins(this, pill, 10, 0, 0, 0);
    parent.addView(row, Ui.match());
    Ui.margins(this, row, 0, 4, 0, 0);

    return new Field() {
      @Override public void collect(List<String[]> out, List<FilePart> fp) {
        if (selected[0] >= 0 && selected[0] < vals.size())
          out.add(new String[]{name, vals.get(selected[0])});
      }
      @Override public boolean ok() {
        boolean good = !required || (selected[0] >= 0 && selected[0] < vals.size()
            && !vals.get(selected[0]).isEmpty());
        // A failed check turns the pill text red.
        if (!good) { pill.setTextColor(Ui.RED); }
        return good;
      }
    };
  }

  /** Glyph path for an option, chosen by keywords in its text; empty if none matches. */
  private String toggleIcon(String val) {
    // Checks run in order and the first match wins.
    String v = val.toLowerCase(Locale.ROOT);
    if (v.contains("takaful") || v.contains("shariah")) return "/static/img/glyph/mosque.png";
    if (v.contains("conventional") || v.contains("comprehensive")) return "/static/img/glyph/shield.png";
    if (v.contains("third")) return "/static/img/glyph/car.png";
    if (v.equals("yes") || v.startsWith("yes")) return "/static/img/glyph/check.png";
    // "female" and "woman" are tested before "male" and "man" because they contain those words.
    if (v.contains("female") || v.contains("woman")) return "/static/img/glyph/female.png";
    if (v.contains("male") || v.contains("man")) return "/static/img/glyph/user.png";
    if (v.contains("family")) return "/static/img/glyph/family.png";
    return "";
  }

  // toggle chips for select options: one card per option, with an icon looked up
  // by its label and the label itself
  private Field toggleField(JSONObject f, LinearLayout host) {
    String name = f.optString("name");
    boolean req = f.optBoolean("required");
    // A "select" field always starts with an option picked when it has any, so only other types
    // can fail the required check in ok().
    boolean pick = f.optString("type").equals("select"); // dropdown → pre-select first
    fieldLabel(host, f.optString("label"), req);
    JSONArray opts = f.optJSONArray("options");
    List<String> vals = new ArrayList<>(), labs = new ArrayList<>();
    for (int i = 0; i < opts.length(); i++) {
      JSONArray o = opts.optJSONArray(i);
      if (o.optString(0).isEmpty()) continue; // skip options without a value
      vals.add(o.optString(0));
      labs.add(o.optString(1));
    }
    // A null value becomes "", which matches no option because empty-value options are skipped
    // above, so selected stays -1 unless pick applies.
    final String cur = f.isNull("value") ? "" : f.optString("value", "");
    // One-element arrays let the click listeners and the returned Field share and change the
    // selection.
    final int[] selected = { vals.indexOf(cur) };
    if (selected[0] < 0 && pick) selected[0] = 0; // dropdown default = first option
    LinearLayout row = Ui.row(this);
    final List<LinearLayout> btns = new ArrayList<>();
    final List<android.widget.TextView> txts = new ArrayList<>();
    final List<ImageView> icos = new ArrayList<>();
    final Runnable paint = new Runnable() { @Override public void run() {
      for (int j = 0; j < btns.size(); j++) {
        boolean on = j == selected[0];
        btns.get(j).setBackground(Ui.press(self(), on
            ? Ui.round(self(), Ui.BRAND, 16, 0)
            : Ui.round(self(), Ui.FIELD, 16, Ui.LINE2), 16));
        btns.get(j).setElevation(on ? Ui.dp(self(), 3) : 0);
        txts.get(j).setTextColor(on ? 0xFFFFFFFF : Ui.INK2);
        icos.get(j).setColorFilter(on ? 0xFFFFFFFF : Ui.BRAND_D);
      }
    }};
    for (int i = 0; i < vals.size(); i++) {
      final int pos = i;
      LinearLayout b = Ui.row(this);
      b.setGravity(Gravity.CENTER);
      int p = Ui.dp(this, 10), py = Ui.dp(this, 12);
      b.setPadding(p, py, p, py);
      ImageView ic = new ImageView(this);
      // The ImageView is always created and stored in icos, even when no icon is added, so paint
      // can index btns, txts and icos by the same position.
      String url = toggleIcon(labs.get(i));
      if (!url.isEmpty()) {
        Images.load(ic, url, Ui.dp(this, 22));
        b.addView(ic, Ui.lp(Ui.ic(this, 18), Ui.ic(this, 18)));
      }
      android.widget.TextView tv = Ui.text(this, labs.get(i), 14, Ui.INK2, Ui.BOLD);
      tv.setSingleLine(true);
      tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
      b.addView(tv);
      Ui.margins(this, tv, url.isEmpty() ? 0 : 8, 0, 0, 0);
      b.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { selected[0] = pos; paint.run(); }
      });
      b.setContentDescription(labs.get(i));
      row.addView(b, Ui.weight(1f));
      if (i > 0) Ui.margins(this, b, 10, 0, 0, 0);
      btns.add(b); txts.add(tv); icos.add(ic);
    }
    // Runs once so the initial selection is drawn before any click.
    paint.run();
    host.addView(row, Ui.match());
    return new Field() {
      public boolean ok() {
        boolean good = !req || selected[0] >= 0;
        if (!good) for (android.widget.TextView t : txts) t.setTextColor(Ui.RED);
        return good;
      }
      public void collect(List<String[]> out, List<FilePart> files) {
        // With pick and no usable options, selected is 0 while vals is empty, so the bounds check
        // keeps collect from failing.
        if (selected[0] >= 0 && selected[0] < vals.size())
          out.add(new String[] { name, vals.get(selected[0]) });
      }
    };
  }

  // amount in words, Indian numbering: "Rupees one lakh eight thousand…"
  static String amountWords(String raw) {
    // Grouping commas are dropped, so "1,08,000" parses as 108000.
    String s = raw == null ? "" : raw.replace(",", "").trim();
    if (s.isEmpty()) return "";
    double v;
    try { v = Math.floor(Double.parseDouble(s)); } catch (Exception e) { return ""; }
    long n = (long) v;
    // Amounts below one thousand, including negatives, get no words.
    if (n < 1000) return "";
    String[] ones = { "", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
        "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
        "eighteen", "nineteen" };
    String[] tens = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
    StringBuilder sb = new StringBuilder();
    // Crore is 10,000,000 and lakh is 100,000. For example, 1234567 gives 12 lakh, then 34
    // thousand, then 5 hundred, leaving 67: "Rupees twelve lakh thirty-four thousand five hundred
    // sixty-seven".
    long[] scale = { 10000000, 100000, 1000, 100 };
    String[] name = { "crore", "lakh", "thousand", "hundred" };
    for (int i = 0; i < 4; i++) {
      if (n / scale[i] > 0) {
        if (sb.length() > 0) sb.append(' ');
        sb.append(under100(n / scale[i], ones, tens)).append(' ').append(name[i]);
        n %= scale[i];
      }
    }
    // After the hundreds step the remainder is always below 100.
    if (n > 0) sb.append(' ').append(under100(n, ones, tens));
    return "Rupees " + sb.toString().trim();
  }
  /**
   * Despite the name, values of 100 or more are handled by recursion, e.g. 150 crore gives "one
   * hundred fifty crore".
   */
  private static String under100(long n, String[] ones, String[] tens) {
    if (n >= 100) return under100(n / 100, ones, tens) + " hundred"
        + (n % 100 > 0 ? " " + under100(n % 100, ones, tens) : "");
    if (n < 20) return ones[(int) n];
    return tens[(int) (n / 10)] + (n % 10 > 0 ? "-" + ones[(int) (n % 10)] : "");
  }

  // plain options become radio buttons; long lists of date-time slots become
  // day tabs with a grid of times under them
  private Field radioField(JSONObject f, LinearLayout host) {
    String name = f.optString("name");
    boolean req = f.optBoolean("required");
    JSONArray opts = f.optJSONArray("options");
    fieldLabel(host, f.optString("label"), req);
    // Stays null when the server sends no value, which is how ok() tells that nothing was chosen.
    final String[] chosen = { f.isNull("value") ? null : f.optString("value", null) };
    // No Field is returned without options; the label has already been added by this point.
    if (opts == null) return null;
    // Slot mode looks only at the first option. Every value is then assumed to start with
    // "yyyy-MM-dd HH:mm", because substring(0, 10) here and substring(11, 16) in showTimes depend
    // on that shape.
    if (opts.length() > 8 && opts.optJSONArray(0).optString(0).matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}.*")) {
      // Insertion order keeps the day tabs in the server's order, so the first tab is the first
      // option's day.
      final LinkedHashMap<String, List<String>> days = new LinkedHashMap<>();
      for (int i = 0; i < opts.length(); i++) {
        String v = opts.optJSONArray(i).optString(0);
        String day = v.substring(0, 10);
        if (!days.containsKey(day)) days.put(day, new ArrayList<String>());
        days.get(day).add(v);
      }
      HorizontalScrollView hs = new HorizontalScrollView(this);
      hs.setHorizontalScrollBarEnabled(false);
      LinearLayout tabs = Ui.row(this);
      hs.addView(tabs);
      host.addView(hs, Ui.match());
      final LinearLayout times = Ui.col(this);
      host.addView(times, Ui.match());
      final List<android.widget.TextView> dayTabs = new ArrayList<>();
      for (final String day : days.keySet()) {
        android.widget.TextView t = Ui.text(this, dayLabel(day), 13.5f, Ui.INK, Ui.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
        t.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) { showTimes(day, days.get(day), times, chosen, dayTabs, t); }
        });
        tabs.addView(t);
        Ui.margins(this, t, 0, 4, 8, 8);
        dayTabs.add(t);
      }
      // open on the first day and show its times
      String firstDay = days.keySet().iterator().next();
      // This always opens on the first day, even when the preset value falls on a later day.
      showTimes(firstDay, days.get(firstDay), times, chosen, dayTabs, dayTabs.get(0));
    } else {
      RadioGroup g = new RadioGroup(this);
      for (int i = 0; i < opts.length(); i++) {
        final JSONArray o = opts.optJSONArray(i);
        final RadioButton b = new RadioButton(this);
        b.setText(o.optString(1));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f * Ui.FS);
        b.setTextColor(Ui.INK);
        b.setButtonTintList(android.content.res.ColorStateList.valueOf(Ui.BRAND));
        b.setPadding(Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10));
        b.setId(View.generateViewId());
        // rounded field background for each choice
        b.setBackground(Ui.round(this, Ui.FIELD, 14, Ui.LINE));
        g.addView(b, new RadioGroup.LayoutParams(-1, -2));
        ((ViewGroup.MarginLayoutParams) b.getLayoutParams()).setMargins(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        // The button is checked before its listener is attached, so the preset does not fire it;
        // chosen already holds that value.
        if (o.optString(0).equals(chosen[0])) b.setChecked(true);
        b.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
          @Override public void onCheckedChanged(android.widget.CompoundButton v, boolean c) {
            // Only the newly checked button records its value; the unchecked one is ignored.
            if (c) chosen[0] = o.optString(0);
          }
        });
      }
      host.addView(g, Ui.match());
    }
    return new Field() {
      public boolean ok() {
        // A toast is shown here, unlike the toggle field, which turns its labels red.
        if (req && chosen[0] == null) { toast("Choose an option first"); return false; }
        return true;
      }
      public void collect(List<String[]> out, List<FilePart> files) {
        if (chosen[0] != null) out.add(new String[] { name, chosen[0] });
      }
    };
  }

  // highlights the active day tab and lays out that day's times, four to a row
  private void showTimes(String day, List<String> vals, LinearLayout times, String[] chosen,
      List<android.widget.TextView> tabs, android.widget.TextView active) {
    for (android.widget.TextView t : tabs) {
      boolean on = t == active;
      t.setBackground(Ui.round(this, on ? Ui.BRAND : Ui.CARD, 99, on ? 0 : Ui.LINE));
      t.setTextColor(on ? 0xFFFFFFFF : Ui.INK);
    }
    times.removeAllViews();
    // This list holds only this day's cells. A time chosen on another day stays in chosen and is
    // highlighted again when that day is reopened.
    final List<android.widget.TextView> grid = new ArrayList<>();
    LinearLayout cur = null;
    for (int i = 0; i < vals.size(); i++) {
      if (i % 4 == 0) { cur = Ui.row(this); times.addView(cur, Ui.match()); }
      final String v = vals.get(i);
      // Characters 11 to 16 of "yyyy-MM-dd HH:mm" are the "HH:mm" part.
      final android.widget.TextView c = Ui.text(this, v.substring(11, 16), 14, Ui.INK, Ui.BOLD);
      c.setGravity(Gravity.CENTER);
      c.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
      boolean on = v.equals(chosen[0]);
      c.setBackground(Ui.round(this, on ? Ui.GOLD : Ui.FIELD, 12, on ? 0 : Ui.LINE));
      c.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View x) {
          chosen[0] = v;
          for (android.widget.TextView o : grid) o.setBackground(
              Ui.round(ScreenActivity.this, Ui.FIELD, 12, Ui.LINE));
          c.setBackground(Ui.round(ScreenActivity.this, Ui.GOLD, 12, 0));
        }
      });
      grid.add(c);
      cur.addView(c, Ui.weight(1));
      Ui.margins(this, c, 3, 3, 3, 3);
    }
    // The last row is padded with empty weighted views so every cell keeps a quarter width. For
    // example, 6 times give 6 % 4 = 2, so two spacers are added; a multiple of 4 adds none.
    if (cur != null) for (int pad = vals.size() % 4; pad > 0 && pad < 4; pad++)
      cur.addView(new View(this), Ui.weight(1));
  }

  // "yyyy-MM-dd" → "Thu 9 Jul"; the input is returned as is if it can't be parsed
  private static String dayLabel(String yyyyMMdd) {
    try {
      Calendar c = Calendar.getInstance();
      // Calendar months are zero-based, hence the -1.
      c.set(Integer.parseInt(yyyyMMdd.substring(0, 4)),
          Integer.parseInt(yyyyMMdd.substring(5, 7)) - 1,
          Integer.parseInt(yyyyMMdd.substring(8, 10)));
      String[] dow = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
      String[] mon = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
      // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes dow.
      return dow[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + c.get(Calendar.DAY_OF_MONTH) + " "
          + mon[c.get(Calendar.MONTH)];
    } catch (Exception e) { return yyyyMMdd; }
  }

  // opens a time, date, month or date-and-time picker that fills the field
  private void pickDate(final EditText target, final String type) {
    Calendar cal = Calendar.getInstance();
    if (type.equals("time")) {
      new android.app.TimePickerDialog(this,
          new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override public void onTimeSet(android.widget.TimePicker v, int h, int m) {
              // Locale.US keeps ASCII digits whatever the device locale is.
              target.setText(String.format(java.util.Locale.US, "%02d:%02d", h, m));
            }
          }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
      return;
    }
    new android.app.DatePickerDialog(this,
        new android.app.DatePickerDialog.OnDateSetListener() {
          @Override public void onDateSet(android.widget.DatePicker v, int y, int mo, int d) {
            // DatePicker months are zero-based.
            String date = String.format(java.util.Locale.US, "%04d-%02d-%02d", y, mo + 1, d);
            if (type.equals("month")) { target.setText(date.substring(0, 7)); return; }
            // The field is filled only after a time is also picked, giving "yyyy-MM-ddTHH:mm"; the
            // time picker opens at 10:00.
            if (type.equals("datetime-local")) {
              new android.app.TimePickerDialog(ScreenActivity.this,
                  new android.app.TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(android.widget.TimePicker v, int h, int m) {
                      target.setText(date + String.format(java.util.Locale.US, "T%02d:%02d", h, m));
                    }
                  }, 10, 0, true).show();
            } else target.setText(date);
          }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
  }

  private void submit(JSONObject form, List<Field> fields, JSONObject submitBtn) {
    List<String[]> pairs = new ArrayList<>();
    List<FilePart> files = new ArrayList<>();
    for (Field f : fields) {
      // Validation stops at the first failing field and nothing is sent.
      if (!f.ok()) return;
      f.collect(pairs, files);
    }
    // the clicked submit button posts as a field too
    if (submitBtn != null && !submitBtn.isNull("name") && !submitBtn.optString("name").isEmpty()) {
      String v = submitBtn.isNull("value") ? "" : submitBtn.optString("value", "");
      pairs.add(new String[] { submitBtn.optString("name"), v });
    }
    String fa = form.optString("action", path);
    String action = Http.pathOf(resolve(fa.isEmpty() ? path : fa));
    // Only the exact lowercase "get" takes this branch; any other method posts.
    boolean isGet = form.optString("method", "get").equals("get");
    if (isGet) {
      StringBuilder q = new StringBuilder();
      for (String[] p : pairs) {
        if (q.length() > 0) q.append('&');
        q.append(Http.urlencode(p[0])).append('=').append(Http.urlencode(p[1]));
      }
      // Any query string already in the action is replaced by the form's fields.
      String url = action.split("\\?")[0] + (q.length() > 0 ? "?" + q : "");
      if (action.split("\\?")[0].equals(path.split("\\?")[0])) load("GET", url, null, null);
      else go(url);
      return;
    }
    try {
      // Multipart is used whenever a file was collected, even if enctype does not ask for it.
      if (files.isEmpty() && !form.optString("enctype").contains("multipart")) {
        StringBuilder body = new StringBuilder();
        for (String[] p : pairs) {
          if (body.length() > 0) body.append('&');
          body.append(Http.urlencode(p[0])).append('=').append(Http.urlencode(p[1]));
        }
        load("POST", action, body.toString().getBytes(StandardCharsets.UTF_8),
            "application/x-www-form-urlencoded; charset=utf-8");
        return;
      }
      String boundary = "----DUApp" + System.currentTimeMillis();
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      for (String[] p : pairs) {
        bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        bo.write(p[1].getBytes(StandardCharsets.UTF_8));
        bo.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      for (FilePart fp : files) {
        String ctype = getContentResolver().getType(fp.uri);
        if (ctype == null) ctype = "application/octet-stream";
        byte[] data = readUri(fp.uri, ctype);
        String fname = displayName(fp.uri);
        // readUri re-encodes images as JPEG, so the extension is changed to match, e.g.
        // "photo.png" becomes "photo.jpg"; a name without an extension gets ".jpg" appended.
        if (ctype.startsWith("image/") && data.length > 0
            && !fname.toLowerCase(java.util.Locale.ROOT).endsWith(".jpg"))
          fname = fname.replaceAll("\\.[A-Za-z0-9]+$", "") + ".jpg";
        if (ctype.startsWith("image/")) ctype = "image/jpeg"; // readUri re-encodes images as JPEG
        bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fp.name
            + "\"; filename=\"" + fname.replace("\"", "") + "\"\r\nContent-Type: " + ctype
            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        bo.write(data);
        bo.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      bo.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      load("POST", action, bo.toByteArray(), "multipart/form-data; boundary=" + boundary);
    } catch (Exception e) {
      // Any failure while building the body, mostly while reading a file, is reported here and
      // nothing is posted.
      toast("Could not read the file: " + e.getMessage());
    }
  }

  // reads an upload; images are downsampled by powers of two and re-encoded as JPEG
  private byte[] readUri(Uri u, String ctype) throws Exception {
    java.io.InputStream in = getContentResolver().openInputStream(u);
    if (in == null) throw new Exception("cannot open");
    byte[] raw = Images.readAll(in);
    if (!ctype.startsWith("image/")) return raw;
    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
    // This first pass reads only the dimensions, without decoding any pixels.
    o.inJustDecodeBounds = true;
    android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
    int sample = 1;
    while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= 1600) sample *= 2;
    android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
    o2.inSampleSize = sample;
    android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, o2);
    // Bytes that cannot be decoded are sent unchanged.
    if (bm == null) return raw;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
    return out.toByteArray(); // always JPEG (caller renames + retypes)
  }
  private String displayName(Uri u) {
    String n = null;
    try {
      // Query failures are ignored; the name then falls back to the last path segment, then to
      // "file".
      Cursor c = getContentResolver().query(u, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null);
      if (c != null) { if (c.moveToFirst()) n = c.getString(0); c.close(); }
    } catch (Exception ignored) {}
    return n != null ? n : (u.getLastPathSegment() == null ? "file" : u.getLastPathSegment());
  }

  /** Picks which photo/file to use — camera or gallery/files — then fills the field. */
  private void chooseFile(final FileField f) {
    pendingFile = f;
    // Any non-empty accept value that never mentions "image" skips the camera/gallery choice,
    // since a photo would not match it. An empty accept still offers both.
    if (!f.accept.isEmpty() && !f.accept.contains("image")) { // non-image accept → files only
      launchPicker(false);
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("Photo / file")
        .setItems(new String[] {"📷  Camera", "🖼  Gallery / files"}, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int which) {
            if (which == 0) {
              if (checkSelfPermission(android.Manifest.permission.CAMERA)
                  != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // REQ_CAMERA_PERM is handled in onRequestPermissionsResult, which launches the
                // camera only if the grant came back. A denial falls through to the file picker
                // instead.
                requestPermissions(new String[] { android.Manifest.permission.CAMERA }, REQ_CAMERA_PERM);
              } else launchPicker(true);
            } else launchPicker(false);
          }
        })
        .show();
  }

  private void launchPicker(boolean camera) {
    try {
      if (camera) {
        // The MediaStore row is created before the capture so the camera app has a target URI to
        // write into. If the capture is cancelled, onActivityResult deletes the row again.
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, "umbrella_" + System.currentTimeMillis() + ".jpg");
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cameraUri = getContentResolver()
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cam, REQ_PICK);
      } else {
        // Cleared so a later gallery result cannot fall back to an earlier camera URI.
        cameraUri = null;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        String acc = pendingFile.accept;
        if (acc.contains("pdf") && !acc.contains("image")) pick.setType("application/pdf");
        else if (acc.startsWith("image")) pick.setType("image/*");
        else pick.setType("*/*");
        if (pendingFile.multiple) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(pick, null), REQ_PICK);
      }
    } catch (Exception e) {
      toast(Ui.str(this, R.string.no_app));
    }
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == REQ_PICK && pendingFile != null) {
      if (res == RESULT_OK) {
        // A single-file field keeps only the newest pick; a multiple field appends to what it
        // already has.
        if (!pendingFile.multiple) pendingFile.uris.clear();
        // Multi-select results arrive as ClipData, so that is checked before getData(). A camera
        // capture usually returns neither, so the pre-created cameraUri is used last.
        if (data != null && data.getClipData() != null) {
          for (int i = 0; i < data.getClipData().getItemCount(); i++)
            pendingFile.uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data != null && data.getData() != null) {
          pendingFile.uris.add(data.getData());
        } else if (cameraUri != null) {
          pendingFile.uris.add(cameraUri);
        }
        pendingFile.show();
      } else if (cameraUri != null) {
        try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignore) { }
      }
      // Reset on every REQ_PICK result so the next pick starts without a camera target.
      cameraUri = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
    super.onRequestPermissionsResult(req, perms, results);
    // Grant result drives the mode: true opens the camera, false opens the file picker.
    if (req == REQ_CAMERA_PERM)
      launchPicker(results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
  }

  void go(String url) {
    Fx.tap(this);
    if (url == null || url.isEmpty() || "null".equals(url)) return;
    if (url.startsWith("#")) return;
    if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("sms:")
        || url.startsWith("geo:") || url.startsWith("whatsapp:")) {
      outside(Uri.parse(url)); return;
    }
    String full = resolve(url);
    // Only a fragment after the first character is stripped; a leading "#" already returned above.
    int hash = full.indexOf('#');
    String noHash = hash > 0 ? full.substring(0, hash) : full;
    // Listed social/messaging hosts open in an outside app; other external sites
    // open in the in-app WebView.
    if (!Http.sameSite(noHash)) {
      Uri u = Uri.parse(noHash);
      String host = u.getHost() == null ? "" : u.getHost();
      if (host.equals("wa.me") || host.endsWith("whatsapp.com") || host.contains("google.")
          || host.endsWith("jit.si") || host.endsWith("youtube.com") || host.equals("play.google.com")
          || host.endsWith("facebook.com") || host.endsWith("instagram.com") || host.endsWith("linkedin.com")
          || host.endsWith("tiktok.com") || host.equals("youtu.be") || host.equals("fb.com")) {
        outside(u);
      } else {
        openWeb(noHash);
      }
      return;
    }
    String target = Http.pathOf(noHash);
    // Linking to the page already shown reloads it in place rather than stacking a copy of this
    // activity.
    if (target.equals(path) || (target.equals("/") && path.equals("/"))) {
      load("GET", target, null, null);
      return;
    }
    // Paths the native renderer leaves to the WebView.
    if (WebActivity.webOnly(target)) { openWeb(noHash); return; }
    startActivity(new Intent(this, ScreenActivity.class).putExtra(EXTRA_PATH, target));
  }

  private String resolve(String href) {
    // Relative hrefs resolve against the current page's absolute URL. If either URL is malformed,
    // the href is made absolute on its own.
    try { return new URL(new URL(Http.abs(path)), href).toString(); }
    catch (Exception e) { return Http.abs(href); }
  }

  private void outside(Uri u) {
    // NEW_TASK keeps the external app out of this app's back stack. If no app handles the scheme,
    // a toast is shown instead.
    try { startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (ActivityNotFoundException e) { toast(Ui.str(this, R.string.no_app)); }
  }

  private void openWeb(String url) {
    Http.toWebView();
    startActivity(new Intent(this, WebActivity.class).putExtra("url", url));
  }

  // ------------------------------------------------------------------ bottom tabs

  private void drawTabs(JSONArray arr) {
    tabs.removeAllViews();
    if (arr == null || arr.length() == 0) { tabs.setVisibility(View.GONE); return; }
    tabs.setVisibility(View.VISIBLE);

    // Five or fewer items use the fixed bottom bar; longer menus use the pill bar below.
    if (arr.length() <= 5) { drawBottomBar(arr); return; }

    for (int i = 0; i < arr.length(); i++) {
      final JSONObject t = arr.optJSONObject(i);
      if (t == null) continue;
      final String tp = t.optString("path");
      // In menu mode only the "@menu" entry is highlighted; otherwise the highlight comes from the
      // current path.
      boolean sel = "menu".equals(mode) ? tp.equals("@menu") : isCurrent(tp);

      LinearLayout pill = Ui.row(this);
      pill.setGravity(Gravity.CENTER);
      pill.setPadding(Ui.dp(this, sel ? 6 : 0), Ui.dp(this, 4), Ui.dp(this, sel ? 14 : 0), Ui.dp(this, 4));

      // The money entry in third place gets a vivid chip; the other icons get a glass
      // chip in dark mode or a tinted chip otherwise.
      boolean hero = t.optString("icon").contains("money") && i == 2;
      FrameLayout iconWrap = new FrameLayout(this);
      // In the pill bar the hero chip applies only when the money icon sits at index 2. TINT
      // cycles through six colors by position.
      iconWrap.setBackground(hero ? vividChip(Ui.pc("#F59E0B"), 99)
          : (Ui.dark ? glass3d(99, false) : Ui.iconChip(this, Ui.TINT[i % 6])));
      iconWrap.setElevation(Ui.dp(this, 3));
      ImageView iv = new ImageView(this);
      Images.load(iv, t.optString("icon"), Ui.dp(this, 30));
      colorGlyph(null, iv, t.optString("icon"), i);
      FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(Ui.ic(this, 24), Ui.ic(this, 24), Gravity.CENTER);
      il.bottomMargin = Ui.dp(this, 2);
      iconWrap.addView(iv, il);
      pill.addView(iconWrap, Ui.lp(Ui.ic(this, 38), Ui.ic(this, 38)));
      pill.setContentDescription(t.optString("label"));

      if (sel) {
        TextView lbl = Ui.text(this, t.optString("label"), 12.5f, Color.WHITE, Ui.BLACK);
        lbl.setEllipsize(TextUtils.TruncateAt.END);
        lbl.setSingleLine(true);
        pill.addView(lbl);
        Ui.margins(this, lbl, 7, 0, 0, 0);
        // The selected tab expands into a raised brand-colored pill with its label.
        pill.setBackground(Ui.surface3d(this, 99, mix(Ui.BRAND, Color.WHITE, 0.15f),
            Ui.BRAND, mix(Ui.BRAND, Color.BLACK, 0.45f), 0));
        pill.setElevation(Ui.dp(this, 4));
      } else {
        pill.setBackground(Ui.press(this, Ui.round(this, Color.TRANSPARENT, 99, 0), 99));
      }

      pill.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { openTab(tp); }
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          0, Ui.dp(this, 50), sel ? 2.5f : 1f);
      tabs.addView(pill, lp);
      Ui.margins(this, pill, 2, 0, 2, 0);
    }
    tabs.setGravity(Gravity.CENTER_VERTICAL);
  }

  /** Bottom bar for five or fewer tabs: icon with its label underneath; the money
   *  entry's badge rises above the rail. */
  private void drawBottomBar(JSONArray arr) {
    // The hero badge floats above the rail; let it draw outside the bar's bounds instead
    // of being clipped flat against the divider line.
    tabs.setClipChildren(false);
    tabs.setClipToPadding(false);
    // The parent must also stop clipping, or the badge raised 16dp would be cut off at the bar's
    // top edge.
    if (tabs.getParent() instanceof ViewGroup) ((ViewGroup) tabs.getParent()).setClipChildren(false);
    for (int i = 0; i < arr.length(); i++) {
      final JSONObject t = arr.optJSONObject(i);
      if (t == null) continue;
      final String tp = t.optString("path");
      final boolean sel = "menu".equals(mode) ? tp.equals("@menu") : isCurrent(tp);
      final boolean hero = t.optString("icon").contains("money");

      final LinearLayout item = Ui.col(this);
      item.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
      item.setClipChildren(false);

      final FrameLayout icon = new FrameLayout(this);
      ImageView iv = new ImageView(this);
      Images.load(iv, t.optString("icon"), Ui.dp(this, 40));
      if (hero) {
        // Money entry: raised gold badge with a white rim.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { Ui.pc("#FFD45C"), Ui.pc("#F5B70A") });
        bg.setCornerRadius(Ui.dp(this, 18));
        bg.setStroke(Ui.dp(this, 3), Color.WHITE);
        icon.setBackground(bg);
        icon.setElevation(Ui.dp(this, 8));
        icon.addView(iv, new FrameLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34), Gravity.CENTER));
        item.addView(icon, Ui.lp(Ui.dp(this, 58), Ui.dp(this, 58)));
        // Translation does not move the layout slot, so the badge's 58dp space stays in the rail
        // while it is drawn higher.
        icon.setTranslationY(-Ui.dp(this, 16)); // peek the hero above the rail
      } else {
        icon.addView(iv, new FrameLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28), Gravity.CENTER));
        item.addView(icon, Ui.lp(Ui.dp(this, 34), Ui.dp(this, 30)));
        if (sel) icon.setScaleX(1.12f); // gentle size cue for the selected tab
        if (sel) icon.setScaleY(1.12f);
      }

      String lbl = t.optString("label");
      int lblColor = (sel || hero) ? (hero ? Ui.pc("#8A5A00") : Ui.BRAND)
          : (Ui.dark ? Ui.pc("#C9D5EE") : Ui.pc("#24365E"));
      TextView caption = Ui.text(this, lbl, 11.5f, lblColor, (sel || hero) ? Ui.BLACK : Ui.BOLD);
      caption.setSingleLine(true);
      caption.setEllipsize(TextUtils.TruncateAt.END);
      caption.setGravity(Gravity.CENTER);
      item.addView(caption, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      if (hero) {
        // Sit just under the raised icon inside the rail.
        caption.setTranslationY(-Ui.dp(this, 12));
      } else {
        Ui.margins(this, caption, 0, 2, 0, 0);
      }

      item.setContentDescription(t.optString("label"));
      item.setBackground(Ui.press(this, Ui.round(this, Color.TRANSPARENT, 16, 0), 16));
      item.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { openTab(tp); }
      });
      tabs.addView(item, new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1f));
    }
    // Bottom gravity lines up captions of the 58dp hero item and the shorter items along the rail.
    tabs.setGravity(Gravity.BOTTOM);
  }

  // ---------------------------------------------------------------- WhatsApp button

  private void showWaFab(JSONObject data) {
    if (midWrap == null) return;
    String wa = data.optString("wa", "");
    JSONObject u = data.optJSONObject("user");
    // A top-level "role" wins; the user's role is used only when that key is absent.
    String role = data.optString("role", u == null ? "" : u.optString("role"));
    // Shown only with a WhatsApp link, for customers or anonymous users, when no sticky bar
    // claimed the spot, and outside login/register.
    boolean show = !wa.isEmpty() && (u == null || role.isEmpty() || "customer".equals(role))
        && !stickyTaken && !path.startsWith("/login") && !path.startsWith("/register");
    // The button is built once per activity; later calls only rebind its target and visibility.
    if (waFab == null) {
      waFab = Ui.text(this, "", 1f, Color.WHITE, Ui.BOLD);
      waFab.setContentDescription("WhatsApp us");
      GradientDrawable c = new GradientDrawable();
      c.setShape(GradientDrawable.OVAL);
      c.setColor(Ui.pc("#25D366"));
      c.setStroke(Ui.dp(this, 2), Color.WHITE);
      waFab.setBackground(Ui.press(this, c, 99));
      waFab.setElevation(Ui.dp(this, 10));
      waFab.setGravity(Gravity.CENTER);
      waFab.setText("💬");
      waFab.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 19.8f);
      FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(
          Ui.dp(this, 56), Ui.dp(this, 56),
          Gravity.BOTTOM | Gravity.END);
      fabLp.setMargins(0, 0, Ui.dp(this, 16), Ui.dp(this, 18));
      midWrap.addView(waFab, fabLp);
    }
    // Rebound on every call so a tap follows the most recent "wa" value.
    waFab.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { go(wa); }
    });
    waFab.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  // ---------------------------------------------------------------------- utilities

  private boolean isCurrent(String tab) {
    // Pseudo-tabs such as "@menu" never match a path.
    if (tab == null || tab.startsWith("@")) return false;
    String p = path.split("\\?")[0], t = tab.split("\\?")[0];
    // Every path starts with "/", so the root tab matches only the root exactly. Other tabs
    // prefix-match, so "/orders" is current on "/orders/5".
    if (t.equals("/")) return p.equals("/");
    return p.startsWith(t);
  }

  private void openTab(String tab) {
    Fx.tap(this);
    // Fresh root task per tab switch.
    Intent i = new Intent(this, ScreenActivity.class)
        .putExtra(EXTRA_ROOT, true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if ("@menu".equals(tab)) i.putExtra(EXTRA_MODE, "menu");
    else i.putExtra(EXTRA_PATH, tab);
    startActivity(i);
    // Suppresses the transition so switching tabs looks like staying on one screen.
    overridePendingTransition(0, 0);
  }

    private void showMenu() {
        body.removeAllViews(); clearSticky();
        title.setText("Menu");
        if (lastTabs != null) drawTabs(lastTabs);
        // ---- groups + items from the ☰ Menu API, rendered in the same tile style ----
        for (int i = 0; i < lastMenu.length(); i++) {
            JSONObject g = lastMenu.optJSONObject(i); if (g == null) continue;
            JSONArray items = g.optJSONArray("items");
            // A group with no items is skipped entirely, header included.
            if (items == null || items.length() == 0) continue;
            String gt = g.optString("group");
            // The header is drawn only for a non-empty group name. Locale.ROOT keeps the
            // upper-casing the same whatever the phone's language is.
            if (!gt.isEmpty()) { TextView gh = Ui.text(this, gt.toUpperCase(java.util.Locale.ROOT),
                12, Ui.MUTED, Ui.BOLD); gh.setLetterSpacing(0.1f); body.addView(gh, Ui.match());
                Ui.margins(this, gh, 4, 16, 0, 6); }
            java.util.List<JSONObject> tiles = new java.util.ArrayList<>();
            for (int k = 0; k < items.length(); k++) { JSONObject it = items.optJSONObject(k); if (it == null) continue;
                try { JSONObject c = new JSONObject();
                    c.put("t","card"); c.put("title", it.optString("label")); c.put("href", it.optString("href"));
                    // A null icon falls back to the star image. The badge is set only when count
                    // is present and non-empty, so a count of "" shows no badge.
                    c.put("icon", it.isNull("icon") ? "/static/img/3d/star.png" : it.optString("icon"));
                    if (!it.isNull("count") && !it.optString("count").isEmpty()) c.put("badge", it.optString("count"));
                    tiles.add(c); } catch (Exception ignored) {} }
            drawTiles(tiles);
        }
        // ---- App settings ----
        TextView ah = Ui.text(this, "APP", 12, Ui.MUTED, Ui.BOLD); ah.setLetterSpacing(0.1f);
        body.addView(ah, Ui.match()); Ui.margins(this, ah, 4, 20, 0, 6);
        menuLink("🌐  Language — English", "/?lang=en");
        menuLink("🌐  Language — Roman Urdu", "/?lang=ru");
        menuLink("🌐  زبان — اردو", "/?lang=ur");
        TextView th = Ui.text(this, "Theme", 14, Ui.INK2, Ui.BOLD);
        body.addView(th, Ui.match()); Ui.margins(this, th, 4, 12, 0, 6);
        LinearLayout theme = Ui.row(this);
        final String cur = Ui.themeChoice(this);
        final String[][] opts = {{"system","📱 Phone"},{"light","☀ Light"},{"dark","🌙 Dark"}};
        for (final String[] o : opts) {
            // Only the option matching the stored choice is drawn filled.
            boolean on = o[0].equals(cur);
            TextView b = Ui.text(this, o[1], 14, on ? 0xFFFFFFFF : Ui.INK, Ui.BOLD);
            b.setGravity(Gravity.CENTER); b.setPadding(Ui.dp(this,8),Ui.dp(this,11),Ui.dp(this,8),Ui.dp(this,11));
            b.setBackground(Ui.press(this, Ui.round(this, on?Ui.BRAND:Ui.CARD, 99, on?0:Ui.LINE2), 99));
            // Stores the choice first, then reopens the menu so it is redrawn with the new option
            // highlighted.
            b.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ Ui.setThemeChoice(self(), o[0]); openTab("@menu"); }});
            theme.addView(b, Ui.weight(1)); Ui.margins(this, b, 0, 0, 8, 0);
        }
        body.addView(theme, Ui.match()); Ui.margins(this, theme, 0, 0, 0, 8);
        // Sounds & voice switch
        LinearLayout snd = Ui.row(this); snd.setPadding(Ui.dp(this,14),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10));
        LinearLayout st = Ui.col(this);
        st.addView(Ui.text(this, "🔊  Sounds & voice", 15, Ui.INK, Ui.MED));
        st.addView(Ui.text(this, "Soft tap sounds and a short spoken line for important messages", 12, Ui.MUTED, Ui.REG));
        snd.addView(st, Ui.weight(1));
        Switch swSound = new Switch(this); swSound.setChecked(Fx.enabled(this));
        swSound.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(android.widget.CompoundButton b, boolean on){
                // The confirmation sound plays only when switching on, because it would be silent
                // once switched off.
                Fx.setEnabled(self(), on); if (on) Fx.good(self()); }});
        snd.addView(swSound); snd.setBackground(Ui.round(this, Ui.CARD, 14, Ui.LINE));
        body.addView(snd, Ui.match()); Ui.margins(this, snd, 0, 0, 0, 8);
        // App lock — fingerprint / PIN when the app opens (and after 2-min background)
        LinearLayout lock = Ui.row(this); lock.setPadding(Ui.dp(this,14),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10));
        ImageView lk = new ImageView(this); lk.setImageResource(R.drawable.ic_lock);
        lock.addView(lk, Ui.lp(Ui.dp(this,24), Ui.dp(this,24)));
        LinearLayout lt = Ui.col(this);
        lt.addView(Ui.text(this, "App lock (fingerprint)", 15, Ui.INK, Ui.MED));
        lt.addView(Ui.text(this, "Fingerprint or PIN when the app opens", 12, Ui.MUTED, Ui.REG));
        lock.addView(lt, Ui.weight(1)); Ui.margins(this, lt, 12, 0, 0, 0);
        Switch swLock = new Switch(this); swLock.setChecked(LockActivity.enabled(this));
        swLock.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(android.widget.CompoundButton b, boolean on){
                // Marking the session unlocked keeps a newly enabled lock from closing the app the
                // user is already in; the lock applies from the next open or long pause.
                LockActivity.setEnabled(self(), on); LockActivity.unlocked = true;
                toast(on ? "App lock ON" : "App lock OFF"); }});
        lock.addView(swLock); Ui.card(this, lock);
        body.addView(lock, Ui.match()); Ui.margins(this, lock, 0, 4, 0, 4);
        // Share the app
        LinearLayout share = Ui.row(this); share.setPadding(Ui.dp(this,14),Ui.dp(this,13),Ui.dp(this,14),Ui.dp(this,13));
        ImageView shi = new ImageView(this); shi.setImageResource(R.drawable.ic_share);
        share.addView(shi, Ui.lp(Ui.dp(this,24), Ui.dp(this,24)));
        TextView shb = Ui.text(this, "Share the app", 15, Ui.INK, Ui.MED);
        share.addView(shb, Ui.weight(1)); Ui.margins(this, shb, 12, 0, 0, 0);
        Ui.card(this, share);
        share.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            Intent sx = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                "Skyward Care — doctors, medicines, earning and protection in one app: "+Http.abs("/app"));
            startActivity(Intent.createChooser(sx, "Share")); }});
        body.addView(share, Ui.match()); Ui.margins(this, share, 0, 4, 0, 4);
        menuLink("💬  WhatsApp support", "/contact");
        // The presentation pictures entry is offered only to the admin and staff roles.
        if ("admin".equals(lastRole) || "staff".equals(lastRole)) {
            TextView shot = Ui.text(this, "📸  Send app pictures to presentations", 15, Ui.INK, Ui.MED);
            shot.setPadding(Ui.dp(this,14),Ui.dp(this,13),Ui.dp(this,14),Ui.dp(this,13));
            Ui.card(this, shot);
            shot.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ askShotCode(); }});
            body.addView(shot, Ui.match()); Ui.margins(this, shot, 0, 4, 0, 4);
        }
        menuLink("🏆  Sales leaderboard", "/leaderboard");
        menuLink("🔒  Password & security", "/security/password");
        menuLink("📘  Guide", "/guide");
        menuLink("☎  Contact us", "/contact");
        LinearLayout srv = Ui.row(this);
        srv.addView(Ui.text(this, "⚙  Server: "+Http.base, 14, Ui.INK, Ui.MED), Ui.weight(1));
        srv.setPadding(Ui.dp(this,14),Ui.dp(this,13),Ui.dp(this,14),Ui.dp(this,13));
        Ui.card(this, srv);
        srv.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ showSetup(); }});
        body.addView(srv, Ui.match()); Ui.margins(this, srv, 0, 4, 0, 4);
        // Log out is hidden when the role is unknown or guest.
        if (lastRole != null && !"guest".equals(lastRole)) {
            TextView out = Ui.button(this, "Log out", "secondary");
            out.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ openTab("/logout"); }});
            body.addView(out, Ui.match()); Ui.margins(this, out, 0, 14, 0, 0);
        }
        addText("Skyward Care · app 1.101", 12, Ui.MUTED, false).setGravity(Gravity.CENTER);
    }
    /**
     * Builds the same text/href object a server link uses, so menu entries look like server links;
     * a JSON error drops the entry.
     */
    private void menuLink(String label, String href) { try { JSONObject b = new JSONObject();
        b.put("text", label); b.put("href", href); drawLink(b); } catch (Exception ignored) {} }

    // ---------- first-run setup: enter your website, once ----------
    private void showSetup() {
        offlineH.removeCallbacksAndMessages(null);
        // The tab bar is hidden during setup, since it belongs to the server being replaced.
        mode = "setup"; body.removeAllViews(); clearSticky(); tabs.setVisibility(View.GONE);
        title.setText(getString(R.string.app_name));
        ImageView mark = new ImageView(this);
        mark.setImageResource(Ui.dark ? R.drawable.logo_mark_blue : R.drawable.logo_mark_light);
        body.addView(mark, Ui.lp(Ui.logo(this, 96), Ui.logo(this, 96)));
        Ui.margins(this, mark, 0, 30, 0, 10); ((LinearLayout.LayoutParams) mark.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        TextView su = Ui.text(this, "Welcome!", 26, Ui.INK, Ui.BLACK); su.setGravity(Gravity.CENTER);
        body.addView(su, Ui.match());
        TextView sp = Ui.text(this, "Health, earning and protection — in one app. Enter your website address (first time only).", 15, Ui.MUTED, Ui.REG);
        sp.setGravity(Gravity.CENTER); body.addView(sp, Ui.match()); Ui.margins(this, sp, 0, 6, 0, 18);
        final EditText si = input(Http.base, "www.portal.example");
        si.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        si.setSingleLine(true);
        body.addView(si, Ui.match());
        TextView go = Ui.button(this, "Get started  ›", "primary");
        go.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            String h = Http.clean(si.getText().toString());
            // The cleaned address must be at least 12 characters; shorter input is refused before
            // anything is saved.
            if (h.length() < 12) { toast(Ui.str(self(), R.string.setup_bad)); return; }
            // Role and tabs are cleared so nothing from the previous server is shown for the new
            // one.
            Http.setServer(h); lastRole = null; lastTabs = null; openTab("/");
        }});
        body.addView(go, Ui.match()); Ui.margins(this, go, 0, 14, 0, 0);
        addText("For testing on office Wi-Fi: the computer's address, e.g. 192.168.1.5:8081", 12.5f, Ui.MUTED, false).setGravity(Gravity.CENTER);
    }

    // ---------- offline: branded full screen that clearly shows "not connected" ----------
    private void showOffline(String detail, Exception cause) {
        // Offline with a saved screen → show it instead
        String cached = cached(path);
        // A saved copy is used only when nothing is on screen yet. If it fails to parse, the full
        // offline page below is shown instead.
        if (screen == null && cached != null) { try { JSONObject c = new JSONObject(cached);
            render(c); addNoticeTop("Offline: showing the last saved screen."); return; } catch (Exception ignored) {} }
        // A screen already showing is kept, and the failure is only reported with a toast.
        if (screen != null) { toast("No connection"); return; }
        body.removeAllViews(); clearSticky();
        ImageView mark = new ImageView(this);
        mark.setImageResource(Ui.dark ? R.drawable.logo_mark_blue : R.drawable.logo_mark_light);
        LinearLayout.LayoutParams lp = Ui.lp(Ui.logo(this, 88), Ui.logo(this, 88));
        lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = Ui.dp(this, 36); body.addView(mark, lp);
        TextView head = Ui.text(this, "Could not connect", 24, Ui.INK, Ui.BLACK);
        head.setGravity(Gravity.CENTER); body.addView(head, Ui.match());
        Ui.margins(this, head, 0, 14, 0, 8);
        TextView badge = Ui.chip(this, "● Reconnecting automatically…", Ui.BRAND_D, Ui.BRAND_T);
        LinearLayout.LayoutParams blp = Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.CENTER_HORIZONTAL; blp.bottomMargin = Ui.dp(this, 10); body.addView(badge, blp);
        // Any earlier retry is cancelled first, so repeated failures keep a single pending retry
        // instead of stacking them.
        offlineH.removeCallbacksAndMessages(null);
        // Retries after 8 seconds, but not once the activity is finishing.
        offlineH.postDelayed(new Runnable(){ public void run(){ if (!isFinishing()) reload(); } }, 8000); // background retry
        String explain;
        // The explanation is picked by exception type: unknown host, then refused or timed out,
        // then anything else.
        if (cause instanceof java.net.UnknownHostException)
            explain = "This address was not found on the internet. Check the spelling, or the domain / DNS is not set up yet.";
        else if (cause instanceof java.net.ConnectException || cause instanceof java.net.SocketTimeoutException)
            explain = "The address exists but did not answer. The server or office computer may be switched off.";
        else explain = "No internet on the phone, or the website cannot be reached.";
        addText(explain, 15, Ui.INK2, false);
        addText(detail, 12.5f, Ui.MUTED, false);
        TextView retry = Ui.button(this, "Try again", "primary");
        retry.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ reload(); }});
        body.addView(retry, Ui.match()); Ui.margins(this, retry, 0, 16, 0, 8);
        TextView setup = Ui.button(this, "Website address badlein", "secondary");
        setup.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ showSetup(); }});
        body.addView(setup, Ui.match());
    }

    // ---------- downloads: save to the phone, then open ----------
    private void saveDownload(Http.Res r) {
        String name = "download";
        // The name comes from Content-Disposition, up to a quote or semicolon. For example,
        // attachment; filename="report 1.pdf" gives report 1.pdf. Otherwise the last URL path
        // segment is used, and "download" when neither is present.
        if (r.disposition != null) { java.util.regex.Matcher m =
            java.util.regex.Pattern.compile("filename=\"?([^\";]+)").matcher(r.disposition); if (m.find()) name = m.group(1); }
        else { String seg = Uri.parse(r.url).getLastPathSegment(); if (seg != null) name = seg; }
        // Keeps only the media type, for example "text/csv; charset=utf-8" becomes "text/csv". A
        // type without ';' is kept whole.
        String mime = r.type.split(";")[0];
        // Any failure while saving falls back to opening the link itself.
        try {
            // From Android 10 the file goes through MediaStore Downloads, so no storage permission
            // is needed, and it is opened after saving. The older branch only saves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
                Uri u = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                try (java.io.OutputStream os = getContentResolver().openOutputStream(u)) { os.write(r.body); }
                openFile(u, mime);
            } else {
                java.io.File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // getName() removes any directory part of the name, so "a/b.pdf" is saved as
                // b.pdf.
                dir.mkdirs(); java.io.File f = new java.io.File(dir, new java.io.File(name).getName());
                java.io.File parent = f.getCanonicalFile().getParentFile();
                // The canonical parent must still be the Downloads folder; a name such as ".."
                // resolves outside it and is refused.
                if (parent == null || !parent.equals(dir.getCanonicalFile()))
                    throw new java.io.IOException("Invalid file name: " + name);
                try (java.io.OutputStream os = new java.io.FileOutputStream(f)) { os.write(r.body); }
            }
            toast(Ui.str(this, R.string.downloaded) + ": " + name);
        } catch (Exception e) { openWeb(r.url); }   // fallback: open the link instead
    }
    private void openFile(Uri uri, String mime) {
        // A failure to launch a viewer is ignored, because the file is already saved.
        try { startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); } catch (Exception ignored) {}
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Ad players are released when the activity is destroyed.
     */
    @Override protected void onDestroy() { releaseAds(); liveH.removeCallbacks(clockTick); super.onDestroy(); }
    @Override protected void onPause() { super.onPause();
        // Only players that are playing are paused, and a player error does not stop the loop.
        for (android.media.MediaPlayer mp : adPlayers) { try { if (mp.isPlaying()) mp.pause(); } catch (Exception ignored) {} }
        stopLive();
        // The pause time is used by onResume to decide whether to re-lock.
        LockActivity.lastPause = System.currentTimeMillis(); }
    @Override protected void onResume() { super.onResume();
        // Every registered ad player is started again on return.
        for (android.media.MediaPlayer mp : adPlayers) { try { mp.start(); } catch (Exception ignored) {} }
        // Re-lock after 2 minutes in background (fingerprint or PIN)
        if (LockActivity.enabled(this) && LockActivity.lastPause > 0
                && System.currentTimeMillis() - LockActivity.lastPause > 120000) {
            // lastPause is reset so one long pause opens the lock screen only once.
            LockActivity.unlocked = false; LockActivity.lastPause = 0;
            startActivity(new Intent(this, LockActivity.class)); }
        // The flag is cleared before use so the return from the web view is handled once. Reload
        // happens only when a screen is already shown.
        if (WebActivity.cameBack) { WebActivity.cameBack = false; Http.fromWebView();
            if (screen != null) reload(); }
        // Background work and live updates start only once a server address is set.
        if (!Http.base.isEmpty()) { Live.schedule(getApplicationContext()); Live.channel(getApplicationContext());
            // On Android 13+ notification permission is requested at most once per process, and
            // only for signed-in non-guest roles. REQ_NOTIFY is the request code.
            if (Build.VERSION.SDK_INT >= 33 && !askedNotify && lastRole != null && !"guest".equals(lastRole)
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                askedNotify = true; requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_NOTIFY); }
            Live.pushSync(getApplicationContext(), lastRole); updateBell(); startLive(); }
    }
    private ScreenActivity self() { return ScreenActivity.this; }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so a checked exception passes
        // without a throws clause. The return type lets callers write "throw rethrow(e)" to end a
        // branch.
        throw (T) thrown;
    }
}
