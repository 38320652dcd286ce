package pk.melvifen.app;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {
    private LinearLayout body;   // content container
    private String path = "/";   // current page path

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
        boolean showBack = !isTaskRoot() && !getIntent().getBooleanExtra("root", false);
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
            int sStr = Ui.pc(Ui.dark ? (back ? "#7DD3FC" : "#86EFAC") : (back ? "#0369A1" : "#15803D"));
            int sFg  = Ui.dark ? mix(sBg, 0xFFFFFFFF, 0.15f) : Ui.pc(back ? "#BAE6FD" : "#BBF7D0");
            TextView vx = Ui.text(this, label, 13.5f, sStr, Ui.BOLD);
            vx.setGravity(Gravity.CENTER); vx.setSingleLine(true);
            vx.setPadding(Ui.dp(this, 10), Ui.dp(this, 11), Ui.dp(this, 10), Ui.dp(this, 13));
            vx.setBackground(Ui.press(this, Ui.surface3d(this, 99f, mix(sBg, 0xFFFFFFFF, Ui.dark ? 0f : 0.40f), sBg, sFg, sFg), 99f));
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
            String svgIcon = st.optString("icon"); if (svgIcon.isEmpty()) svgIcon = "/static/img/3d/sparkles.png";
            Images.load(icon, svgIcon, Ui.dp(this, 34));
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
                for (int k = 0; k < discs.size(); k++) { discs.get(k).setScaleX(k == idx ? 1.12f : 1f); discs.get(k).setScaleY(k == idx ? 1.12f : 1f); }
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
}
