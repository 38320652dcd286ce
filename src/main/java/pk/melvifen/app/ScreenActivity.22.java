package pk.melvifen.app;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one screen built from server JSON. The static tab, menu and role fields are shared by
 * every instance, so a new instance can redraw the bar and menu before its own data loads.
 */
public class ScreenActivity extends Activity {
    private LinearLayout body, tabs;
    private TextView title;
    private String path = "/";                 // current screen path
    private String mode = "";
    private JSONObject screen;
    static JSONArray lastTabs = null;          // bottom-bar tabs from server
    static JSONArray lastMenu = new JSONArray();   // ☰ Menu groups [{group,items}]
    static String lastRole = null;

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
            b.setGravity(17); b.setPadding(Ui.dp(this,8),Ui.dp(this,11),Ui.dp(this,8),Ui.dp(this,11));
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
        addText("Skyward Care · app 1.101", 12, Ui.MUTED, false).setGravity(17);
    }
    /**
     * Builds the same text/href object a server link uses, so menu entries look like server links;
     * a JSON error drops the entry.
     */
    private void menuLink(String label, String href) { try { JSONObject b = new JSONObject();
        b.put("text", label); b.put("href", href); drawLink(b); } catch (Exception ignored) {} }

    // ---------- first-run setup: enter your website, once ----------
    private void showSetup() {
        // The tab bar is hidden during setup, since it belongs to the server being replaced.
        mode = "setup"; body.removeAllViews(); clearSticky(); tabs.setVisibility(View.GONE);
        title.setText(getString(R.string.app_name));
        ImageView mark = new ImageView(this);
        mark.setImageResource(Ui.dark ? R.drawable.logo_mark_blue : R.drawable.logo_mark_light);
        body.addView(mark, Ui.lp(Ui.logo(this, 96), Ui.logo(this, 96)));
        Ui.margins(this, mark, 0, 30, 0, 10); ((LinearLayout.LayoutParams) mark.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        TextView su = Ui.text(this, "Welcome!", 26, Ui.INK, Ui.BLACK); su.setGravity(17);
        body.addView(su, Ui.match());
        TextView sp = Ui.text(this, "Health, earning and protection — in one app. Enter your website address (first time only).", 15, Ui.MUTED, Ui.REG);
        sp.setGravity(17); body.addView(sp, Ui.match()); Ui.margins(this, sp, 0, 6, 0, 18);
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
        addText("For testing on office Wi-Fi: the computer's address, e.g. 192.168.1.5:8081", 12.5f, Ui.MUTED, false).setGravity(17);
    }

    // ---------- offline: branded full screen that clearly shows "not connected" ----------
    private final Handler offlineH = new Handler(Looper.getMainLooper());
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
        head.setGravity(17); body.addView(head, Ui.match());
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
                java.io.OutputStream os = getContentResolver().openOutputStream(u);
                os.write(r.body); os.close(); openFile(u, mime);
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
                java.io.OutputStream os = new java.io.FileOutputStream(f); os.write(r.body); os.close();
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

    // ad video players: paused when leaving, started again on return
    private final java.util.List<android.media.MediaPlayer> adPlayers = new java.util.ArrayList<>();
    /**
     * Ad players are released when the activity is destroyed.
     */
    @Override protected void onDestroy() { releaseAds(); super.onDestroy(); }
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
            // only for signed-in non-guest roles. 7702 is the request code.
            if (Build.VERSION.SDK_INT >= 33 && !askedNotify && lastRole != null && !"guest".equals(lastRole)
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                askedNotify = true; requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7702); }
            Live.pushSync(getApplicationContext(), lastRole); updateBell(); startLive(); }
    }
    /**
     * This is static, so it survives recreating the activity but resets when the process restarts.
     */
    private static boolean askedNotify = false;
    private ScreenActivity self() { return ScreenActivity.this; }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so a checked exception passes
        // without a throws clause. The return type lets callers write "throw rethrow(e)" to end a
        // branch.
        throw (T) thrown;
    }

    // form label, with a red " *" when the field is required
    private final class SpannableLabel {
        final CharSequence text;

        SpannableLabel(String text, boolean required) {
            if (!required) {
                this.text = text;
                return;
            }
            SpannableString marked = new SpannableString(text + " *");
            // The colour covers only the asterisk after the space. For example, "Name" becomes
            // "Name *" with the span covering index 5 to 6.
            marked.setSpan(new ForegroundColorSpan(Ui.RED), text.length() + 1, text.length() + 2, 0);
            this.text = marked;
        }
    }

    private static final class FilePart {
        String name;
        Uri uri;
    }

    private final class FileField implements Field {
        String accept;
        TextView label;
        boolean multiple;
        String name;
        boolean required;
        List<Uri> uris = new ArrayList<>();

        @Override
        public void collect(List<String[]> values, List<FilePart> files) {
            // Each chosen file becomes its own part under the same field name, so a multiple field
            // sends several parts.
            for (Uri uri : uris) {
                FilePart part = new FilePart();
                part.name = name;
                part.uri = uri;
                files.add(part);
            }
        }

        @Override
        public boolean ok() {
            // A required file field passes only with at least one file chosen; an optional one
            // always passes.
            return !required || !uris.isEmpty();
        }

        // shows the chosen file names, or a hint when none is chosen
        void show() {
            if (uris.isEmpty()) {
                label.setText("No file chosen");
                label.setTextColor(Ui.MUTED);
            } else {
                StringBuilder names = new StringBuilder();
                for (Uri uri : uris) {
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(displayName(uri));
                }
                label.setText("✓ " + names);
                label.setTextColor(Ui.BRAND_D);
            }
        }
    }

    private interface Field {
        void collect(List<String[]> values, List<FilePart> files);

        boolean ok();
    }

}
