package pk.melvifen.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {
    private LinearLayout body;
    private int tileN = 0;
    private boolean quietRender = false;   // when set, animateIn() does nothing
    /**
     * Steps are numbered from 1, and "cur" defaults to 1. A step is done when its number is below
     * cur and current when equal, so cur=3 marks steps 1–2 done and step 3 current.
     */
    private void drawSteps(JSONObject b) { JSONArray items = b.optJSONArray("items"); if (items == null || items.length() == 0) return;
  int cur = b.optInt("cur", 1);
  LinearLayout row = Ui.row(this); row.setGravity(Gravity.TOP);
  // Null entries are skipped, but i still advances, so later steps keep their original position
  // numbers.
  for (int i = 0; i < items.length(); i++) { JSONObject s = items.optJSONObject(i); if (s == null) continue;
    int n = i + 1; boolean done = n < cur, current = n == cur;
    LinearLayout col = Ui.col(this); col.setGravity(Gravity.CENTER_HORIZONTAL);
    android.widget.FrameLayout rail = new android.widget.FrameLayout(this);
    LinearLayout line = Ui.row(this);
    android.view.View l1 = new android.view.View(this), l2 = new android.view.View(this);
    // Each connector is split into a left half and a right half. The first step's left half and
    // the last step's right half are transparent, so the line never runs past the outer dots.
    l1.setBackgroundColor(i == 0 ? 0x00000000 : (n <= cur ? Ui.BRAND : Ui.LINE));
    // The right half is brand-coloured only when strictly before cur. The current step's left half
    // is coloured too, so the filled line stops at the current dot.
    l2.setBackgroundColor(i == items.length() - 1 ? 0x00000000 : (n < cur ? Ui.BRAND : Ui.LINE));
    line.addView(l1, Ui.weight(1)); line.addView(l2, Ui.weight(1));
    rail.addView(line, new android.widget.FrameLayout.LayoutParams(-1, Ui.dp(this, 3), Gravity.CENTER_VERTICAL));
    android.widget.FrameLayout dot = new android.widget.FrameLayout(this);
    dot.setBackground(Ui.round(this, done || current ? Ui.BRAND : Ui.TILE, 99,
        current ? mix(Ui.BRAND, 0xFFFFFFFF, .5f) : (done ? 0 : Ui.LINE)));
    if (current) dot.setElevation(Ui.dp(this, 4));
    if (done) { TextView ck = Ui.text(this, "✓", 15, 0xFFFFFFFF, Ui.BLACK); ck.setGravity(Gravity.CENTER); dot.addView(ck, new android.widget.FrameLayout.LayoutParams(-1, -1)); }
    else if (s.optString("icon").isEmpty()) { TextView nn = Ui.text(this, String.valueOf(n), 14, current ? 0xFFFFFFFF : Ui.MUTED, Ui.BLACK); nn.setGravity(Gravity.CENTER); dot.addView(nn, new android.widget.FrameLayout.LayoutParams(-1, -1)); }
    else { android.widget.ImageView gi = new android.widget.ImageView(this); Images.load(gi, s.optString("icon"), Ui.dp(this, 22)); gi.setColorFilter(current ? 0xFFFFFFFF : Ui.MUTED); dot.addView(gi, new android.widget.FrameLayout.LayoutParams(Ui.ic(this, 18), Ui.ic(this, 18), Gravity.CENTER)); }
    rail.addView(dot, new android.widget.FrameLayout.LayoutParams(Ui.dp(this, current ? 40 : 34), Ui.dp(this, current ? 40 : 34), Gravity.CENTER));
    col.addView(rail, Ui.lp(-1, Ui.dp(this, 42)));
    TextView lab2 = Ui.text(this, s.optString("label"), 11, current ? Ui.BRAND_D : (done ? Ui.INK2 : Ui.MUTED), current ? Ui.BLACK : Ui.MED);
    lab2.setGravity(Gravity.CENTER); lab2.setSingleLine(true); col.addView(lab2, Ui.match()); Ui.margins(this, lab2, 0, 4, 0, 0);
    // The isNull check comes first because org.json's optString turns a JSON null into the text
    // "null", which would otherwise be treated as a link.
    final String stepHref = s.isNull("href") ? "" : s.optString("href", ""); final String stepLabel = s.optString("label");
    final boolean best = !done && !current;   // locked step → explain how to get there
    col.setContentDescription(stepLabel);
    col.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) {
        if (!stepHref.isEmpty()) go(stepHref);
        else if (best) toast("Finish this step first, then tap the button at the bottom to reach " + stepLabel + ".");
        else toast("You are on: " + stepLabel);
    } });
    row.addView(col, Ui.weight(1)); }
  row.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 8)); body.addView(row, Ui.match());
  // Negative side margins let the evenly weighted columns reach slightly past the body's padding.
  Ui.margins(this, row, -6, 0, -6, 8); }
 /** Action chips as a horizontally-scrolling row. */
 private void drawActions(JSONArray a) { if (a == null || a.length() == 0) return;
  android.widget.HorizontalScrollView sc = new android.widget.HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false);
  LinearLayout line = Ui.row(this);
  for (int i = 0; i < a.length(); i++) { final JSONObject ac = a.optJSONObject(i); if (ac == null) continue;
    String text = ac.optString("text");
    // The download arrow is added only once, even if the text already starts with it.
    if (ac.optBoolean("download") && !text.startsWith("⬇")) text = "⬇ " + text;
    boolean primary = "primary".equals(ac.optString("style"));
    TextView chip = Ui.text(this, text, 13.5f, primary ? 0xFFFFFFFF : Ui.BRAND_D, Ui.BOLD);
    chip.setSingleLine(true); chip.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
    chip.setBackground(Ui.press(this, primary ? Ui.round(this, Ui.BRAND, 99, 0) : Ui.round(this, Ui.CARD, 99, Ui.LINE2), 99));
    chip.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(ac.optString("href")); } });
    line.addView(chip); Ui.margins(this, chip, 0, 0, 8, 0); }
  sc.addView(line); body.addView(sc, Ui.match()); Ui.margins(this, sc, 0, 2, 0, 10); }
 /** Collapsible group — nested blocks render inside (temporarily swaps body). */
 private void drawGroup(JSONObject b) { LinearLayout card = Ui.col(this); card.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
  LinearLayout head = Ui.row(this);
  head.addView(Ui.text(this, b.optString("title"), 15, Ui.INK, Ui.BOLD), Ui.weight(1));
  boolean open = b.optBoolean("open");
  final TextView chev = Ui.text(this, open ? "–" : "+", 20, Ui.BRAND, Ui.BOLD); head.addView(chev); card.addView(head, Ui.match());
  final LinearLayout inner = Ui.col(this); inner.setVisibility(open ? View.VISIBLE : View.GONE); card.addView(inner, Ui.match()); Ui.margins(this, inner, 0, 8, 0, 0);
  // Nested blocks draw into whatever body points to, so it is swapped to the group's inner column.
  // The finally block restores it even if a nested block throws; otherwise later blocks would land
  // inside the group.
  LinearLayout prev = body; body = inner; try { JSONArray ch = b.optJSONArray("blocks"); if (ch != null) for (int i = 0; i < ch.length(); i++) { JSONObject nb = ch.optJSONObject(i); if (nb != null) drawBlock(nb); } } finally { body = prev; }
  card.setBackground(Ui.round(this, Ui.CARD, 16, Ui.LINE));
  head.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { boolean now = inner.getVisibility() != View.VISIBLE; inner.setVisibility(now ? View.VISIBLE : View.GONE); chev.setText(now ? "–" : "+"); } });
  body.addView(card, Ui.match()); Ui.margins(this, card, 0, 5, 0, 5); }
 /* ---------- building blocks ---------- */
 /** Animates the number in a text counting up from zero, keeping its prefix and suffix. */
 private void countUp(final TextView tv, String s) {
  // The lazy prefix leaves all digits to group 2. For example, "Rs 12,500+" gives the prefix "Rs
  // ", the number 12,500 and the suffix "+". Text with letters between digits does not match and
  // is left as it is.
  final java.util.regex.Matcher mm = java.util.regex.Pattern.compile("^(\\D*?)([\\d,]+)(\\D*)$")
      .matcher(s == null ? "" : s.trim());
  if (!mm.matches()) return;
  // Only values from 1 to 2,000,000,000 animate. Zero, overflow or unparsable numbers keep the
  // original text.
  final long target; try { target = Long.parseLong(mm.group(2).replace(",", "")); if (target <= 0 || target > 2_000_000_000L) return; } catch (Exception e) { return; }
  // Grouping is kept if the source used commas, or forced from 10000 up. Locale.US keeps the
  // separator a comma on any device locale.
  final String pre = mm.group(1), post = mm.group(3); final boolean commas = mm.group(2).contains(",") || target >= 10000;
  ValueAnimator va = ValueAnimator.ofFloat(0f, 1f); va.setDuration(900); va.setInterpolator(new DecelerateInterpolator(2f));
  va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { public void onAnimationUpdate(ValueAnimator a) {
   // The animated fraction is 0..1 and is scaled to the target, so the final frame shows exactly
   // the target.
   long v = Math.round(target * (float) a.getAnimatedValue());
   tv.setText(pre + (commas ? NumberFormat.getIntegerInstance(Locale.US).format(v) : String.valueOf(v)) + post); } });
  va.start();
 }
 /** Staggered fade/slide entrance for the first blocks of a screen. */
 private void animateIn() { if (quietRender) return; int n = Math.min(body.getChildCount(), 14); for (int i = 0; i < n; i++) { final View child = body.getChildAt(i); child.setAlpha(0f); child.setTranslationY(Ui.dp(this, 18));
   child.animate().alpha(1f).translationY(0f).setStartDelay(i * 40L).setDuration(320).setInterpolator(new DecelerateInterpolator(1.6f)).start(); } }
 /**
  * Sizes are 26 for level 1 or below, 21 for level 2, 18 for level 3 and 16 otherwise. Levels 2–3
  * also get an accent bar.
  */
 private void drawHeading(String s, int lvl) { TextView h = Ui.text(this, s, lvl <= 1 ? 26 : (lvl == 2 ? 21 : (lvl == 3 ? 18 : 16)), Ui.INK,
     lvl <= 2 ? Ui.BLACK : Ui.BOLD); h.setLetterSpacing(-.01f);
  if (lvl == 2 || lvl == 3) {
   LinearLayout row = Ui.row(this);
   View bar = new View(this); bar.setBackground(accentBar()); bar.setElevation(Ui.dp(this, 2));
   row.addView(bar, Ui.lp(Ui.dp(this, 6), Ui.dp(this, lvl == 2 ? 24 : 19)));
   // Soft shadow under the heading (black on dark, blue on light)
   h.setShadowLayer(Ui.dp(this, 5), 0, Ui.dp(this, 2),
       Ui.dark ? 0x6E000000 : 0x281D4ED8);
   row.addView(h, Ui.weight(1)); Ui.margins(this, h, 10, 0, 0, 0);
   body.addView(row, Ui.match()); Ui.margins(this, row, 0, lvl == 2 ? 18 : 14, 0, 6); return; }
  body.addView(h, Ui.match()); Ui.margins(this, h, 0, lvl > 2 ? 12 : 18, 0, 6); }
 /** Paragraph that collapses to 3 lines with an inline "Read more" when it's long. */
 private void addReadMore(String s, float sp, int color) {
  final TextView tv = addText(s, sp, color, false);
  // The text is always added. Only texts of 150 characters or more get the 3-line clamp and the
  // toggle.
  if (s == null || s.length() < 150) return;
  tv.setMaxLines(3); tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
  final TextView more = Ui.text(this, "Read more  ›", 13.5f, Ui.BRAND_D, Ui.BOLD);
  more.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 12), Ui.dp(this, 8));
  more.setOnClickListener(new android.view.View.OnClickListener() { boolean open = false; public void onClick(View v) {
   open = !open; tv.setMaxLines(open ? Integer.MAX_VALUE : 3);
   tv.setEllipsize(open ? null : android.text.TextUtils.TruncateAt.END);
   more.setText(open ? "Show less  ‹" : "Read more  ›"); } });
  body.addView(more); }
 /** Bolds a leading "Key:" at the start of a just-rendered line. */
 private void boldLead(String lead, String line) {
  if (line == null) return;
  // With no lead given, a short line (60 characters or fewer) that ends in ':' is bolded whole.
  if (lead == null || lead.isEmpty()) {
   // A lead is 2–40 characters with no sentence punctuation, ending in ':' and followed by
   // whitespace. For example, in "Note: keep receipts", "Note:" is bolded.
   java.util.regex.Matcher mm = java.util.regex.Pattern.compile("^([^.:!?]{2,40}:)\\s").matcher(line);
   if (mm.find()) lead = mm.group(1);
   else if (line.length() <= 60 && line.trim().endsWith(":")) lead = line; else return; }
  if (!line.startsWith(lead)) return;
  // Only the last two children are searched, and a match needs the exact same text, so this must
  // run right after the line is drawn.
  for (int i = body.getChildCount() - 1; i >= 0 && i >= body.getChildCount() - 2; i--) {
   View c = body.getChildAt(i); if (!(c instanceof TextView)) continue; TextView tv = (TextView) c;
   if (line.equals(tv.getText().toString())) {
    SpannableString ss = new SpannableString(line);
    ss.setSpan(new StyleSpan(Typeface.BOLD), 0, lead.length(), 0);
    ss.setSpan(new ForegroundColorSpan(Ui.INK), 0, lead.length(), 0);
    tv.setText(ss); return; } } }
 private TextView addText(String s, float sp, int color, boolean bold) {
  TextView t = Ui.text(this, s, sp, color, bold ? Ui.BOLD : Ui.REG);
  body.addView(t, Ui.match()); Ui.margins(this, t, 0, 3, 0, 6); return t; }
 /** Prepend an info note box. */
 private void addNoticeTop(String s) { addNotice("info", s); View last = body.getChildAt(body.getChildCount() - 1); body.removeView(last); body.addView(last, 0); }
 /**
  * addNoticeTop depends on this method adding exactly one view, as the last child.
  */
 private void addNotice(String kind, String s) {
  // Sound and spoken feedback for the outcome.
  if (!"demo".equals(kind)) {
    // Error, bad and warn play the tap sound, and every other kind except demo plays the good
    // sound. Info notices are never spoken.
    if ("error".equals(kind) || "bad".equals(kind) || "warn".equals(kind)) Fx.tap(this);
    else Fx.good(this);
    String spoken = Fx.shortLine(s);
    if (spoken != null && !"info".equals(kind)) Fx.say(this, spoken);
  }
  // Only error and ok have their own colours. Every other kind uses the warning colours.
  TextView n = Ui.text(this, s, 14, "error".equals(kind) ? Ui.RED : ("ok".equals(kind) ? Ui.BRAND_D : Ui.WARN_INK), Ui.MED);
  n.setBackground(Ui.round(this, "error".equals(kind) ? Ui.RED_T : ("ok".equals(kind) ? Ui.BRAND_T : Ui.GOLD_T), 14, 0));
  n.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
  body.addView(n, Ui.match()); Ui.margins(this, n, 0, 6, 0, 8); }
 private void drawLink(JSONObject b) { final String href = b.optString("href"); String style = b.optString("style", "");
  // optString also returns "null" for a JSON null style, so that counts as no style.
  if (b.optBoolean("inline") && (style.isEmpty() || "null".equals(style))) { TextView t = Ui.text(this, b.optString("text") + "  ›", 14.5f, Ui.BRAND_D, Ui.BOLD);
    t.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 8)); t.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(href); } });
    body.addView(t, Ui.match()); return; }
  // A primary button whose text suggests earning is shown in the gold style instead.
  if (!style.isEmpty() && !"null".equals(style)) { TextView btn = Ui.button(this, b.optString("text"),
      ("primary".equals(style) && isEarn(b.optString("text"))) ? "gold" : style);
    btn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(href); } });
    body.addView(btn, Ui.match()); Ui.margins(this, btn, 0, 6, 0, 6); return; }
  // nav list item
  LinearLayout l = Ui.row(this); int pv = Ui.dp(this, 13); l.setPadding(Ui.dp(this, 14), pv, Ui.dp(this, 14), pv);
  if (b.has("icon") && !b.isNull("icon")) { ImageView ii = new ImageView(this); Images.load(ii, b.optString("icon"), Ui.dp(this, 26));
    colorGlyph(null, ii, b.optString("icon"), tileN++);
    // Glyph icons are drawn at 32 instead of 26.
    l.addView(ii, Ui.lp(Ui.ic(this, b.optString("icon").contains("/glyph/") ? 32 : 26), Ui.ic(this, b.optString("icon").contains("/glyph/") ? 32 : 26))); Ui.margins(this, ii, 0, 0, 12, 0); }
  l.addView(Ui.text(this, b.optString("text"), 15, Ui.INK, Ui.MED), Ui.weight(1)); l.addView(Ui.text(this, "›", 20, Ui.MUTED, Ui.REG));
  Ui.card(this, l); l.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(href); } });
  body.addView(l, Ui.match()); Ui.margins(this, l, 0, 4, 0, 4); }
 /**
  * Locale.ROOT keeps lowercasing the same on every device locale.
  */
 private static boolean isEarn(String t){ t=t.toLowerCase(Locale.ROOT); return t.contains("earn")||t.contains("kama")||t.contains("agent"); }
 // TILES — icon over title over sub, used for rich grids
 private void drawTiles(List<JSONObject> tiles) { int cols = tiles.size() >= 4 ? 4 : (tiles.size() == 3 ? 3 : 2); LinearLayout row = null;
  for (int i = 0; i < tiles.size(); i++) { if (i % cols == 0) { row = Ui.row(this); row.setGravity(Gravity.TOP); body.addView(row, Ui.match()); Ui.margins(this, row, 0, 4, 0, 4); }
   final JSONObject t = tiles.get(i); LinearLayout tile = Ui.col(this); tile.setGravity(Gravity.CENTER_HORIZONTAL); int pv = Ui.dp(this, 10); tile.setPadding(Ui.dp(this, 4), pv, Ui.dp(this, 4), pv);
   // round coloured icon chip
   android.widget.FrameLayout chip = new android.widget.FrameLayout(this);
   // The tints cycle every six tiles.
   chip.setBackground(Ui.iconChip(this, Ui.TINT[i % 6]));
   chip.setElevation(Ui.dp(this, Ui.dark ? 0 : 3));
   ImageView ii = new ImageView(this); Images.load(ii, t.optString("icon"), Ui.dp(this, 38)); colorGlyph(chip, ii, t.optString("icon"), tileN++ + i);
   android.widget.FrameLayout.LayoutParams ip = new android.widget.FrameLayout.LayoutParams(Ui.ic(this, 36), Ui.ic(this, 36), Gravity.CENTER); ip.bottomMargin = Ui.dp(this, 3);
   chip.addView(ii, ip); tile.addView(chip, Ui.lp(Ui.ic(this, 60), Ui.ic(this, 60)));
   TextView title = Ui.text(this, t.optString("title"), 12.5f, Ui.INK, Ui.BOLD); title.setGravity(Gravity.CENTER); title.setMaxLines(2); tile.addView(title, Ui.match()); Ui.margins(this, title, 0, 6, 0, 0);
   JSONArray lines = t.optJSONArray("lines");
   // A badge takes priority. A subtitle appears only for exactly one line and at most 3 columns.
   if (t.has("badge")) { TextView bdg = Ui.chip(this, t.optString("badge"), Ui.BRAND_D, Ui.BRAND_T); tile.addView(bdg); Ui.margins(this, bdg, 0, 4, 0, 0); }
   else if (lines != null && lines.length() == 1 && cols <= 3) { TextView sub = Ui.text(this, lines.optString(0), 11, Ui.MUTED, Ui.REG); sub.setGravity(Gravity.CENTER); sub.setMaxLines(2); tile.addView(sub, Ui.match()); }
   // No outline: a transparent pressable background with rounded corners, plus a lift.
   tile.setBackground(Ui.press(this, Ui.round(this, 0, 18, 0), 18));
   tile.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { go(t.optString("href")); } });
   Ui.lift(tile);
   row.addView(tile, Ui.weight(1)); }
  // The last row is padded with empty weighted views so its tiles match the width of the full
  // rows. For example, 6 tiles in 4 columns add 2 fillers. An empty list leaves row null and adds
  // nothing.
  if (row != null) { int rem = tiles.size() % cols; if (rem != 0) for (int k = rem; k < cols; k++) row.addView(new View(this), Ui.weight(1)); } }
}
