package pk.melvifen.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {

  private LinearLayout body;
  private String path = "/";
  private static final Map<String,String[]> MC_LOOK = new HashMap<>();

  private void drawMemberCard(JSONObject m) {
    // An unknown or absent tier falls back to "standard", so MC_LOOK must hold that key. Each
    // entry needs at least five colours: indexes 0–2 are the gradient, 3 is the ink and 4 is the
    // accent.
    String[] look = MC_LOOK.get(MC_LOOK.containsKey(m.optString("tier")) ? m.optString("tier") : "standard");
    int noInk = Ui.pc(look[3]), accent = Ui.pc(look[4]);
    // Card spans the screen minus 16 dp of margin on each side.
    int w = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 16 * 2);
    // Card keeps the ID-1 bank-card ratio (85.6 × 53.98 mm ≈ 1.586). For example, w = 1000 px
    // gives h = 631 px.
    int h = Math.round(w / 1.586f);

    FrameLayout flip = new FrameLayout(this);
    // Lets the children's elevation shadows and the flip rotation draw past the frame's bounds.
    flip.setClipChildren(false);

    // ===== FRONT =====
    GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{ Ui.pc(look[0]), Ui.pc(look[1]), Ui.pc(look[2]) });
    base.setCornerRadius(Ui.dp(this, 20));
    GradientDrawable sheen = new GradientDrawable(); // radial reflection glow
    sheen.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    sheen.setColors(new int[]{ Color.argb(80, 255,255,255), Color.TRANSPARENT });
    sheen.setGradientRadius(w * 0.80f);
    sheen.setGradientCenter(0.10f, 0f);
    sheen.setCornerRadius(Ui.dp(this, 20));

    LinearLayout front = Ui.col(this);
    front.setBackground(new LayerDrawable(new Drawable[]{ base, sheen }));
    front.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 14));
    front.setElevation(Ui.dp(this, 10));

    LinearLayout top = Ui.row(this); top.setGravity(Gravity.CENTER_VERTICAL);
    ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.logo_mark_blue);
    mark.setElevation(Ui.dp(this, 2));
    top.addView(mark, Ui.lp(Ui.logo(this, 36), Ui.logo(this, 36)));
    String mt = m.optString("tier");
    // Two-tone wordmark, colored per tier:
    //  • platinum -> blue left + dark gold right
    //  • gold     -> ivory left + navy right
    //  • standard -> ivory left + yellow right
    int tmyWord = Ui.pc("platinum".equals(mt) ? "#2B4FB8" : "gold".equals(mt) ? "#FFFDF2" : "#F4F6EA");
    int umbWord = Ui.pc("platinum".equals(mt) ? "#9A7400" : "gold".equals(mt) ? "#1E3A94" : "#F8DC3C");
    TextView my = Ui.text(this, "Example ", 13.5f, tmyWord, Ui.BLACK);
    top.addView(my); Ui.margins(this, my, 6, 0, 0, 0);
    TextView um = Ui.text(this, "Cover", 13.5f, umbWord, Ui.BLACK);
    top.addView(um);
    // Dark drop shadow under the wordmark, except on platinum.
    if (!"platinum".equals(mt)) {
      float sR = Ui.dp(this, 1.2f), sDx = 0f, sDy = Ui.dp(this, 1.4f);
      int sColor = Color.argb(130, 6, 16, 50);
      my.setShadowLayer(sR, sDx, sDy, sColor);
      um.setShadowLayer(sR, sDx, sDy, sColor);
    }
    // Weighted spacer pushes the tier label to the right edge.
    top.addView(new View(this), Ui.weight(1));
    TextView lbl = Ui.text(this, m.optString("label").toUpperCase(Locale.ROOT), 10f, accent, Ui.BLACK); // tier-themed accent
    lbl.setLetterSpacing(0.16f); lbl.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
    // Outline only: the pill border uses the accent at alpha 160 over a transparent fill.
    lbl.setBackground(Ui.round(this, Color.TRANSPARENT, 99, Color.argb(160, Color.red(accent), Color.green(accent), Color.blue(accent))));
    top.addView(lbl);
    front.addView(top, Ui.match());

    LinearLayout tags = Ui.row(this); tags.setGravity(Gravity.CENTER_VERTICAL); // chip + status tag
    // Gold chip
    View chip = new View(this);
    GradientDrawable chipG = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{ Ui.pc("#F7E7A6"), Ui.pc("#D4AF37"), Ui.pc("#A67C1B") });
    chipG.setCornerRadius(Ui.dp(this, 7));
    chip.setBackground(chipG);
    chip.setElevation(Ui.dp(this, 2));
    tags.addView(chip, Ui.lp(Ui.dp(this, 44), Ui.dp(this, 33)));
    tags.addView(new View(this), Ui.weight(1));
    String st = m.optString("status");
    TextView sm = Ui.text(this, "●  " + st.toUpperCase(Locale.ROOT), 10.5f,
      Ui.pc("active".equals(st) ? "#86EFAC" : "pending".equals(st) ? "#FDE68A" : "#FCA5A5"), Ui.BLACK);
    sm.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
    sm.setBackground(Ui.round(this, Color.argb(70, 0, 0, 0), 99, Color.TRANSPARENT));
    tags.addView(sm);
    front.addView(tags, Ui.match()); Ui.margins(this, tags, 0, 14, 0, 0);

    // Weighted spacer pushes the number, holder and product block to the bottom of the card.
    front.addView(new View(this), Ui.weight(1));
    TextView no = Ui.text(this, m.optString("no"), 21f, noInk, Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    no.setLetterSpacing(0.08f); no.setShadowLayer(Ui.dp(this, 2), 0, Ui.dp(this, 1), Color.argb(90, 0, 0, 0)); // embossed look
    no.setSingleLine(true);
    front.addView(no, Ui.match());

    LinearLayout nr = Ui.row(this);
    LinearLayout memCol = Ui.col(this), valCol = Ui.col(this); valCol.setGravity(Gravity.END);
    TextView mb = Ui.text(this, "MEMBER", 8.5f, noInk, Ui.BOLD); mb.setAlpha(0.8f); mb.setLetterSpacing(0.14f);
    memCol.addView(mb);
    TextView held = Ui.text(this, m.optString("holder").toUpperCase(Locale.ROOT), 13.5f, noInk, Ui.BLACK);
    held.setSingleLine(true); held.setEllipsize(TextUtils.TruncateAt.END);
    memCol.addView(held);
    TextView vb = Ui.text(this, "VALID", 8.5f, noInk, Ui.BOLD); vb.setAlpha(0.8f); vb.setLetterSpacing(0.14f);
    valCol.addView(vb);
    valCol.addView(Ui.text(this, mmyy(m.optString("from")) + " – " + mmyy(m.optString("to")), 13.5f, noInk, Ui.BLACK));
    nr.addView(memCol, Ui.weight(1)); nr.addView(valCol);
    front.addView(nr, Ui.match()); Ui.margins(this, nr, 0, 10, 0, 0);

    TextView prod = Ui.text(this, m.optString("product"), 12f, noInk, Ui.MED);
    prod.setAlpha(0.92f); prod.setSingleLine(true); prod.setEllipsize(TextUtils.TruncateAt.END);
    front.addView(prod, Ui.match()); Ui.margins(this, prod, 0, 6, 0, 0);

    // ===== BACK (details + QR) =====
    GradientDrawable back = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{ Ui.pc(look[0]), Ui.pc(look[1]), Ui.pc(look[2]) });
    back.setCornerRadius(Ui.dp(this, 20));
    LinearLayout bk = Ui.col(this);
    // Clipping to the outline keeps the full-width stripe inside the rounded corners.
    bk.setBackground(back); bk.setElevation(Ui.dp(this, 10)); bk.setClipToOutline(true);
    View mag = new View(this); mag.setBackgroundColor(Color.argb(220, 11, 18, 32));
    bk.addView(mag, Ui.lp(-1, Math.round(h * 0.16f)));
    // h is in pixels, so the stripe's top offset is divided by density to turn it back into dp.
    // The stripe height on the line above stays in pixels. With h = 631 px, the stripe is 101 px
    // tall and sits 44 px down.
    Ui.margins(this, mag, 0, Math.round(h * 0.07f / getResources().getDisplayMetrics().density), 0, 0);
    // QR white panel + details
    LinearLayout bb = Ui.row(this); bb.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18), 0);
    final String qr = m.optString("qr"); final int qn = m.optInt("qn");
    View qrv = new View(this) {
      final Paint p = new Paint();
      @Override protected void onDraw(Canvas c) {
        c.drawColor(0xFFFFFFFF);
        // The pattern is a row-major string of qn × qn '0'/'1' characters. If qn is not positive
        // or the string is too short, only the white panel is drawn.
        if (qn <= 0 || qr.length() < qn * qn) return;
        // Two blank cells are left on every side as a quiet zone. For example, qn = 21 on a 250 px
        // view gives 25 cells of 10 px, and the modules span from 20 px to 230 px.
        float cell = (float) getWidth() / (qn + 4);
        p.setColor(Ui.pc("#0F172A"));
        for (int y = 0; y < qn; y++) for (int x = 0; x < qn; x++)
          if (qr.charAt(y * qn + x) == '1')
            c.drawRect((x + 2) * cell, (y + 2) * cell, (x + 3) * cell + 0.5f, (y + 3) * cell + 0.5f, p);
      }
    };
    // QR panel is a square 42% of the card height, 265 px when h = 631.
    int qs = Math.round(h * 0.42f);
    bb.addView(qrv, Ui.lp(qs, qs));
    LinearLayout det = Ui.col(this);
    // Entries whose product starts with "Online Doctor" are labelled as packages even without kind
    // "policy".
    boolean isPolicy = "policy".equals(m.optString("kind")) || m.optString("product").startsWith("Online Doctor");
    String[][] df = { { isPolicy ? "PACKAGE / POLICY NO." : "POLICY / COVER NOTE", m.optString("ref") },
      { m.optString("product").startsWith("Online Doctor") ? "PROVIDER" : "INSURER", m.optString("insurer") } };
    for (String[] f : df) {
      TextView d = Ui.text(this, f[0], 8.5f, noInk, Ui.BOLD); d.setAlpha(0.8f); d.setLetterSpacing(0.12f);
      det.addView(d);
      TextView dv = Ui.text(this, f[1], 12.5f, noInk, Ui.BLACK); dv.setSingleLine(true); dv.setEllipsize(TextUtils.TruncateAt.END);
      det.addView(dv); Ui.margins(this, dv, 0, 1, 0, 6);
    }
    bb.addView(det, Ui.weight(1)); Ui.margins(this, det, 14, 0, 0, 0);
    bk.addView(bb, Ui.match());
    TextView note = Ui.text(this, "Membership card — not an insurance policy. Your cover is set out in your policy / package document. Scan to check.", 9f, noInk, Ui.MED);
    note.setAlpha(0.88f); note.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), 0);
    bk.addView(note, Ui.match());

    // The back is added first and hidden; the front is added last, so it sits on top in the
    // FrameLayout.
    bk.setVisibility(View.GONE);
    flip.addView(bk, new FrameLayout.LayoutParams(w, h));
    flip.addView(front, new FrameLayout.LayoutParams(w, h));

    // Tap toggles front/back with a Y-rotation flip.
    front.setClipToOutline(true);
    // Camera distance scales with density so the perspective stays mild during the rotation.
    float camDist = getResources().getDisplayMetrics().density * 8000f;
    front.setCameraDistance(camDist); bk.setCameraDistance(camDist);
    // One-element array so the anonymous listener can change the flag.
    final boolean[] showingBack = {false};
    View.OnClickListener flipTap = new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The face turning out rotates to 90°, where it is edge-on and not seen. Only then is it
        // hidden and the other face brought in from -90° to 0°. Its rotation is reset to 0 so it
        // is upright when it is shown again.
        View out = showingBack[0] ? bk : front, in = showingBack[0] ? front : bk;
        // The flag flips when the tap starts, not when the animation ends.
        showingBack[0] = !showingBack[0];
        out.animate().rotationY(90f).setDuration(220).withEndAction(new Runnable() { @Override public void run() {
          out.setVisibility(View.GONE); out.setRotationY(0f);
          in.setRotationY(-90f); in.setVisibility(View.VISIBLE); in.animate().rotationY(0f).setDuration(220).start();
        }}).start();
      } };
    front.setOnClickListener(flipTap); bk.setOnClickListener(flipTap);

    body.addView(flip, Ui.lp(w, h));
    Ui.margins(this, flip, 0, 10, 0, 6);
    TextView hint = Ui.text(this, "Tap the card to turn it over", 11.5f, Ui.MUTED, Ui.MED); hint.setGravity(Gravity.CENTER);
    body.addView(hint, Ui.match());
    // Link to the full card, when an href is given.
    String hr = m.optString("href", "");
    // org.json's optString returns the text "null" for a JSON null, so that value is treated as no
    // link.
    if (!hr.isEmpty() && !"null".equals(hr)) {
      TextView open = Ui.text(this, "Open card  ›", 13.5f, Ui.BRAND_D, Ui.BOLD); open.setGravity(Gravity.CENTER);
      open.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
      open.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(hr); } });
      body.addView(open, Ui.match());
    }
  }

  private void drawTrust(JSONArray items) {
    if (items == null) return;
    LinearLayout wrap = Ui.row(this); wrap.setGravity(Gravity.TOP);
    wrap.setPadding(Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 12));
    for (int i = 0; i < items.length(); i++) {
      // Entries that are not objects are skipped; a null array draws nothing.
      JSONObject o = items.optJSONObject(i); if (o == null) continue;
      LinearLayout cell = Ui.col(this); cell.setGravity(Gravity.CENTER_HORIZONTAL);

      // clearColorFilter drops any tint left on the image view before colorGlyph applies its own.
      ImageView vec = new ImageView(this);
      Images.load(vec, o.optString("icon"), Ui.dp(this, 30));
      vec.clearColorFilter();
      colorGlyph(null, vec, o.optString("icon"), i);
      cell.addView(vec, Ui.lp(Ui.ic(this, 34), Ui.ic(this, 34)));

      TextView lbl = Ui.text(this, o.optString("text"), 10.5f, Ui.INK, Ui.BOLD);
      lbl.setGravity(Gravity.CENTER); lbl.setMaxLines(2);
      cell.addView(lbl, Ui.match()); Ui.margins(this, lbl, 0, 5, 0, 0);
      wrap.addView(cell, Ui.weight(1));
    }
    Ui.card(this, wrap);
    body.addView(wrap, Ui.match()); Ui.margins(this, wrap, 0, 10, 0, 8);
  }

  private static String initial(String n) {
    // replace removes every occurrence, not only a leading title. An empty or title-only name
    // yields "?".
    String s = n.replace("Dr. ", "").replace("Dr ", "").trim();
    return s.isEmpty() ? "?" : s.substring(0,1).toUpperCase(Locale.ROOT);
  }

  private void drawChips(JSONArray items) {
    if (items == null) return;
    HorizontalScrollView sc = new HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
    LinearLayout row = Ui.row(this);
    for (int i = 0; i < items.length(); i++) {
      JSONObject o = items.optJSONObject(i); if (o == null) continue;
      boolean on = o.optBoolean("on");
      TextView c = Ui.text(this, o.optString("text"), 13.5f, on ? Ui.ON_INK : Ui.INK, Ui.BOLD);
      c.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
      GradientDrawable st = Ui.round(this, on ? Ui.INK : Ui.CARD, 99, on ? Color.TRANSPARENT : Ui.LINE);
      c.setBackground(Ui.press(this, st, 99));
      c.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { goSame(o.optString("href")); } });
      row.addView(c); Ui.margins(this, c, 0, 0, 8, 0);
    }
    sc.addView(row); body.addView(sc, Ui.match()); Ui.margins(this, sc, 0, 6, 0, 8);
  }
  /** filter-style navigation: same page -> reload, else navigate */
  private void goSame(String href) {
    String u = resolve(href);
    // Pages are compared by path without the query. Same page on the same site: it is reloaded
    // with the new query by a GET. Otherwise normal navigation follows.
    if (Http.sameSite(u) && Http.pathOf(u).split("\\?")[0].equals(path.split("\\?")[0]))
      load("GET", Http.pathOf(u), null, null);
    else go(href);
  }

  private void drawImage(String url) {
    ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    iv.setBackground(Ui.round(this, Ui.SKEL, 20, Color.TRANSPARENT)); iv.setClipToOutline(true);
    int sw = getResources().getDisplayMetrics().widthPixels;
    // The image is requested at screen width, since it is shown full width with center crop.
    Images.load(iv, url, sw);
    body.addView(iv, Ui.lp(-1, Ui.dp(this, 200))); Ui.margins(this, iv, 0, 8, 0, 8);
  }

  private void drawList(JSONObject o) {
    JSONArray items = o.optJSONArray("items"); if (items == null) return;
    boolean ord = o.optBoolean("ordered");
    for (int i = 0; i < items.length(); i++) {
      JSONObject it = items.optJSONObject(i); if (it == null) continue;
      LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
      // Numbers follow the array index, so a skipped non-object entry still uses up a number.
      TextView dot = Ui.text(this, ord ? (i + 1) + "." : "•", 15f, Ui.BRAND, Ui.BOLD);
      dot.setMinWidth(Ui.dp(this, 20)); row.addView(dot);
      // An explicit JSON null is read as no link here, rather than the text "null".
      String href = it.isNull("href") ? "" : it.optString("href", "");
      TextView t = Ui.text(this, it.optString("text"), 15f, href.isEmpty() ? Ui.INK2 : Ui.BRAND_D, href.isEmpty() ? Ui.REG : Ui.MED);
      // Emphasize the leading "bold" prefix with bold weight + ink colour.
      String bold = it.optString("bold");
      // The span is applied only when the text really begins with the bold prefix; otherwise the
      // text stays plain.
      if (!bold.isEmpty() && it.optString("text").startsWith(bold)) {
        SpannableString ss = new SpannableString(it.optString("text"));
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
        ss.setSpan(new ForegroundColorSpan(Ui.INK), 0, bold.length(), 0);
        t.setText(ss);
      }
      row.addView(t, Ui.weight(1));
      if (!href.isEmpty()) {
        final String linkToGo = href;
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(linkToGo); } });
      }
      body.addView(row, Ui.match()); Ui.margins(this, row, 0, 3, 0, 3);
    }
  }

  private void drawPairs(JSONArray items) {
    if (items == null) return;
    LinearLayout g = Ui.col(this); g.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
    for (int i = 0; i < items.length(); i++) {
      JSONArray p = items.optJSONArray(i); if (p == null) continue;
      LinearLayout row = Ui.row(this); row.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
      row.addView(Ui.text(this, p.optString(0), 13.5f, Ui.MUTED, Ui.REG), Ui.weight(1));
      TextView v = Ui.text(this, p.optString(1), 14f, Ui.INK, Ui.BOLD); v.setGravity(Gravity.END);
      // Value column gets 1.3 times the label column's share of the row.
      row.addView(v, Ui.weight(1.3f));
      g.addView(row, Ui.match());
    }
    g.setBackground(Ui.round(this, Ui.CARD, 18, Ui.LINE));
    body.addView(g, Ui.match()); Ui.margins(this, g, 0, 6, 0, 6);
  }

  private void drawDetails(JSONObject o) {
    LinearLayout box = Ui.col(this); box.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
    LinearLayout head = Ui.row(this);
    head.addView(Ui.text(this, o.optString("summary"), 15f, Ui.INK, Ui.BOLD), Ui.weight(1));
    final TextView sign = Ui.text(this, "+", 20f, Ui.BRAND, Ui.BOLD); head.addView(sign);
    box.addView(head, Ui.match());
    final TextView txt = Ui.text(this, o.optString("text"), 14f, Ui.INK2, Ui.REG); txt.setVisibility(View.GONE);
    box.addView(txt, Ui.match()); Ui.margins(this, txt, 0, 8, 0, 0);
    box.setBackground(Ui.round(this, Ui.CARD, 16, Ui.LINE));
    box.setOnClickListener(new View.OnClickListener() {
      // Open state is read from the text's visibility, so no separate flag is kept; the sign shows
      // "–" while open.
      @Override public void onClick(View v) { boolean open = txt.getVisibility() == View.GONE;
        txt.setVisibility(open ? View.VISIBLE : View.GONE); sign.setText(open ? "–" : "+"); }
    });
    body.addView(box, Ui.match()); Ui.margins(this, box, 0, 4, 0, 4);
  }

  private void drawQuote(String text) {
    TextView q = Ui.text(this, text, 15f, Ui.INK2, Ui.REG); q.setTypeface(Ui.REG, Typeface.ITALIC);
    q.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
    q.setBackground(Ui.round(this, Ui.CARD, 18, Ui.LINE));
    body.addView(q, Ui.match()); Ui.margins(this, q, 0, 6, 0, 6);
  }
}
