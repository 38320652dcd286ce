package pk.melvifen.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders screen JSON from the server natively; every feature is a data block.
 */
public class ScreenActivity extends Activity {

  private static final ExecutorService net = Executors.newFixedThreadPool(3);

  /** Role of the signed-in account, or null. */
  static String lastRole = null;

  // --- In-memory screen cache (LRU, up to 40 screens): repeat visits paint instantly ---
  private static final LinkedHashMap<String, String> memCache =
      new LinkedHashMap<String, String>(32, 0.75f, true) {
        // The map is in access order, so every get() also moves the entry; evicts the least
        // recently used screen once a 41st is added. Because reads change the map too, reads and
        // writes both lock on memCache.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 40; }
      };
  private static String lastWeather = ""; private static long weatherAt = 0;

  private LinearLayout root, body, bar; private TextView clockTv, dateTv, weatherTv, bellBadge, homeBadge; private FrameLayout mid; private FrameLayout homeHead; private View barLine; private FrameLayout stack; private ScrollView scroll;
  private float pullStart = -1; private TextView pullHint;
  private JSONObject screen;
  private String path = "/";
  private boolean loading;
  private String mode = ""; // "" screen, "menu", "updates", "setup"
  private final Handler liveH = new Handler(Looper.getMainLooper());
  private Runnable liveTick; private String liveSig = null;
  private int topInset = 0; private boolean onHome = false;
  private boolean quietRender = false;

  /**
   * Drawer row: thin left accent bar, icon box, label (up to two lines), optional badge and
   * chevron. Selected rows carry the section accent. Returns {sep, row}.
   */
  private View[] drawerRow(LinearLayout drawer, String emoji, String label, String badge,
                           boolean current, boolean show, int sec, View.OnClickListener go) {
    View sep = null;
    if (show) {
      sep = new View(this); sep.setBackgroundColor(Ui.LINE);
      LinearLayout.LayoutParams sp = Ui.lp(-1, 1); sp.setMargins(Ui.dp(this, 56), 0, Ui.dp(this, 10), 0);
      drawer.addView(sep, sp);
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
    ImageView icn = new ImageView(this); Images.load(icn, emoji, Ui.dp(this, 28));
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
    drawer.addView(r, Ui.match());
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

  private void paintStack(boolean repaste) {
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
      int navSteady = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      // On API 26+ the light navigation-bar flag is cleared in dark theme and set otherwise.
      f = Ui.dark ? f & ~(0x00000010 | navSteady) : f | navSteady;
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
  private int designSeen() { return getSharedPreferences("app", MODE_PRIVATE).getInt("design_seen", 53); }

  private boolean freshDesign(String json) {
    // Scans the raw text instead of parsing it; 9 is the length of "design": with its quotes and
    // colon. "design": 57 reads as 57 after skipping spaces. A missing or unreadable number stays
    // 0, which never passes the check.
    int at = json.indexOf("\"design\":"); int v = 0;
    if (at >= 0) { int i = at + 9, j = i; while (i < json.length() && json.charAt(i) == ' ') i++; j = i;
      while (j < json.length() && Character.isDigit(json.charAt(j))) j++;
      try { v = Integer.parseInt(json.substring(i, j)); } catch (Exception ignored) {} }
    // A screen is fresh only at or above both 53 and the newest design already seen. With 57 seen,
    // a cached design 56 is refused.
    return v >= Math.max(53, designSeen());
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
    try { FileOutputStream o = new FileOutputStream(cacheFile(p)); o.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8)); o.close(); } catch (Exception ignored) {}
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
}
