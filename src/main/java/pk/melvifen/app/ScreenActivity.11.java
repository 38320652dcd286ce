package pk.melvifen.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {
    private LinearLayout body;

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
            if (it == null) continue;
            // Rows break on the array index, not on the count of drawn tiles, so a skipped entry
            // still uses up a column slot.
            if (i % per == 0) {
                cur = Ui.row(this); cur.setGravity(Gravity.TOP);
                grid.addView(cur, Ui.match());
                Ui.margins(this, cur, 0, i == 0 ? 0 : (hero ? 6 : 8), 0, 0);
            }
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
            GradientDrawable body3 = new GradientDrawable();
            body3.setShape(GradientDrawable.RECTANGLE);
            body3.setCornerRadius(Ui.dp(this, 15f));
            body3.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            body3.setGradientCenter(.3f, .25f);
            body3.setGradientRadius(Ui.dp(this, 46f));
            body3.setColors(new int[]{Color.WHITE, hero ? Ui.pc("#BFD3F5") : mix(c, Color.WHITE, .8f)});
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

}
