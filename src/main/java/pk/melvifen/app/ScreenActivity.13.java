package pk.melvifen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders one page from the server's screen JSON. */
public class ScreenActivity extends Activity {

    private LinearLayout body;
    private TextView homeBadge;
    private FrameLayout homeHead;
    private String path = "/";
    private JSONObject screen;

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
                out.setText("Slab " + (int) pct + "%  ·  Commission PKR " + nf.format(commission)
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

    static String lastRole = null;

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
        int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Uses the device's local hour: before 12 is morning, 12 to 16 is afternoon, and 17 onward
        // is evening.
        String greet = hr < 12 ? "Good morning" : hr < 17 ? "Good afternoon" : "Good evening";
        android.widget.FrameLayout bellFrame = new android.widget.FrameLayout(this);
        android.widget.ImageView bell = glassButton(R.drawable.ic_bell, new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(ScreenActivity.this, ScreenActivity.class).putExtra("mode", "updates"));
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
        android.widget.ImageView people = glassButton(R.drawable.ic_user, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Signed in: to the workspace (default /account). Signed out: to Sign in.
                JSONObject u = screen.optJSONObject("user");
                go(u == null ? "/login" : screen.optString("workspace", "/account"));
            }
        });
        people.setContentDescription("Account");
        row.addView(people, Ui.lp(Ui.dp(this, 38), Ui.dp(this, 38)));
        Ui.margins(this, people, 3, 0, 0, 0);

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

}
