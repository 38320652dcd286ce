package pk.melvifen.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {

    private JSONObject screen;
    static String lastRole = null;
    static JSONArray lastMenu = new JSONArray();   // role-aware drawer
    private static String lastWeather = "";

    // ---- views ----
    private LinearLayout drawer;
    private LinearLayout drawerList;
    private TextView clockTv, dateTv, weatherTv;

    // ---- drawer search + sections ----
    private final java.util.List<Object[]> drawerRows = new java.util.ArrayList<>();
    private final java.util.List<View[]> drawerGroups = new java.util.ArrayList<>();
    private final java.util.List<Boolean> drawerOpenState = new java.util.ArrayList<>();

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
        float swR = Ui.dp(this, 28);
        // Radii go in (x, y) pairs for top-left, top-right, bottom-right, bottom-left. LTR rounds
        // the right-hand corners and RTL rounds the left-hand ones.
        panel.setCornerRadii(rtl
                ? new float[]{swR, swR, 0, 0, 0, 0, swR, swR}
                : new float[]{0, 0, swR, swR, swR, swR, 0, 0});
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
                View bolt = new View(this);          // accent dot, not an emoji
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(Ui.SECT[accent]);
                dot.setStroke(Ui.dp(this, 3), Ui.SECT_L[accent]);
                bolt.setBackground(dot);
                sh.addView(bolt, Ui.lp(Ui.dp(this, 12), Ui.dp(this, 12)));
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

}
