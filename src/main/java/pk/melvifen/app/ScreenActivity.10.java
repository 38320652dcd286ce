package pk.melvifen.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {

    private LinearLayout body;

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
            LinearLayout.LayoutParams tLp = Ui.lp(Ui.dp(this, 140.0F), Ui.dp(this, 140.0F));
            row.addView(tile, tLp);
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
                FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(inner, inner, Gravity.CENTER);
                medal.addView(im, ilp);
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
}
