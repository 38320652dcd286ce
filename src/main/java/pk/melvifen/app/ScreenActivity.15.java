package pk.melvifen.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {

    private LinearLayout body;
    private final java.util.List<android.media.MediaPlayer> adPlayers = new java.util.ArrayList<>();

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
        int dev = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 32);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout row = Ui.row(this);
        final int n = items.length();
        for (int i = 0; i < n; i++) {
            JSONObject b = items.optJSONObject(i);
            android.widget.FrameLayout card = new android.widget.FrameLayout(this);
            android.widget.ImageView img = new android.widget.ImageView(this);
            img.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            img.setBackgroundColor(Ui.pc("#0F172A"));
            Images.load(img, b.optString("img"), dev);
            card.addView(img, new android.widget.FrameLayout.LayoutParams(-1, -1));
            if (!b.optString("video").isEmpty()) addAdVideo(card, b.optString("video"));   // silent looping promo video
            final JSONObject bc = b;
            if (b.optBoolean("full")) {
                // Full-bleed artwork: optional CTA chip, and the whole card is tappable.
                if (!b.optString("cta").isEmpty()) {
                    TextView chip = Ui.button(this, b.optString("cta") + "  ›", "gold");
                    // Not clickable, so a tap on the chip falls through to the card's click
                    // listener. Unit 2 is sp.
                    chip.setTextSize(2, 11.7f); chip.setClickable(false);
                    android.widget.FrameLayout.LayoutParams cp = new android.widget.FrameLayout.LayoutParams(-2, -2, android.view.Gravity.START | android.view.Gravity.BOTTOM);
                    cp.setMargins(Ui.dp(this, 14), 0, 0, Ui.dp(this, 14));
                    card.addView(chip, cp);
                }
                card.setBackground(Ui.round(this, Color.BLACK, 24, 0));
                card.setClipToOutline(true);
                card.setOnClickListener(v -> go(b.optString("href")));
                // In zoom mode the height is two thirds of the width. For example, dev=1000 gives
                // 666.
                row.addView(card, Ui.lp(dev, zoom ? dev * 2 / 3 : Ui.dp(this, 230))); continue;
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
                chip.setTextSize(2, 12.15f); chip.setMinHeight(Ui.dp(this, 38));
                chip.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
                copy.addView(chip); Ui.margins(this, chip, 0, 10, 0, 0);
                // Same as the full-bleed chip: taps fall through to the card.
                chip.setClickable(false);
            }
            card.addView(copy, new android.widget.FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
            card.setBackground(Ui.round(this, Color.BLACK, 24, 0));
            card.setClipToOutline(true);
            card.setOnClickListener(v -> go(bc.optString("href")));
            // In zoom mode a text card is at least 250dp tall and otherwise two thirds of the
            // width plus 40dp, leaving room for the overlaid copy.
            row.addView(card, Ui.lp(dev, zoom ? Math.max(Ui.dp(this, 250), dev * 2 / 3 + Ui.dp(this, 40)) : Ui.dp(this, 230)));
        }
        scroll.addView(row);
        android.widget.FrameLayout rel = new android.widget.FrameLayout(this);
        rel.addView(scroll);
        // page dots
        final LinearLayout dots = Ui.row(this);
        for (int i = 0; i < n; i++) {
            View d = new View(this);
            // The first dot starts wide and gold, matching cur[0] = 0.
            d.setBackground(Ui.round(this, i == 0 ? Ui.GOLD : Color.argb(110, 255, 255, 255), 99, 0));
            dots.addView(d, Ui.lp(Ui.dp(this, i == 0 ? 22 : 7), Ui.dp(this, 7)));
            Ui.margins(this, d, 0, 0, 5, 0);
        }
        android.widget.FrameLayout.LayoutParams dp = new android.widget.FrameLayout.LayoutParams(-2, -2, android.view.Gravity.BOTTOM | android.view.Gravity.END);
        dp.setMargins(0, 0, Ui.dp(this, 16), Ui.dp(this, 14));
        rel.addView(dots, dp);
        body.addView(rel, Ui.match()); Ui.margins(this, rel, 0, 4, 0, 10);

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
                // Snap to the nearest whole page, since each card is exactly dev wide with no gap
                // between cards. For example, dev=1000 and scrollX=1600 gives 1.6, which rounds to
                // page 2. The result is clamped to 0..n-1 so an overscroll never picks a missing
                // page.
                int idx = Math.max(0, Math.min(n - 1, Math.round((float) scroll.getScrollX() / dev)));
                cur[0] = idx;
                // Posted so the snap runs after the scroll view has finished handling this same up
                // or cancel event.
                scroll.post(new Runnable() { public void run() { scroll.smoothScrollTo(idx * dev, 0); syncDots.run(); } });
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
            cur[0] = (cur[0] + 1) % n; scroll.smoothScrollTo(cur[0] * dev, 0); syncDots.run();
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
                View c = planCard(it);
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

}
