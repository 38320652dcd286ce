package pk.melvifen.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {

    private int planN = 0;
    private boolean railPlan;

    private View planCard(JSONObject it) {
        // "idcard" styled entries get their own card layout.
        if ("idcard".equals(it.optString("style"))) return idCard(it);

        // The palette slot cycles through Ui.VIVID by planN. Only non-idcard cards reach this
        // line, so idcard entries never advance the cycle.
        int accent = parseColor(it.optString("color"), Ui.VIVID[planN % Ui.VIVID.length]);
        int deep = parseColor(it.optString("color2"), mix(accent, 0xFFFFFFFF, 0.30f));
        // This is incremented even when "color" is set, so the palette index counts every standard
        // card built, not only the uncoloured ones.
        planN++;
        int tone = Ui.dark ? mix(deep, 0xFFFFFFFF, 0.35f) : accent;

        FrameLayout wrap = new FrameLayout(this);
        // Clipping is off so the card's 6 dp elevation shadow can draw past the wrapper's bounds.
        // The card's 2 dp top and 8 dp bottom margins leave room for that shadow.
        wrap.setClipChildren(false); wrap.setClipToPadding(false);
        FrameLayout card = new FrameLayout(this);
        card.setBackground(Ui.press(this, Ui.round(this, Ui.CARD, 22,
                Ui.dark ? mix(accent, Ui.CARD, 0.55f) : parseColor(it.optString("edge"), Ui.LINE)), 22));
        // Outline clipping trims the hero gradient and the ribbon to the card's 22-radius rounded
        // shape. The ribbon's 22 corner value matches that radius.
        card.setElevation(Ui.dp(this, 6)); card.setClipToOutline(true);
        LinearLayout v = Ui.col(this);

        // Hero: gradient background with ribbon, category, title, price and symbol
        LinearLayout hero = Ui.col(this);
        int soft = parseColor(it.optString("tint"), mix(accent, 0xFFFFFFFF, 0.9f));
        int h1 = Ui.dark ? mix(accent, Ui.CARD, 0.62f) : mix(soft, accent, 0.10f);
        int h2 = Ui.dark ? mix(deep, Ui.CARD, 0.78f) : mix(soft, 0xFFFFFFFF, 0.55f);
        int fg = Ui.dark ? 0xFFFFFFFF : Ui.INK;
        hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{h1, h2}));
        hero.setPadding(0, 0, 0, Ui.dp(this, 14));

        // Top ribbon: Takaful / Conventional, plus an optional badge on the right
        LinearLayout ribrow = Ui.row(this); ribrow.setGravity(Gravity.TOP);
        String line = it.optString("line");
        // Only the exact value "takaful" selects the Takaful ribbon and the "See plan" call to
        // action. A missing or different "line" falls back to Conventional and "Get a quote".
        String lbl = "takaful".equals(line) ? "\u262a Takaful" : "Conventional";
        TextView rib = Ui.text(this, lbl, 11, 0xFFFFFFFF, Ui.BLACK);
        rib.setSingleLine(true);
        rib.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 7));
        GradientDrawable rg = new GradientDrawable();
        rg.setColor(Ui.dark ? mix(accent, Ui.CARD, 0.25f) : accent);
        rg.setCornerRadii(radii(22, 0, 16, 0));
        rib.setElevation(Ui.dp(this, 2));
        rib.setBackground(rg); ribrow.addView(rib);
        ribrow.addView(new View(this), Ui.weight(1));
        if (!it.optString("badge").isEmpty()) {
            TextView b = Ui.text(this, it.optString("badge"), 10.5f,
                    Ui.dark ? 0xFFFFFFFF : tone, Ui.BOLD);
            b.setSingleLine(true); b.setLetterSpacing(0.04f);
            b.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
            b.setBackground(Ui.round(this, Ui.dark ? 0x30ffffff : 0xFFFFFFFF, 99,
                    Ui.dark ? 0x5affffff : mix(accent, 0xFFFFFFFF, 0.65f)));
            ribrow.addView(b); Ui.margins(this, b, 0, 10, 12, 0);
        }
        hero.addView(ribrow, Ui.match());

        // Category + title/price (left) | ring with 3D symbol (right)
        LinearLayout crow = Ui.row(this); crow.setGravity(Gravity.CENTER_VERTICAL);
        crow.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 12), 0);
        LinearLayout left = Ui.col(this);
        if (!it.optString("cat").isEmpty()) {
            // Locale.ROOT keeps uppercasing the same on every device, whatever the user's
            // locale-specific case rules are.
            TextView cat = Ui.text(this, it.optString("cat").toUpperCase(Locale.ROOT), 10,
                    Ui.dark ? 0xd7ffffff : tone, Ui.BOLD);
            cat.setLetterSpacing(0.10f); cat.setSingleLine(true);
            cat.setEllipsize(TextUtils.TruncateAt.END);
            left.addView(cat, Ui.match());
        }
        TextView ttl = Ui.text(this, it.optString("title"), 17, fg, Ui.BLACK);
        ttl.setMaxLines(2); ttl.setEllipsize(TextUtils.TruncateAt.END);
        ttl.setLetterSpacing(-0.01f);
        left.addView(ttl, Ui.match()); Ui.margins(this, ttl, 0, 2, 0, 0);
        // Price block: optional prefix line, highlighted amount, smaller muted suffix.
        String[] pp = splitPrice(it.optString("price", ""));
        // No price block is drawn unless the middle part is non-empty. A prefix or suffix alone is
        // never shown.
        if (!pp[1].isEmpty()) {
            if (!pp[0].isEmpty()) {
                TextView from = Ui.text(this, pp[0].toUpperCase(Locale.ROOT), 9.5f,
                        Ui.dark ? 0xc8ffffff : Ui.MUTED, Ui.BOLD);
                from.setLetterSpacing(0.08f);
                left.addView(from); Ui.margins(this, from, 0, 8, 0, 0);
            }
            SpannableStringBuilder pr = new SpannableStringBuilder(pp[1]);
            int brand = Ui.dark ? Ui.pc("#FDE68A") : tone;
            pr.setSpan(new ForegroundColorSpan(brand), 0, pr.length(), 0);
            if (!pp[2].isEmpty()) {
                // s points at the space before the suffix, so the space is also muted and shrunk.
                // At 0.62 of 21 sp, the suffix renders at about 13 sp.
                int s = pr.length();
                pr.append(" ");
                pr.append(pp[2]);
                pr.setSpan(new ForegroundColorSpan(
                        Ui.dark ? 0xd2ffffff : Ui.MUTED), s, pr.length(), 0);
                pr.setSpan(new RelativeSizeSpan(0.62f), s, pr.length(), 0);
            }
            TextView price = Ui.text(this, "", 21, fg, Ui.BLACK);
            price.setText(pr); price.setSingleLine(true);
            price.setEllipsize(TextUtils.TruncateAt.END);
            left.addView(price, Ui.match());
        }
        crow.addView(left, Ui.weight(1));

        // Ring: gradient disc with a stroke, with the 3D symbol centered on top
        FrameLayout sym = new FrameLayout(this);
        View ring = new View(this);
        GradientDrawable rg2 = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Ui.dark ? 0x78ffffff : 0xFFFFFFFF,
                        Ui.dark ? 0x1effffff : mix(accent, 0xFFFFFFFF, 0.80f)});
        rg2.setShape(GradientDrawable.OVAL);
        rg2.setStroke(Ui.dp(this, 1),
                Ui.dark ? 0x6effffff : mix(accent, 0xFFFFFFFF, 0.65f));
        ring.setBackground(rg2);
        // The 82 dp ring and the 62 dp symbol are centered in an 88 dp box, which leaves a 3 dp
        // margin around the ring.
        sym.addView(ring, new FrameLayout.LayoutParams(
                Ui.dp(this, 82), Ui.dp(this, 82), Gravity.CENTER));
        ImageView ico = new ImageView(this);
        Images.load(ico, art3d(it), Ui.dp(this, 80));
        ico.setElevation(Ui.dp(this, 4));
        sym.addView(ico, new FrameLayout.LayoutParams(
                Ui.dp(this, 62), Ui.dp(this, 62), Gravity.CENTER));
        crow.addView(sym, Ui.lp(Ui.dp(this, 88), Ui.dp(this, 88)));
        Ui.margins(this, sym, 8, 0, 0, 0);
        hero.addView(crow, Ui.match());
        v.addView(hero, Ui.match());

        // Body: key spec line and a short benefit list.
        LinearLayout text = Ui.col(this);
        text.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));

        JSONArray lines = it.optJSONArray("lines");
        if (lines != null && lines.length() > 0) {
            // First line is shown as the key spec
            TextView spec = Ui.text(this, lines.optString(0), 12, Ui.MUTED, Ui.MED);
            spec.setMaxLines(2);
            spec.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(spec, Ui.match());
        }

        // Benefits come from "feats"; without them the remaining "lines" are used.
        // At most four are shown.
        List<String> feats = new ArrayList<>();
        JSONArray explicit = it.optJSONArray("feats");
        if (explicit != null) {
            for (int i = 0; i < explicit.length(); i++) {
                if (!explicit.optString(i).trim().isEmpty()) {
                    feats.add(explicit.optString(i).trim());
                }
            }
        }
        // This fallback runs only when "feats" is missing or every entry is blank after trimming.
        // It starts at index 1 because lines[0] is already shown as the key spec. Unlike "feats",
        // these entries are neither trimmed nor filtered for blanks.
        if (feats.isEmpty() && lines != null) {
            for (int i = 1; i < lines.length(); i++) feats.add(lines.optString(i));
        }
        if (!feats.isEmpty()) {
            TextView head = Ui.text(this, "Benefits", 12.5f, Ui.INK, Ui.BLACK);
            text.addView(head);
            Ui.margins(this, head, 0, 8, 0, 2);

            // Only the first four benefits are shown. "See more" appears whenever there is at
            // least one benefit, even if none are hidden.
            for (int i = 0; i < feats.size() && i < 4; i++) {
                LinearLayout featRow = Ui.row(this);
                featRow.setGravity(Gravity.CENTER_VERTICAL);
                View dot = new View(this);
                dot.setBackground(Ui.round(this, tone, 99, 0));
                featRow.addView(dot, Ui.lp(Ui.dp(this, 6), Ui.dp(this, 6)));

                TextView b = Ui.text(this, feats.get(i), 12.5f, Ui.INK2, Ui.MED);
                b.setSingleLine(true);
                b.setEllipsize(TextUtils.TruncateAt.END);
                featRow.addView(b, Ui.weight(1));
                Ui.margins(this, b, 8, 0, 0, 0);

                text.addView(featRow, Ui.match());
                Ui.margins(this, featRow, 0, 4, 0, 0);
            }
            TextView more = Ui.text(this, "See more\u2026", 12.5f, tone, Ui.BOLD);
            text.addView(more); Ui.margins(this, more, 0, 6, 0, 0);
        }

        v.addView(text, Ui.match());

        // The body view is kept as the wrapper's tag.
        wrap.setTag(text);

        // CTA directly under the body.
        TextView plan = Ui.text(this, ("takaful".equals(line) ? "See plan" : "Get a quote") + "  \u203a", 14, tone, Ui.BLACK);
        plan.setGravity(Gravity.CENTER);
        plan.setBackgroundColor(Ui.dark ? mix(accent, Ui.CARD, 0.78f) : mix(accent, 0xFFFFFFFF, 0.86f));
        // -1 is the value of MATCH_PARENT, so the call to action spans the full card width at a
        // fixed 46 dp height.
        v.addView(plan, Ui.lp(-1, Ui.dp(this, 46)));

        // Rail cards fill the available height; other cards wrap their content.
        card.addView(v, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                railPlan ? ViewGroup.LayoutParams.MATCH_PARENT
                         : ViewGroup.LayoutParams.WRAP_CONTENT));
        card.setOnClickListener(new View.OnClickListener() {
            // The listener captures it, so the parameter must stay effectively final. Reassigning
            // it anywhere in this method would stop this from compiling.
            @Override public void onClick(View x) { go(it.optString("href")); }
        });
        // This uses the raw "price" string, not the split parts, so spoken text can differ from
        // what is drawn.
        card.setContentDescription(it.optString("title") + ". " + it.optString("price"));
        // railPlan is read while the card is built, so it must be set before planCard is called.
        // Changing it later does not resize existing cards.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                railPlan ? ViewGroup.LayoutParams.MATCH_PARENT
                         : ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, Ui.dp(this, 2), 0, Ui.dp(this, 8));
        wrap.addView(card, cardLp);
        return wrap;
    }
}
