package pk.melvifen.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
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
    private boolean railPlan;
    private String path = "/";
    private int planN = 0;

    /**
     * Builds one plan card from a JSON item and returns the outer wrapper; the body column is
     * stored as the wrapper's tag. Each call increments planN.
     */
    private View idCard(final JSONObject it) {
        // Every colour key is optional; a missing or unparsable value falls back to the brand blue
        // or to a mix derived from c.
        int c = parseColor(it.optString("color"), Ui.pc("#1D5BD8"));
        int c2 = parseColor(it.optString("color2"), mix(c, 0xFFFFFFFF, 0.30f));
        int tint = parseColor(it.optString("tint"), mix(c, 0xFFFFFFFF, 0.92f));
        planN++;

        // Outer wrapper gives room for the shadow + border.
        FrameLayout card = new FrameLayout(this);
        card.setClipChildren(false); card.setClipToPadding(false);
        FrameLayout face = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                Ui.dark ? new int[]{Ui.pc("#132040"), Ui.pc("#0F1A30")}
                           : new int[]{0xFFFFFFFF, tint});
        bg.setCornerRadius(Ui.dp(this, 22)); bg.setStroke(Ui.dp(this, 1), Ui.dark ? Ui.pc("#22304D") : parseColor(it.optString("edge"), mix(c, 0xFFFFFFFF, 0.75f)));
        face.setBackground(Ui.press(this, bg, 24));
        // Clipping to the outline keeps the full-bleed hero photo inside the face's edges.
        face.setElevation(Ui.dp(this, 6)); face.setClipToOutline(true);
        LinearLayout col = Ui.col(this);

        // ── Hero ── full-bleed product photo (or icon) with a diagonal ribbon on the left.
        int heroH = Ui.dp(this, 112);
        // Shares the "tint" key with the face gradient, but its fallback is mixed at 0.90 instead
        // of 0.92.
        FrameLayout hero = new FrameLayout(this); hero.setBackgroundColor(parseColor(it.optString("tint"), mix(c, 0xFFFFFFFF, 0.90f)));
        ImageView pic = new ImageView(this); pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String heroUrl = it.optString("img");
        if (!heroUrl.isEmpty()) Images.load(pic, heroUrl, Ui.dp(this, 420));
        else if (!it.optString("icon").isEmpty()) { pic.setScaleType(ImageView.ScaleType.FIT_CENTER); pic.setPadding(Ui.dp(this,120), Ui.dp(this,30), Ui.dp(this,30), Ui.dp(this,30)); Images.load(pic, it.optString("icon"), Ui.dp(this,120)); }
        hero.addView(pic, new FrameLayout.LayoutParams(-1, -1));
        // Gradient diagonal ribbon on the LEFT carrying the plan kind
        FrameLayout ribbon = new FrameLayout(this); ribbon.setClipChildren(false);
        ribbon.setBackground(new android.graphics.drawable.Drawable() {
            final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(android.graphics.Canvas cv) {
                android.graphics.Rect b = getBounds();
                // Rebuilt on every draw because the gradient spans the current bounds height, from
                // c2 at the top to c at the bottom.
                p.setShader(new LinearGradient(0, 0, 0, b.height(), c2, c, Shader.TileMode.CLAMP));
                android.graphics.Path pa = new android.graphics.Path();
                // Trapezoid, full width along the top and 62% of it along the bottom, e.g. the
                // 72dp ribbon narrows to about 44.6dp at its foot.
                pa.moveTo(0,0); pa.lineTo(b.width(),0); pa.lineTo(b.width()*0.62f, b.height()); pa.lineTo(0, b.height()); pa.close();
                cv.drawPath(pa, p);
            }
            @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(android.graphics.ColorFilter f){p.setColorFilter(f);}
            @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;}
        });
        TextView prodTxt = Ui.text(this, it.optString("kind", "Plan"), 12.5f, 0xFFFFFFFF, Ui.BLACK);
        // Rotated -90 so the label reads bottom to top; its 112x26dp box turns into 26 wide by 112
        // tall, matching the 112dp hero height.
        prodTxt.setSingleLine(true); prodTxt.setGravity(Gravity.CENTER); prodTxt.setRotation(-90);
        prodTxt.setShadowLayer(2f, 0, 1, Color.argb(60,0,0,0));
        FrameLayout.LayoutParams ptl = new FrameLayout.LayoutParams(Ui.dp(this,112), Ui.dp(this,26), Gravity.CENTER);
        // The negative margin pulls the text toward the wider left part of the ribbon; the ribbon
        // does not clip children, so the overhang still draws.
        ptl.leftMargin = -Ui.dp(this,14);
        ribbon.addView(prodTxt, ptl);
        hero.addView(ribbon, new FrameLayout.LayoutParams(Ui.dp(this,72), -1));
        // brand lockup (top-right over the art)
        {
            LinearLayout lock = Ui.row(this); lock.setPadding(Ui.dp(this,6), Ui.dp(this,4), Ui.dp(this,9), Ui.dp(this,4));
            lock.setBackground(Ui.round(this, Color.argb(235,255,255,255), 11, 0));
            ImageView lmark = new ImageView(this); Images.load(lmark, "/static/app/app-192.png", Ui.dp(this,22));
            lock.addView(lmark, Ui.lp(Ui.dp(this,20), Ui.dp(this,20)));
            LinearLayout ltxt = Ui.col(this); ltxt.addView(Ui.text(this,"My Digital", 8.5f, Ui.MUTED, Ui.BOLD)); ltxt.addView(Ui.text(this,"Umbrella", 10.5f, c, Ui.BLACK));
            lock.addView(ltxt); Ui.margins(this, ltxt, 5,0,0,0);
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(-2,-2, Gravity.TOP|Gravity.END);
            llp.setMargins(0, Ui.dp(this,10), Ui.dp(this,10), 0); hero.addView(lock, llp);
        }
        // optional badge (bottom-right)
        {
            String badge = it.optString("badge");
            if (!badge.isEmpty()) {
                TextView bd = Ui.text(this, badge, 10.5f, 0xFFFFFFFF, Ui.BLACK);
                bd.setSingleLine(true); bd.setPadding(Ui.dp(this,10), Ui.dp(this,4), Ui.dp(this,10), Ui.dp(this,4));
                bd.setBackground(Ui.round(this, c, 99, 0));
                FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
                bl.setMargins(0,0,Ui.dp(this,10),Ui.dp(this,10));
                hero.addView(bd, bl);
            }
        }
        col.addView(hero, Ui.lp(-1, heroH));

        // ── Body ──
        LinearLayout body = Ui.col(this); body.setPadding(Ui.dp(this,14), Ui.dp(this,10), Ui.dp(this,14), Ui.dp(this,12));
        // Plan name + gold accent mark
        LinearLayout nameRow = Ui.row(this); nameRow.setGravity(Gravity.TOP);
        int iInk = Ui.pc(Ui.dark ? "#E8EEFA" : "#0B1B3F");
        int iInkM = Ui.pc(Ui.dark ? "#9FB0CC" : "#5B6B86");
        TextView pname = Ui.text(this, it.optString("title"), 16f, iInk, Ui.BLACK); pname.setMaxLines(2); pname.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(pname, Ui.weight(1));
        View mark = new View(this); GradientDrawable gm = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Ui.pc("#F3D27A"), Ui.pc("#C9A23C")});
        gm.setCornerRadius(Ui.dp(this,5)); mark.setBackground(gm);
        nameRow.addView(mark, Ui.lp(Ui.dp(this,32), Ui.dp(this,24))); Ui.margins(this, mark, 10, 2, 0, 0);
        body.addView(nameRow, Ui.match());
        // ── Spec grid (display-only), up to two label/value cells ──
        JSONArray infoA = it.optJSONArray("fields");
        if (infoA != null && infoA.length() > 0) {
            android.widget.GridLayout info = new android.widget.GridLayout(this);
            info.setColumnCount(2);
            // At most two cells. A malformed row (not an array, or fewer than two entries) is
            // skipped, and a third row never takes its place.
            int n = Math.min(infoA.length(), 2);
            for (int ii = 0; ii < n; ii++) {
                JSONArray rr = infoA.optJSONArray(ii); if (rr == null || rr.length() < 2) continue;
                LinearLayout cellC = Ui.col(this);
                // Locale.ROOT keeps upper-casing independent of the device language, e.g. a
                // Turkish locale would otherwise change how "i" is upper-cased.
                TextView kk = Ui.text(this, rr.optString(0).toUpperCase(Locale.ROOT), 9.5f, iInkM, Ui.BOLD); kk.setLetterSpacing(0.06f);
                cellC.addView(kk);
                TextView vv = Ui.text(this, rr.optString(1), 12.5f, iInk, Ui.BOLD); vv.setMaxLines(2); vv.setEllipsize(TextUtils.TruncateAt.END);
                cellC.addView(vv);
                // Column weight 1 with width 0 splits the row into two equal columns; UNDEFINED
                // rows let cells flow left to right, two per row.
                android.widget.GridLayout.LayoutParams gp = new android.widget.GridLayout.LayoutParams(android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED), android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f));
                gp.width = 0; gp.setMargins(0, Ui.dp(this,8), Ui.dp(this,10), 0);
                info.addView(cellC, gp);
            }
            body.addView(info, Ui.match());
        }
        JSONArray feats = it.optJSONArray("feats");
        if (feats != null && feats.length() > 0) {
            TextView covLbl = Ui.text(this, "BENEFITS", 9.5f, iInkM, Ui.BOLD); covLbl.setLetterSpacing(0.06f); body.addView(covLbl);
            Ui.margins(this, covLbl, 0, 6, 0, 0);
            // Only the first two benefits are shown; an empty entry still gets a dot.
            for (int k = 0; k < Math.min(feats.length(), 2); k++) {
                LinearLayout fr = Ui.row(this);
                View dot = new View(this); dot.setBackground(Ui.round(this, c, 99, 0));
                fr.addView(dot, Ui.lp(Ui.dp(this,6), Ui.dp(this,6)));
                TextView ft = Ui.text(this, feats.optString(k), 12.5f, Ui.pc(Ui.dark ? "#C9D5EE" : "#24365E"), Ui.MED); ft.setSingleLine(true); ft.setEllipsize(TextUtils.TruncateAt.END);
                fr.addView(ft, Ui.weight(1)); Ui.margins(this, ft, 8, 0, 0, 0); body.addView(fr, Ui.match()); Ui.margins(this, fr, 0, 3, 0, 0);
            }
        }
        // divider + price + arrow
        View div = new View(this); div.setBackgroundColor(Ui.dark ? Ui.pc("#22304D") : Ui.pc("#C9D6EE")); body.addView(div, Ui.lp(-1, Ui.dp(this,1)));
        Ui.margins(this, div, 0, 8, 0, 8);
        LinearLayout prow = Ui.row(this);
        // splitPrice must return at least three non-null parts: an optional label, the amount and
        // an optional suffix.
        String[] parts = splitPrice(it.optString("price",""));
        // Left: optional label over the price text
        LinearLayout priceCol = Ui.col(this);
        if (!parts[0].isEmpty()) { TextView lab = Ui.text(this, parts[0], 10.5f, iInkM, Ui.BOLD); priceCol.addView(lab); }
        // With no amount part, the raw "price" string is shown unchanged. In dark mode the colour
        // is lightened so it stays readable.
        TextView pr = Ui.text(this, parts[1].isEmpty()? it.optString("price") : (parts[1]+(parts[2].isEmpty()?"":" "+parts[2])), 18f, Ui.dark?mix(c,0xFFFFFFFF,0.45f):c, Ui.BLACK);
        pr.setSingleLine(true); pr.setEllipsize(TextUtils.TruncateAt.END);
        priceCol.addView(pr);
        prow.addView(priceCol, Ui.weight(1));
        // Right: a filled pill "Get covered →" so price + CTA read as one
        TextView cta = Ui.text(this, ("takaful".equals(it.optString("line")) ? "See plan" : "Get covered") + "  \u2192", 13f, 0xFFFFFFFF, Ui.BLACK);
        cta.setPadding(Ui.dp(this,14), Ui.dp(this,9), Ui.dp(this,14), Ui.dp(this,9));
        GradientDrawable pill = new GradientDrawable(); pill.setColor(c); pill.setCornerRadii(radii(12,12,12,4)); cta.setBackground(pill);
        prow.addView(cta); body.addView(prow, Ui.match());
        col.addView(body, Ui.match());
        card.setTag(body);   // keep the body column on the wrapper

        // ── Face click ──
        face.addView(col, new FrameLayout.LayoutParams(-1, railPlan ? -1 : -2));
        face.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(it.optString("href")); } });
        // Missing title or price still leaves the ". " joiner in the spoken text.
        face.setContentDescription(it.optString("title") + ". " + it.optString("price"));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-1, railPlan ? -1 : -2);
        // The 8dp bottom margin leaves space under the face for its elevation shadow.
        flp.setMargins(0, Ui.dp(this,2), 0, Ui.dp(this,8));
        card.addView(face, flp);
        return card;
    }

     private Drawable angled(final int color) { final int off = Ui.dp(this, 22);
        return new Drawable() { final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(android.graphics.Canvas cv){ android.graphics.Rect b=getBounds(); android.graphics.Path pa=new android.graphics.Path(); pa.moveTo(b.left,b.top); pa.lineTo(b.right,b.top); pa.lineTo(b.right-off,b.bottom); pa.lineTo(b.left,b.bottom); pa.close(); p.setColor(color); cv.drawPath(pa,p); }
            @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(android.graphics.ColorFilter f){p.setColorFilter(f);}
            @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;} };
    }

    /**
     * Draw order matters: an offset shadow copy first, then the gradient fill, then the outline on
     * top.
     */
    private Drawable shield(final int border) {
        final float sw = Ui.dp(this, 2.5f);
        return new Drawable() { final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            android.graphics.Path shape(android.graphics.Rect b, float dy) {
                // a classic umbrella-shield: rounded crown, flat shoulders, tapering to a point
                float w = b.width() - sw * 2, h = b.height() - sw * 2 - Ui.dp(ScreenActivity.this, 3), l = b.left + sw, t = b.top + sw + dy, r = l + w;
                android.graphics.Path pa = new android.graphics.Path();
                pa.moveTo(l + w * 0.5f, t);                                  // top centre
                pa.lineTo(r, t + h * 0.16f);                                 // crown right
                pa.lineTo(r, t + h * 0.45f);                                 // right shoulder
                pa.cubicTo(r, t + h * 0.74f, l + w * 0.76f, t + h * 0.92f,   // right side curving in
                       l + w * 0.5f, t + h);                                 // to the point
                pa.cubicTo(l + w * 0.24f, t + h * 0.92f, l, t + h * 0.74f, l, t + h * 0.45f); // left side
                pa.lineTo(l, t + h * 0.16f); pa.close(); return pa;
            }
            @Override public void draw(android.graphics.Canvas cv){
                // The previous draw ended in STROKE mode with an outline colour, so shader and
                // style are reset before the shadow fill.
                android.graphics.Rect b=getBounds(); p.setShader(null); p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(Color.argb(90,0x0B,0x1F,0x4D)); cv.drawPath(shape(b, Ui.dp(ScreenActivity.this,3)), p); // shadow
                android.graphics.Path shp = shape(b, 0);
                p.setShader(new LinearGradient(0,b.top,0,b.bottom, 0xFFFFFFFF, Ui.pc("#DCE7FF"), Shader.TileMode.CLAMP)); // 3D shade
                cv.drawPath(shp, p); p.setShader(null);
                p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(sw); p.setColor(border); cv.drawPath(shp, p); // outline
            }
            @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(android.graphics.ColorFilter f){p.setColorFilter(f);}
            @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;} };
    }

    /** Doctor card with initial avatar, optional badge chip, meta lines, Book button and 3D tilt. */
    private View doctorCard(final JSONObject it) {
        LinearLayout card = Ui.col(this);
        card.setPadding(Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14), Ui.dp(this,14));
        // avatar + specialty chip row
        LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
        String ini = initial(it.optString("title"));
        TextView av = Ui.text(this, ini, 20, 0xFFFFFFFF, Ui.BLACK); av.setGravity(Gravity.CENTER);
        // Per-doctor gradient derived from name.
        int hueBase = Math.abs(it.optString("title").hashCode()) % 60;
        av.setBackground(Ui.gradient(this,
                Color.HSVToColor(new float[]{195f + hueBase, 0.55f, 0.75f}),
                Color.HSVToColor(new float[]{(hueBase + 235) % 360, 0.60f, 0.55f}), 16));
        row.addView(av, Ui.lp(Ui.dp(this,52), Ui.dp(this,52)));
        row.addView(new View(this), Ui.weight(1));
        // Shown whenever the key exists, even with an empty value, unlike the plan card, which
        // skips an empty badge.
        if (it.has("badge")) row.addView(Ui.chip(this, "\u25cf " + it.optString("badge"), Ui.BRAND_D, Ui.BRAND_T));
        card.addView(row, Ui.match());
        // name (single line)
        TextView nm = Ui.text(this, it.optString("title"), 15, Ui.INK, Ui.BOLD);
        nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(nm, Ui.match());
        Ui.margins(this, nm, 0, 10, 0, 0);
        // meta lines (single line; first in brand colour, PKR lines emphasised)
        JSONArray lines = it.optJSONArray("lines");
        if (lines != null) for (int i=0;i<lines.length();i++) {
            String ln = lines.optString(i);
            // The first line is bold in the brand colour; later lines containing "PKR" are bold
            // ink, and all others are muted regular.
            TextView t = Ui.text(this, ln, i==0?13:12.5f, i==0?Ui.BRAND_D:(ln.contains("PKR")?Ui.INK:Ui.MUTED), i==0?Ui.BOLD:(ln.contains("PKR")?Ui.BOLD:Ui.REG));
            t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(t, Ui.match());
        }
        // ── CTA button; the card handles the tap ──
        TextView btn = Ui.button(this, it.optString("cta", "Book"), "primary");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.7f);
        btn.setMinHeight(Ui.dp(this, 36));
        btn.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
        // Without this the button would consume the tap, and the card's listener, which opens
        // href, would never fire.
        btn.setClickable(false); // tap routes to href
        card.addView(btn, Ui.match());
        Ui.margins(this, btn, 0, 10, 0, 0);

        // Click + 3D tilt
        Ui.card(this, card);
        card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(it.optString("href")); } });
        Ui.tilt3d(card, card, 6f);
        return card;
    }

}
