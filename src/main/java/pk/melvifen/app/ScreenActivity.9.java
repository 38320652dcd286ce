package pk.melvifen.app;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {
    // Rotating fallback colour pairs, used when a card doesn't give its own colours.
    private static final String[][] DDC = {
        {"#047857","#10B981"}, {"#047857","#10B981"}, {"#6D28D9","#A855F7"},
        {"#C2410C","#F97316"}, {"#3730A3","#6366F1"}, {"#BE185D","#EC4899"}, {"#0F766E","#14B8A6"},
    };
    private LinearLayout body;
    /**
     * This counter is shared by both card kinds, so drawing an ID card moves the palette on for
     * the doctor card that follows.
     */
    private int ddcN = 0;

    // ID card: header band, icon panel with title and detail rows, an optional spec line,
    // and a footer with price, barcode strip and call to action.
    private void drawIdCard(JSONObject c) {
        // The palette index advances once per card and wraps with the modulo. For example, the
        // eighth card (ddcN 7) takes row 0 again.
        String[] pal = DDC[ddcN++ % DDC.length];
        int c1 = parseColor(c.optString("color"), Ui.pc(pal[0]));
        int c2 = parseColor(c.optString("color2"), Ui.pc(pal[1]));

        LinearLayout card = Ui.col(this);
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { Ui.CARD, mix(c1, Ui.CARD, Ui.dark ? 0.85f : 0.94f) });
        cardBg.setCornerRadius(Ui.dp(this, 16));
        cardBg.setStroke(Ui.dp(this, 1), Ui.LINE);
        card.setBackground(cardBg);
        card.setElevation(Ui.dp(this, 6));
        // Clipping to the rounded outline lets the square-bottomed header band follow the card's
        // corners.
        card.setClipToOutline(true);

        // ── Header band: gradient strip in the card's colours
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        GradientDrawable headBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { mix(c1, Ui.pc("#0A1A44"), 0.30f), c1, c2 });
        // The top radii must match the card's 16dp corner radius set above, or the band corners
        // show past the card edge.
        headBg.setCornerRadii(radii(16, 16, 0, 0));
        head.setBackground(headBg);

        // Logo mark, then brand name and band label.
        ImageView heart = new ImageView(this);
        heart.setImageResource(R.drawable.logo_mark_blue);
        head.addView(heart, Ui.lp(Ui.dp(this, 26), Ui.dp(this, 26)));

        LinearLayout htext = Ui.col(this);
        TextView brand = Ui.text(this, "Acme Health", 12.5f, Color.WHITE, Ui.BLACK);
        htext.addView(brand);
        TextView band = Ui.text(this, c.optString("band", "DIGITAL DOCTOR CARD"), 8.5f,
            Color.argb(220, 255, 255, 255), Ui.BOLD);
        band.setLetterSpacing(0.16f);
        htext.addView(band);
        head.addView(htext, Ui.weight(1));
        Ui.margins(this, htext, 8, 0, 0, 0);

        if (!c.optString("badge").isEmpty()) {
            TextView pill = Ui.text(this, c.optString("badge"), 10f,
                Ui.pc("#92400E"), Ui.BLACK);
            pill.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 4));
            pill.setBackground(Ui.round(this, Ui.pc("#FEF3C7"), 99, Ui.pc("#FCD34D")));
            head.addView(pill);
        }
        card.addView(head, Ui.match());

        // ── Body row: icon panel, then title and detail rows.
        LinearLayout body = Ui.row(this);
        body.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 4));

        // Icon panel in a soft tint of c1.
        FrameLayout fig = new FrameLayout(this);
        fig.setBackground(Ui.round(this,
            mix(c1, Ui.CARD, Ui.dark ? 0.78f : 0.88f), 10, mix(c1, Ui.CARD, 0.7f)));
        ImageView img = new ImageView(this);
        Images.load(img, c.optString("icon"), Ui.dp(this, 32));
        if (c.optBoolean("glyph")) img.setColorFilter(Ui.dark ? Color.WHITE : c1);
        fig.addView(img, new FrameLayout.LayoutParams(Ui.ic(this, 30), Ui.ic(this, 30), Gravity.CENTER));
        // Gold tab on the panel's bottom edge.
        View tab = new View(this);
        GradientDrawable tabBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { Ui.pc("#FDE68A"), Ui.pc("#D4A017") });
        tabBg.setCornerRadius(Ui.dp(this, 4));
        tab.setBackground(tabBg);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 16), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tlp.bottomMargin = Ui.dp(this, 6);
        fig.addView(tab, tlp);
        body.addView(fig, Ui.lp(Ui.dp(this, 60), Ui.dp(this, 74)));

        // Detail rows
        LinearLayout col = Ui.col(this);

        TextView t = Ui.text(this, c.optString("title"), 16.5f, Ui.INK, Ui.BLACK);
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(t, Ui.match());
        if (!c.optString("sub").isEmpty()) {
            TextView s = Ui.text(this, c.optString("sub"), 11.5f, Ui.MUTED, Ui.MED);
            s.setMaxLines(2); s.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(s, Ui.match());
            Ui.margins(this, s, 0, 2, 0, 4);
        }

        // Labelled detail grid; the first row's value is muted and italic, the rest bold.
        JSONArray details = c.optJSONArray("details");
        // Each entry should be a [label, value] array. Entries that are not arrays are skipped,
        // and a missing label or value shows as empty text.
        if (details != null) for (int i = 0; i < details.length(); i++) {
            JSONArray d = details.optJSONArray(i);
            if (d == null) continue;
            LinearLayout r = Ui.row(this);
            r.setGravity(Gravity.CENTER_VERTICAL);
            // Locale.ROOT keeps the upper-casing independent of the device language.
            TextView lab = Ui.text(this, d.optString(0).toUpperCase(Locale.ROOT), 8.5f, Ui.MUTED, Ui.BOLD);
            lab.setLetterSpacing(0.08f);
            // The fixed 80dp label width lines the values up in one column. The -2 is
            // WRAP_CONTENT.
            r.addView(lab, Ui.lp(Ui.dp(this, 80), -2));
            // Only index 0 gets the muted italic style. If entry 0 is skipped as a non-array, no
            // row gets it.
            boolean gold = i == 0;
            TextView val = Ui.text(this, d.optString(1), 11f,
                gold ? Ui.MUTED : Ui.INK, gold ? Ui.MED : Ui.BOLD);
            // Passing the current typeface keeps the family Ui.text chose and only adds italic.
            if (gold) val.setTypeface(val.getTypeface(), Typeface.ITALIC);
            val.setSingleLine(true); val.setEllipsize(TextUtils.TruncateAt.END);
            r.addView(val, Ui.weight(1));
            col.addView(r, Ui.match());
            Ui.margins(this, r, 0, 2, 0, 0);
        }
        body.addView(col, Ui.weight(1));
        Ui.margins(this, col, 12, 0, 0, 0);
        card.addView(body, Ui.match());

        // ── Spec line: up to four entries joined by dots
        JSONArray lines = c.optJSONArray("lines");
        // An empty array is skipped here, so no empty tinted strip appears.
        if (lines != null && lines.length() > 0) {
            StringBuilder spec = new StringBuilder();
            // At most four entries are joined. For example, ["A","B","C","D","E"] gives "A  ·  B
            // ·  C  ·  D".
            for (int i = 0; i < lines.length() && i < 4; i++) {
                if (i > 0) spec.append("  ·  ");
                spec.append(lines.optString(i));
            }
            TextView l = Ui.text(this, spec.toString(), 11f,
                Ui.dark ? mix(c2, Color.WHITE, 0.4f) : mix(c1, Color.BLACK, 0.15f), Ui.BOLD);
            l.setMaxLines(2);
            l.setEllipsize(TextUtils.TruncateAt.END);
            l.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
            l.setBackground(Ui.round(this, mix(c1, Ui.CARD, Ui.dark ? 0.82f : 0.92f), 10, 0));
            card.addView(l, Ui.match());
            Ui.margins(this, l, 14, 6, 14, 0);
        }

        // ── Footer: price, barcode strip and call to action
        final String href = c.optString("href", "");
        LinearLayout pay = Ui.row(this);
        pay.setGravity(Gravity.CENTER_VERTICAL);
        pay.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 12));
        TextView price = Ui.text(this, c.optString("price"), 14f, Ui.INK, Ui.BLACK);
        price.setSingleLine(true);
        pay.addView(price);

        View ex = new View(this);
        // This draws the barcode strip, repeating the barW pattern from the left edge on every
        // draw.
        ex.setBackground(new Drawable() {
            final Paint pp = new Paint();
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // The colour is read at draw time, so the strip follows Ui.dark whenever it is
                // redrawn. It uses alpha 90, which is why getOpacity reports TRANSLUCENT.
                pp.setColor(Ui.dark ? Color.argb(90, 226, 232, 240) : Color.argb(90, 15, 23, 42));
                int x = b.left; int i = 0;
                int[] barW = {1, 2, 1, 3, 1, 1, 2};
                while (x < b.right) {
                    // Each bar is half the dp width plus 1 px, so it is never zero wide and x
                    // always advances. For example, if Ui.dp gives 2 px per dp, the widths 1 and 3
                    // become 2 px and 4 px bars with 4 px gaps.
                    int w = Ui.dp(ScreenActivity.this, barW[i % barW.length]) / 2 + 1;
                    canvas.drawRect(x, b.top, x + w, b.bottom, pp);
                    x += w + Ui.dp(ScreenActivity.this, 2); i++;
                }
            }
            // Alpha and colour filters are ignored; only the paint colour set in draw applies.
            public void setAlpha(int a) {}
            public void setColorFilter(ColorFilter cf) {}
            public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        });
        // Zero width with weight 1 lets the strip take all the space between the price and the
        // button.
        pay.addView(ex, new LinearLayout.LayoutParams(0, Ui.dp(this, 16), 1));
        Ui.margins(this, ex, 10, 0, 10, 0);

        TextView cta = Ui.text(this, "Get Started  ›", 12.5f, Color.WHITE, Ui.BLACK);
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(Ui.dp(this, 13), Ui.dp(this, 8), Ui.dp(this, 13), Ui.dp(this, 9));
        cta.setBackground(Ui.surface3d(this, 10, c2, c1, mix(c1, Color.BLACK, 0.35f), 0));
        pay.addView(cta);
        card.addView(pay, Ui.match());

        // The whole card and the button open the link.
        if (!href.isEmpty() && !"null".equals(href)) {
            // The same listener goes on the card and the button, so tapping either opens the same
            // href.
            View.OnClickListener open = new View.OnClickListener() { public void onClick(View v) { go(href); } };
            card.setOnClickListener(open);
            cta.setOnClickListener(open);
        }

        this.body.addView(card, Ui.match());
        Ui.margins(this, card, 0, 8, 0, 10);
    }

    // Doctor card: a vivid gradient hero with icon, title, tick lines and price,
    // then a footer with the package name and a call to action.
    private void drawDoctorCard(JSONObject c) {
        // ID cards have their own layout.
        if (c.optBoolean("idcard")) { drawIdCard(c); return; }

        String[] pal = DDC[ddcN++ % DDC.length];
        int c1 = parseColor(c.optString("color"), Ui.pc(pal[0]));
        int c2 = parseColor(c.optString("color2"), Ui.pc(pal[1]));

        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(this, Ui.dark ? Ui.CARD : Color.WHITE, 22, 0));
        card.setElevation(Ui.dp(this, 8));
        card.setClipToOutline(true);

        // ── Hero panel on a vivid two-colour face.
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(vividFace(c1, c2, radii(22, 22, 0, 0)));

        LinearLayout inner = Ui.row(this);
        LinearLayout left = Ui.col(this);
        left.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), 0, Ui.dp(this, 18));

        // The tile is drawn whenever the key exists, even if its value is empty.
        if (c.has("icon")) {
            // The icon sits inside its own gradient tile.
            FrameLayout ico = new FrameLayout(this);
            ico.setBackground(Ui.gradient(this, c2, c1, 16));
            ico.setElevation(Ui.dp(this, 6));
            ImageView img = new ImageView(this);
            Images.load(img, c.optString("icon"), Ui.dp(this, 34));
            // Draw the icon untinted.
            img.clearColorFilter();
            ico.addView(img, new FrameLayout.LayoutParams(Ui.ic(this, 32), Ui.ic(this, 32), Gravity.CENTER));
            left.addView(ico, Ui.lp(Ui.ic(this, 52), Ui.ic(this, 52)));
        }
        TextView t = Ui.text(this, c.optString("title"), 18f, Ui.INK, Ui.BLACK);
        t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setLetterSpacing(-0.01f);
        left.addView(t, Ui.match());
        Ui.margins(this, t, 0, 10, 0, 0);

        if (!c.optString("sub").isEmpty()) {
            TextView s = Ui.text(this, c.optString("sub"), 12.5f, Ui.MUTED, Ui.MED);
            left.addView(s, Ui.match());
            Ui.margins(this, s, 0, 2, 0, 4);
        }
        JSONArray lines = c.optJSONArray("lines");
        // At most four tick lines are shown; further entries are ignored.
        if (lines != null) for (int i = 0; i < lines.length() && i < 4; i++) {
            LinearLayout lr = tickLine(lines.optString(i), true, c1);
            left.addView(lr, Ui.match());
            Ui.margins(this, lr, 0, 7, 0, 0);
        }
        if (!c.optString("price").isEmpty()) {
            TextView pr = Ui.text(this, c.optString("price"), 14f, Ui.INK, Ui.BLACK);
            pr.setPadding(Ui.dp(this, 11), Ui.dp(this, 5), Ui.dp(this, 11), Ui.dp(this, 6));
            pr.setBackground(Ui.round(this, mix(c1, Ui.CARD, 0.88f), 12, mix(c1, Ui.CARD, 0.7f)));
            left.addView(pr, Ui.lp(-2, -2));
            Ui.margins(this, pr, 0, 12, 0, 0);
        }

        // Empty space on the right leaves the hero face visible.
        inner.addView(left, Ui.weight(0.68f));
        inner.addView(new View(this), Ui.weight(0.32f));
        // The -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        hero.addView(inner, new FrameLayout.LayoutParams(-1, -2));

        if (c.has("badge") && !c.optString("badge").isEmpty()) {
            TextView bd = Ui.text(this, c.optString("badge"), 11f, Ui.GOLD_INK, Ui.BLACK);
            bd.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 6));
            bd.setBackground(Ui.surface3d(this, 99, Ui.pc("#FFE27A"), Ui.GOLD, Ui.pc("#B98400"), 0));
            bd.setElevation(Ui.dp(this, 6));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            bp.topMargin = Ui.dp(this, 12); bp.rightMargin = Ui.dp(this, 12);
            hero.addView(bd, bp);
        }
        card.addView(hero, Ui.match());

        // ── Footer: package name on the left, call to action on the right
        final String href = c.optString("href", "");
        LinearLayout foot = Ui.row(this);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        LinearLayout catcol = Ui.col(this);
        catcol.addView(Ui.text(this, "Online Doctor Package", 11.5f, Ui.MUTED, Ui.MED), Ui.match());
        // The title is repeated in brackets, so an empty title shows as "()".
        TextView cats = Ui.text(this, "(" + c.optString("title") + ")", 13.5f,
            Ui.dark ? mix(c2, Color.WHITE, 0.45f) : c1, Ui.BLACK);
        cats.setSingleLine(true); cats.setEllipsize(TextUtils.TruncateAt.END);
        catcol.addView(cats, Ui.match());
        foot.addView(catcol, Ui.weight(1));

        TextView cta = Ui.text(this, "Get Started  ›", 13.5f, Color.WHITE, Ui.BLACK);
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 11));
        cta.setBackground(Ui.surface3d(this, 99, c2, c1, mix(c1, Color.BLACK, 0.35f), 0));
        cta.setElevation(Ui.dp(this, 4));
        foot.addView(cta);
        Ui.margins(this, cta, 10, 0, 0, 0);
        card.addView(foot, Ui.match());

        if (!href.isEmpty() && !"null".equals(href)) {
            View.OnClickListener open = new View.OnClickListener() { public void onClick(View v) { go(href); } };
            card.setOnClickListener(open);
            cta.setOnClickListener(open);
        }
        Ui.tilt3d(card, card, 6);
        // No local shadows the field here, so this is the activity's body.
        body.addView(card, Ui.match());
        Ui.margins(this, card, 0, 8, 0, 10);
    }

}
