package pk.melvifen.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders screen blocks, given as JSON objects, as native views.
 */
public class ScreenActivity extends Activity {
    private LinearLayout body;

    /**
     * Both counters only grow across draws, so tint and glyph choices depend on how many cards
     * came earlier.
     */
    private int cardN = 0;
    private int tileN = 0;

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

}
