package pk.melvifen.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders a site screen's JSON blocks as a native Android screen.
 */
public class ScreenActivity extends Activity {
    private LinearLayout body;

    /**
     * Name and Uri of a file to post with a form.
     */
    private static final class FilePart { String name; Uri uri; }
    // Media players of ads; released by releaseAds().
    private final List<MediaPlayer> adPlayers = new ArrayList<>();
    // [id, label, iconSlug, idLabel, idHint, idNumeric]
    private static final String[][] LOGIN_TYPES;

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
                final String fv = fo.optString("value"); identField.setText(fv);
                identField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.95f); identField.setTextColor(Ui.INK);
                identField.setHintTextColor(Ui.HINT); identField.setSingleLine(true);
                identField.setBackground(Ui.round(this, Ui.FIELD, 14, Ui.LINE2));
                identField.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
                card.addView(identField, Ui.match());
                final String fn = fname;
                // The identifier is trimmed both for the check and for the posted value.
                fields.add(new Field() { public boolean ok() { if (identField.getText().toString().trim().isEmpty()) {
                        identField.setError("Required"); return false; } return true; }
                    public void collect(List<String[]> p, List<FilePart> f) { p.add(new String[]{fn, identField.getText().toString().trim()}); } });
            } else if (type.equals("password")) {
                // Falls back to "Password" both when the label is missing and when it is empty.
                TextView pl = Ui.text(this, fo.optString("label","Password").isEmpty()?"Password":fo.optString("label"), 13, Ui.INK2, Ui.BOLD);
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
                final String fn = fname;
                // The password is posted as typed, untrimmed, and only an empty value is rejected.
                fields.add(new Field() { public boolean ok() { if (pe.getText().length()==0){pe.setError("Required");return false;} return true; }
                    public void collect(List<String[]> p, List<FilePart> f) { p.add(new String[]{fn, pe.getText().toString()}); } });
            } else if (type.equals("checkbox")) {
                Field f = drawField(fo, card); if (f != null) fields.add(f);
            }
        }
        // login_as carried as a hidden value, updated by the type chooser
        fields.add(new Field() { public boolean ok() { return true; }
            public void collect(List<String[]> p, List<FilePart> f) { p.add(new String[]{"login_as", chosen[0]}); } });

        // type change: highlight tile + sync label / hint / input type / hero
        final List<LinearLayout> tiles2 = tiles; final TextView identLabel2 = identLabel;
        final EditText identField2 = identField; final LinearLayout more2 = more; final TextView moreBtn2 = moreBtn;
        refresh[0] = new Runnable() { public void run() {
            // Falls back to the first type when the stored id matches no entry.
            String[] map = LOGIN_TYPES[0];
            for (String[] e : LOGIN_TYPES) if (e[0].equals(chosen[0])) map = e;
            for (LinearLayout t : tiles2) {
                boolean on = chosen[0].equals(t.getTag());
                t.setBackground(Ui.press(ScreenActivity.this,
                    on ? Ui.gradient(ScreenActivity.this, Ui.BRAND_T, Ui.CARD, 16)
                       : Ui.round(ScreenActivity.this, Ui.FIELD, 16, Ui.LINE), 16));
                t.setElevation(on ? Ui.dp(ScreenActivity.this, 3) : 0);
                ((TextView) t.getChildAt(1)).setTextColor(on ? Ui.BRAND_D : Ui.INK2);
            }
            identLabel2.setText(map[3]); identField2.setHint(map[4]);
            // Column 5 equal to "1" gives a phone keypad. Anything else gives plain text without
            // suggestions.
            identField2.setInputType(("1".equals(map[5]) ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
            title.setText("customer".equals(map[0]) ? "Welcome" : (map[1] + " login"));
            sub.setText("customer".equals(map[0]) ? "Policies, claims, doctors and payments — in one place" : ("Open your " + map[1].toLowerCase(Locale.ROOT) + " account"));
            // Every refresh stores the choice, including the first run below, so the next launch
            // reopens the same type.
            prefs.edit().putString("login_as", chosen[0]).apply();
            // Opens the panel when the chosen type sits at index 4 or later, so a stored choice
            // stays visible. It never closes the panel.
            boolean second = false; for (int i = 4; i < LOGIN_TYPES.length; i++) if (LOGIN_TYPES[i][0].equals(chosen[0])) second = true;
            if (second) { more2.setVisibility(android.view.View.VISIBLE); moreBtn2.setText("Fewer login types  ▴"); }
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
        TextView eye = Ui.chip(this, blk.optString("text").toUpperCase(Locale.ROOT), Ui.BRAND_D, Ui.BRAND_T);
        eye.setLetterSpacing(.08f);
        eye.setBackground(Ui.surface3d(this, 99,
                Ui.dark ? Ui.pc("#1D3560") : Color.WHITE,
                Ui.pc(Ui.dark ? "#12234A" : "#E3EDFF"),
                Ui.pc(Ui.dark ? "#0A1734" : "#C3D5F7"), 0));
        eye.setElevation(Ui.dp(this, 3));
        body.addView(eye); Ui.margins(this, eye, 0, 18, 0, 0);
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
}
