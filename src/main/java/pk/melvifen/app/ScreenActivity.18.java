package pk.melvifen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {
    private LinearLayout body;
    private LinearLayout sticky;
    /**
     * Set once a primary button has moved into the sticky bar. Later forms then keep their primary
     * buttons inline.
     */
    private boolean stickyTaken;
    private String path = "/";

    /**
     * A drawn form input. ok() gates submission, and collect() appends its name/value pairs and
     * any files.
     */
    private interface Field {
        boolean ok();
        void collect(List<String[]> fields, List<FilePart> files);
    }

    private View docProfileCard(JSONObject c) {
        boolean big = c.optBoolean("big");
        LinearLayout card = Ui.col(this);
        LinearLayout head = Ui.row(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        head.setBackground(Ui.gradient(this, Ui.pc("#2F86F6"),
                Ui.pc("#0B3AA8"), 0));
        // Photo when present, else an initials medallion.
        int av = Ui.dp(this, big ? 84 : 60);
        String title = c.optString("title");
        if (!c.optString("img").isEmpty()) {
            android.widget.ImageView iv = new android.widget.ImageView(this);
            iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            android.graphics.drawable.GradientDrawable ovl = new android.graphics.drawable.GradientDrawable();
            ovl.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            ovl.setColor(Color.WHITE);
            iv.setBackground(ovl);
            // The oval background is the outline here, so the photo is clipped to a circle.
            iv.setClipToOutline(true);
            // Decode at twice the displayed size rather than full-size.
            Images.load(iv, c.optString("img"), av * 2);
            head.addView(iv, Ui.lp(av, av));
        } else {
            TextView ava = Ui.text(this,
                    initial(title.replace("Dr. ", "")),
                    big ? 30 : 22, Color.WHITE, Ui.BLACK);
            ava.setGravity(Gravity.CENTER);
            GradientDrawable ag = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Ui.pc("#FCD34D"), Ui.pc("#047857")});
            ag.setShape(GradientDrawable.OVAL);
            ag.setStroke(Ui.dp(this, 3), Color.WHITE);
            ava.setBackground(ag);
            head.addView(ava, Ui.lp(av, av));
        }
        LinearLayout tcol = Ui.col(this);
        tcol.setPadding(Ui.dp(this, 12), 0, 0, 0);
        TextView tt = Ui.text(this, title, big ? 21 : 17, Color.WHITE, Ui.BOLD);
        tt.setMaxLines(2);
        tcol.addView(tt, Ui.match());
        if (!c.optString("spec").isEmpty()) {
            tcol.addView(Ui.text(this, c.optString("spec"), 13.5f,
                    Color.argb(235, 255, 255, 255), Ui.BOLD), Ui.match());
        }
        String veri = c.optString("verified");
        if (!veri.isEmpty()) {
            // The check is case-sensitive. "Doctor verified" shows green, "Not verified" shows
            // amber, and "Verified" also shows amber because it lacks the lowercase word.
            boolean ok = veri.contains("verified") && !veri.contains("Not");
            TextView vb = Ui.chip(this, veri,
                    ok ? Ui.pc("#047857") : Ui.pc("#92400E"),
                    Ui.pc(ok ? "#DCFCE7" : "#FEF3C7"));
            tcol.addView(vb, Ui.lp(-2, -2));
            Ui.margins(this, vb, 0, 5, 0, 0);
        }
        head.addView(tcol, Ui.weight(1));
        card.addView(head, Ui.match());

        LinearLayout inner = Ui.col(this);
        inner.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 14));
        if (!c.optString("qual").isEmpty())
            inner.addView(Ui.text(this, c.optString("qual"), 13, Ui.MUTED, Ui.REG), Ui.match());
        JSONArray meta = c.optJSONArray("meta");
        if (meta != null) for (int i = 0; i < meta.length(); i++) {
            TextView mt = Ui.text(this, meta.optString(i), 13, Ui.INK2, Ui.BOLD);
            inner.addView(mt, Ui.match());
            Ui.margins(this, mt, 0, 4, 0, 0);
        }
        JSONArray modes = c.optJSONArray("modes");
        if (modes != null && modes.length() > 0) {
            StringBuilder ml = new StringBuilder();
            // Modes are joined on one line, separated by three spaces.
            for (int i = 0; i < modes.length(); i++) ml.append(i > 0 ? "   " : "").append(modes.optString(i));
            TextView mb = Ui.text(this, ml.toString(), 12.5f, Ui.BRAND_D, Ui.BOLD);
            mb.setBackground(Ui.round(this, Ui.BRAND_T, 12, 0));
            mb.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
            inner.addView(mb, Ui.match());
            Ui.margins(this, mb, 0, 8, 0, 0);
        }
        JSONArray fees = c.optJSONArray("fees");
        if (fees != null && fees.length() > 0) {
            LinearLayout row = Ui.row(this);
            for (int i = 0; i < fees.length(); i++) {
                // Each fee is a [label, value] pair. Entries that aren't arrays are skipped, and
                // the label is upper-cased.
                JSONArray f = fees.optJSONArray(i);
                if (f == null) continue;
                LinearLayout cell = Ui.col(this);
                cell.addView(Ui.text(this, f.optString(0).toUpperCase(), 10.5f, Ui.MUTED, Ui.BOLD));
                cell.addView(Ui.text(this, f.optString(1), big ? 19 : 16.5f, Ui.BRAND_D, Ui.BLACK));
                row.addView(cell, Ui.weight(1));
            }
            inner.addView(row, Ui.match());
            Ui.margins(this, row, 0, 10, 0, 0);
        }
        if (!c.optString("slots").isEmpty()) {
            TextView sl = Ui.text(this, c.optString("slots"), 12.5f,
                    Ui.pc("#065F46"), Ui.BOLD);
            inner.addView(sl, Ui.match());
            Ui.margins(this, sl, 0, 8, 0, 0);
        }
        final String href = c.optString("href", "");
        // The text "null" is treated like a missing href, since a JSON null reads back as that
        // string.
        if (!c.optString("cta").isEmpty() && !href.isEmpty() && !"null".equals(href)) {
            // Not clickable on its own: the whole card handles the click.
            TextView cta = Ui.button(this, c.optString("cta"), "primary");
            cta.setClickable(false);
            inner.addView(cta, Ui.match());
            Ui.margins(this, cta, 0, 12, 0, 0);
        }
        card.addView(inner, Ui.match());
        Ui.card(this, card);
        card.setClipToOutline(true);              // photo square corners never leak past card
        card.setElevation(Ui.dp(this, 6)); // stand off the page so the 3D tilt reads
        if (!href.isEmpty() && !"null".equals(href))
            card.setOnClickListener(v -> go(href));
        // Subtle 3D tilt on the profile card itself.
        Ui.tilt3d(card, card, 5f);
        return card;
    }

    private View quoteCard(JSONObject q) {
        LinearLayout card = Ui.col(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        card.addView(Ui.text(this, "★★★★★", 14, Ui.GOLD, Ui.BOLD));
        JSONArray lines = q.optJSONArray("lines");
        // Only the first entry of "lines" is shown, capped at seven lines. A missing array leaves
        // the body empty.
        TextView body = Ui.text(this, lines != null ? lines.optString(0) : "", 13.5f, Ui.INK2, Ui.REG);
        body.setMaxLines(7);
        card.addView(body, Ui.match());
        Ui.card(this, card);
        return card;
    }

    /** "Brand mark × partner" co-brand lockup. */
    private void drawCobrand(JSONObject cob) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 8),
                Ui.dp(this, 16), Ui.dp(this, 8));
        row.setBackground(Ui.round(this, Ui.CARD, 99, Ui.LINE));
        row.setElevation(Ui.dp(this, 3));
        android.widget.ImageView logo = new android.widget.ImageView(this);
        // The logo mark follows the current theme, with the blue mark on dark.
        logo.setImageResource(Ui.dark ? R.drawable.logo_mark_blue : R.drawable.logo_mark_light);
        row.addView(logo, Ui.lp(Ui.dp(this, 34), Ui.dp(this, 34)));
        TextView x = Ui.text(this, "  ×  ", 15, Ui.MUTED, Ui.BLACK);
        row.addView(x);
        if (!cob.optString("logo").isEmpty()) {
            android.widget.ImageView pl = new android.widget.ImageView(this);
            pl.setAdjustViewBounds(true);
            Images.load(pl, cob.optString("logo"), Ui.dp(this, 120)); // decode small, not full-size
            row.addView(pl, Ui.lp(-2, Ui.dp(this, 32)));
        } else {
            // When the partner has no logo its name is shown as text, defaulting to "Partner".
            TextView pn = Ui.text(this, cob.optString("partner", "Partner"), 19,
                    Ui.pc(Ui.dark ? "#5EEAD4" : "#0E7490"), Ui.BLACK);
            pn.setLetterSpacing(-0.02f);
            row.addView(pn);
        }
        body.addView(row, Ui.lp(-2, -2));
        Ui.margins(this, row, 0, 6, 0, 10);
    }

    /** Scrolling trusted-partners marquee (auto-scrolling forever). */
    private void drawLogos(JSONArray list) {
        if (list == null || list.length() == 0) return;
        // The row holds the logos twice, so wrapping the scroll position
        // after one copy makes the loop seamless. A self-rescheduling
        // Handler tick advances scrollX.
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(this);
        for (int rep = 0; rep < 2; rep++) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject l = list.optJSONObject(i);
            LinearLayout chip = Ui.row(this);
            chip.setPadding(Ui.dp(this, 8), Ui.dp(this, 8),
                    Ui.dp(this, 14), Ui.dp(this, 8));
            chip.setBackground(Ui.round(this, Ui.CARD, 16, Ui.LINE));
            int col = parseColor(l.optString("color"), Ui.BRAND);
            TextView box = Ui.text(this, l.optString("mark"),
                    l.optString("mark").length() > 3 ? 9 : 12, Color.WHITE, Ui.BLACK);
            box.setGravity(Gravity.CENTER);
            box.setBackground(Ui.round(this, col, 12, 0));
            chip.addView(box, Ui.lp(Ui.dp(this, 36), Ui.dp(this, 36)));
            LinearLayout names = Ui.col(this);
            names.addView(Ui.text(this, l.optString("name"), 13.5f, Ui.INK, Ui.BOLD));
            names.addView(Ui.text(this, l.optString("kind"), 11, Ui.MUTED, Ui.REG));
            chip.addView(names);
            Ui.margins(this, names, 10, 0, 0, 0);
            row.addView(chip);
            Ui.margins(this, chip, 0, 0, 10, 0);
        }
        }
        hs.addView(row);
        body.addView(hs, Ui.match());
        // Negative right margin lets the marquee run past the right padding.
        Ui.margins(this, hs, 0, 6, -16, 8);
        // Drift 2px every 30ms on the UI thread; period = one copy of the row.
        final android.os.Handler drift = new android.os.Handler();
        drift.postDelayed(new Runnable() {
            public void run() {
                // Returning without reposting ends the loop for good. A marquee that is detached
                // and later reattached stays still.
                if (isFinishing() || !hs.isAttachedToWindow()) return;
                View inner0 = hs.getChildAt(0);
                // The row holds the logos twice, so one copy is half its width. Before layout the
                // width is 0, so period stays 0 and no wrap happens until the row is measured.
                int period = inner0 == null ? 0 : (inner0.getWidth() / 2);
                int t = hs.getScrollX() + 2;
                // Wrapping by a whole copy keeps the view identical. With a 2000px row the period
                // is 1000, so scrollX 999 becomes 1001 and wraps to 1.
                if (period > 0 && t >= period) t -= period;
                hs.scrollTo(t, 0);
                drift.postDelayed(this, 30);
            }
        }, 800);
    }

    /** Draws a form's fields and buttons into the given layout. */
    private void drawForm(JSONObject form, LinearLayout parent) {
        if (form == null) return;
        final java.util.List<Field> fields = new ArrayList<>();
        JSONArray items = form.optJSONArray("items");
        JSONArray buttons = form.optJSONArray("buttons");
        boolean onlyHidden = true;
        // When items is missing or empty the loop never runs, so onlyHidden stays true and the
        // buttons render as compact pills.
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject fo = items.optJSONObject(i);
            // A null entry counts as a visible field, which is enough to give the form its card.
            if (!(fo == null ? "" : fo.optString("type")).equals("hidden")) { onlyHidden = false; break; }
        }
        LinearLayout box = Ui.col(this);
        // A form drawn into any layout other than body is nested and gets no elevation.
        final boolean nested = parent != body;
        if (!onlyHidden) {
            box.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 16));
            box.setBackground(Ui.round(this, Ui.CARD, 22, Ui.LINE));
            box.setElevation(nested ? 0 : Ui.dp(this, 1));
        }
        // Appointment flow: inputs go into timeline cells.
        final boolean flow = !onlyHidden && inFlow() && hasLabels(items);
        // Only one primary button per activity goes into the sticky bar, and none when the path
        // contains "go=1".
        boolean takeSticky = flow && !stickyTaken && sticky != null && !path.contains("go=1");
        // lastIn is the index of the last input item, or -1 when there is none. Only that input's
        // timeline cell gets the last flag.
        int lastIn = -1;
        if (flow && items != null) {
            for (int i = 0; i < items.length(); i++) if (isInput(items.optJSONObject(i))) lastIn = i;
        }
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject f = items.optJSONObject(i);
            if (f == null) continue;
            Field field;
            if (flow && isInput(f)) {
                field = flowField(f, timelineCell(box, i == lastIn));
            } else {
                field = drawField(f, box);
            }
            // drawField and flowField may return null, and such items take no part in submit.
            if (field != null) fields.add(field);
        }
        // Hidden-only form (confirmation): buttons render as a row of compact pills.
        final LinearLayout btnHost = onlyHidden ? Ui.row(this) : box;
        if (buttons != null) {
            boolean stuck = false;
            for (int i = 0; i < buttons.length(); i++) {
                final JSONObject b = buttons.optJSONObject(i);
                if (b == null) continue;
                final String style = b.optString("style", "primary");
                TextView btn = Ui.button(this, b.optString("text", "OK"),
                        onlyHidden && "primary".equals(style) ? "primary" : style);
                if (onlyHidden) {
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.15f); // compact pill text
                    btn.setMinHeight(Ui.dp(this, 38));
                    btn.setPadding(Ui.dp(this, 14), Ui.dp(this, 8),
                            Ui.dp(this, 14), Ui.dp(this, 8));
                }
                // fields is filled before any button can be tapped, so submit always sees every
                // drawn field.
                btn.setOnClickListener(v -> {
                    // On a JSON null, optString gives the text "null", so isNull is checked first
                    // to keep a "null" dialog from showing.
                    String msg = b.isNull("confirm") ? "" : b.optString("confirm", "");
                    if (!msg.isEmpty()) {
                        new AlertDialog.Builder(this).setMessage(msg)
                                .setPositiveButton("OK", (d, w) -> submit(form, fields, b))
                                .setNegativeButton("Cancel", null).show();
                    } else submit(form, fields, b);
                });
                if (onlyHidden) {
                    btnHost.addView(btn);
                    Ui.margins(this, btn, 0, 0, 8, 0);
                } else if (takeSticky && !stuck && "primary".equals(style)) {
                    // First primary button moves into the sticky bar as a
                    // gradient pill.
                    stuck = true;
                    stickyTaken = true;
                    btn.setMinHeight(Ui.dp(this, 52));
                    // The pill fades from BRAND to a mix of BRAND and opaque black at 0.18. When
                    // BRAND_D equals BRAND both ends are BRAND, so the fill is flat.
                    btn.setBackground(Ui.press(this, Ui.gradient(this, Ui.BRAND,
                            Ui.BRAND_D == Ui.BRAND ? Ui.BRAND
                                    : mix(Ui.BRAND, 0xFF000000, 0.18f), 99), 99));
                    sticky.addView(btn, Ui.match());
                    sticky.setVisibility(View.VISIBLE);
                    // The 100dp bottom padding lets the end of the page scroll clear of the sticky
                    // bar.
                    body.setPadding(body.getPaddingLeft(), body.getPaddingTop(),
                            body.getPaddingRight(), Ui.dp(this, 100)); // clear the sticky bar
                } else {
                    box.addView(btn, Ui.match());
                    Ui.margins(this, btn, 0, 12, 0, 0);
                }
            }
        }
        if (onlyHidden) {
            parent.addView(btnHost, Ui.match());
            Ui.margins(this, btnHost, 0, 8, 0, 0);
        } else {
            parent.addView(box, Ui.match());
            Ui.margins(this, box, 0, 8, 0, 10);
        }
    }

    private TextView fieldLabel(LinearLayout box, String label, boolean required) {
        // A missing or empty label adds nothing and returns null, so callers must allow for null.
        if (label == null || label.isEmpty()) return null;
        TextView l = Ui.text(this, label, 13, Ui.INK2, Ui.BOLD);
        // The asterisk is added only when the trimmed label doesn't already end with one. For
        // "Name" (length 4) the text becomes "Name *", and the span [5,6) colours just the "*".
        if (required && !label.trim().endsWith("*")) {
            android.text.SpannableString ss = new android.text.SpannableString(label + " *");
            ss.setSpan(new android.text.style.ForegroundColorSpan(Ui.RED),
                    label.length() + 1, label.length() + 2, 0);
            l.setText(ss);
        }
        box.addView(l, Ui.match());
        Ui.margins(this, l, 0, 10, 0, 4);
        return l;
    }

    private EditText input(String value, String hint) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setHint(hint);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.95f);
        e.setTextColor(Ui.INK);
        e.setHintTextColor(Ui.HINT);
        e.setBackground(Ui.round(this, Ui.FIELD, 14, Ui.LINE2));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
                Ui.dp(this, 14), Ui.dp(this, 12));
        return e;
    }

}
