/*
 * Builds the app's visual style: a set of static colour fields plus helpers that make styled
 * views, drawables, touch effects and localised strings from them. apply() is the entry point. It
 * reads the theme choice and night mode, loads the look and brand from the "app" shared
 * preferences, recomputes every colour through palette(), loads bundled fonts once, and returns
 * the matching theme style. All state is static and shared. setBrand() and setLook() persist their
 * value and recompute the palette at once, but views and drawables already built keep the int
 * colours they were given. Every factory reads the current fields, so it must run after palette().
 */
package pk.melvifen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class Ui {

    /**
     * Mirrors the mode last passed to palette(). Factories that take no mode argument read it to
     * pick dark or light variants.
     */
    static boolean dark = false;

    /**
     * Brand blue, its darker shade and its pale tint. In branded mode, palette() derives all three
     * from the brand accent.
     */
    static int BRAND, BRAND_D, BRAND_T;
    static int ACCENT, GOLD, GOLD_T, RED, RED_T, WA;
    /**
     * Core surface and text colours. When a look is chosen, palette() overwrites some of them, and
     * BG is tied to PAGE.
     */
    static int BG, CARD, INK, INK2, MUTED, LINE, DEEP;
    static int PAGE, BAR, TILE, FIELD, LINE2, HINT, SKEL;
    static int WARN_INK, ON_INK, GOLD_INK, GOLD_LINE, CHIP_BG;
    static int HERO_TEXT;
    /**
     * Six section tints (background and ink), indexed 0..5 in step with the six-entry string
     * arrays in palette().
     */
    static int[] TINT = new int[6];
    static int[] TINT_INK = new int[6];
    // Per-section colours → {icon, feature tint, card wash}
    static int[] SECT = new int[6];
    static int[] SECT_T = new int[6];
    static int[] SECT_L = new int[6];

    // Initial classic light palette, computed before the look and brand defaults below are set
    static {
        // At this point MODERN and BRANDED still hold their default false values, because their
        // initialisers appear further down. This first palette is therefore classic and unbranded,
        // so tone() never runs against the unset brand HSV arrays.
        palette(false);
    }

    /**
     * Six accent colours. palette() points this at the classic or modern set, or at a freshly
     * toned copy when a brand is active.
     */
    static int[] VIVID;
    /**
     * The literal array is stored in VIVID, and a clone of it in VIVID_CLASSIC. Until palette()
     * reassigns VIVID, the two are separate arrays with equal contents.
     */
    private static final int[] VIVID_CLASSIC = (VIVID = new int[]{
            0xFFE11D48, 0xFF7C3AED, 0xFF0891B2, 0xFF059669, 0xFFD97706, 0xFF0D9488}).clone();
    // Modern palette
    private static final int[] VIVID_MODERN = {
            0xFF1D5BD8, 0xFF122A5C, 0xFF174BB5, 0xFF0B1B3F, 0xFFB88300, 0xFF1D5BD8};
    static boolean MODERN = true;
    static boolean BRANDED = false;
    /**
     * Fallback brand colours. applyBrand() replaces them only after both primary and accent parse.
     */
    static int B_PRIMARY = 0xFF142B3A, B_ACCENT = 0xFF0F8B8D, B_HIGH = 0xFFF5B70A;
    /**
     * Filled by applyBrand() with hue, saturation and value of the brand primary and accent, and
     * read by tone(). They stay all zero until a brand parses.
     */
    private static final float[] brandPrimaryHsv = new float[3], brandAccentHsv = new float[3];

    /**
     * Parses a hex string such as "#1D4ED8" and passes it through tone() only while a brand is
     * active, so every palette literal follows the brand automatically. Color.parseColor throws
     * IllegalArgumentException on malformed input.
     */
    static int pc(String hex) {
        int c = Color.parseColor(hex);
        return BRANDED ? tone(c) : c;
    }

    // Blue-ish colours (picked by hue) are moved onto the brand hues; near-grey colours stay as they are.
    static int tone(int c) {
        // Grey is saturation below 0.07 and blue-ish is hue 172..292 degrees. Each blue-ish colour
        // falls into exactly one of four branches, checked in order: dark, pale, muted, saturated.
        // Alpha is kept.
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);
        float sat = hsv[1], hue = hsv[0], v = hsv[2];
        // Example: #F5F7FB has max 251 and min 245, so saturation is 6/251 ≈ 0.024. It counts as
        // grey and is returned unchanged.
        boolean grey = sat < 0.07f;
        boolean blueish = !grey && hue >= 172 && hue <= 292;
        if (blueish) {
            if (v < 0.50f)
                hsv = new float[]{brandPrimaryHsv[0], Math.min(sat, Math.max(brandPrimaryHsv[1], 0.30f)), hsv[2]}; // dark → navy
            else if (sat < 0.35f && v > 0.82f)
                hsv = new float[]{brandAccentHsv[0], sat * 0.75f, Math.min(v, 0.975f)}; // pale → tint
            else if (sat < 0.45f)
                hsv = new float[]{brandAccentHsv[0], sat, v}; // muted-bluish → accent
            else
                hsv = new float[]{brandAccentHsv[0], Math.max(sat, brandAccentHsv[1] * 0.90f), Math.min(hsv[2], brandAccentHsv[2] + 0.06f)};
            // Example: #1D4ED8 has hue ≈ 224°, saturation ≈ 0.87 and value ≈ 0.85, so it takes the
            // last branch. The hue becomes the accent hue and the saturation stays 0.87 unless 90%
            // of the accent's is higher. The value is capped at the accent's value plus 0.06.
            return Color.HSVToColor(Color.alpha(c), hsv);
        }
        return c;
    }

    /**
     * Global text-size factor applied by text() and brand(). For example, 15sp is set as 13.5sp.
     */
    static final float FS = 0.90f;
    /**
     * Icon-size factor used by ic(). For example, ic(c, 24) asks dp() for 19.68dp.
     */
    static final float ICON = 0.82f;
    static final boolean BLUE_ICONS = false;

    /**
     * Platform sans-serif faces are used until fonts() replaces them with bundled font files.
     */
    static Typeface REG = Typeface.create("sans-serif", Typeface.NORMAL),
            MED = Typeface.create("sans-serif-medium", Typeface.NORMAL),
            BOLD = Typeface.create("sans-serif", Typeface.BOLD),
            BLACK = Typeface.create("sans-serif-black", Typeface.NORMAL);
    private static boolean fontsLoaded = false;
    /**
     * Keyed by string-resource entry name. Each value holds two translations, picked by str() by
     * index.
     */
    private static final Map<String, String[]> T = new HashMap<>();
    static {
        T.put("setup_bad", new String[]{"Poora address likhein jo https:// se shuru ho", "\u067e\u0648\u0631\u0627 \u0627\u06cc\u0688\u0631\u06cc\u0633 \u0644\u06a9\u06be\u06cc\u06ba \u062c\u0648 https:// \u0633\u06d2 \u0634\u0631\u0648\u0639 \u06c1\u0648"});
        T.put("downloading", new String[]{"Download ho raha hai\u2026", "\u0688\u0627\u0624\u0646 \u0644\u0648\u0688 \u06c1\u0648 \u0631\u06c1\u0627 \u06c1\u06d2\u2026"});
        T.put("downloaded", new String[]{"Downloads mein mehfooz", "\u0688\u0627\u0624\u0646 \u0644\u0648\u0688\u0632 \u0645\u06cc\u06ba \u0645\u062d\u0641\u0648\u0638"});
        T.put("no_app", new String[]{"Is phone mein yeh link kholne wali koi app nahi.", "\u0627\u0633 \u0641\u0648\u0646 \u0645\u06cc\u06ba \u06cc\u06c1 \u0644\u0646\u06a9 \u06a9\u06be\u0648\u0644\u0646\u06d2 \u0648\u0627\u0644\u06cc \u06a9\u0648\u0626\u06cc \u0627\u06cc\u067e \u0646\u06c1\u06cc\u06ba\u06d4"});
        T.put("exit_again", new String[]{"Band karne ke liye dobara back dabayein", "\u0628\u0646\u062f \u06a9\u0631\u0646\u06d2 \u06a9\u06d2 \u0644\u06cc\u06d2 \u062f\u0648\u0628\u0627\u0631\u06c1 \u0628\u06cc\u06a9 \u062f\u0628\u0627\u0626\u06cc\u06ba"});
    }

    static void loadLook(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // Any stored value other than "classic", including the "modern" default, selects the
        // modern look. loadBrand() then runs so that palette() sees both flags.
        MODERN = !"classic".equals(p.getString("look", "modern"));
        loadBrand(ctx);
    }

    static void loadBrand(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // An empty stored value leaves the app unbranded, because "".split(",") yields one element
        // and fails the length check.
        applyBrand(p.getString("brand", ""));
    }

    private static void applyBrand(String s) {
        // The flag is cleared first, so a malformed or partial value can never leave branded mode
        // on with stale HSV arrays.
        BRANDED = false;
        try {
            String[] a = (s == null ? new String[0] : s.split(","));
            if (a.length >= 2 && a[0].startsWith("#") && a[1].startsWith("#")) {
                B_PRIMARY = Color.parseColor(a[0]);
                B_ACCENT = Color.parseColor(a[1]);
                // The third colour is optional. If it is missing or lacks '#', the default
                // highlight is used.
                B_HIGH = a.length > 2 && a[2].startsWith("#") ? Color.parseColor(a[2]) : 0xFFF5B70A;
                Color.colorToHSV(B_PRIMARY, brandPrimaryHsv);
                Color.colorToHSV(B_ACCENT, brandAccentHsv);
                BRANDED = true;
            }
        } catch (Exception e) {
            BRANDED = false;
        }
    }

    static boolean setBrand(Context ctx, JSONObject authp) {
        String s = "";
        // Both primary and accent must start with '#'. Otherwise the stored string is empty, which
        // switches branding off.
        if (authp != null && authp.optString("primary").startsWith("#") && authp.optString("accent").startsWith("#"))
            s = authp.optString("primary") + "," + authp.optString("accent") + "," + authp.optString("highlight", "#F5B70A");
        SharedPreferences p = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
        // If the value is unchanged, nothing is written and the palette is not rebuilt. The false
        // return tells the caller nothing changed.
        if (s.equals(p.getString("brand", ""))) return false;
        p.edit().putString("brand", s).apply();
        applyBrand(s);
        // The recompute keeps the current dark or light mode, so callers need not call apply()
        // again.
        palette(dark);
        return true;
    }

    static boolean setLook(Context ctx, String look) {
        // A null or empty look is ignored rather than treated as modern.
        if (look == null || look.isEmpty()) return false;
        boolean m = !"classic".equals(look);
        // The stored string is compared as a mode, not as text. Any other non-"classic" value
        // while already modern returns false and is not saved.
        if (m == MODERN) return false;
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("look", look).apply();
        MODERN = m;
        palette(dark);
        return true;
    }

    /**
     * The order of steps matters. Base light/dark pairs come first, then modern overrides, then
     * brand overrides, then section tints, and sectPalette() last, because it mixes with the final
     * BG. Each value goes through pc(), so brand toning applies even to the base pairs.
     */
    static void palette(boolean d) {
        dark = d;
        BRAND = pc(d ? "#93B4FF" : "#1D4ED8");
        BRAND_D = pc(d ? "#DCE6FF" : "#1E40AF");
        BRAND_T = pc(d ? "#16244A" : "#E6EEFF");
        ACCENT = pc("#F5B300");
        HERO_TEXT = pc("#F9FAFB");
        GOLD = pc("#F5B300");
        GOLD_T = pc(d ? "#2A2410" : "#FFF8DB");
        GOLD_INK = pc("#3B2A00");
        INK = pc(d ? "#E5ECFF" : "#0B1B3F");
        INK2 = pc(d ? "#C7D2E8" : "#24365E");
        MUTED = pc(d ? "#A3B1CC" : "#4B5B7A");
        BG = pc(d ? "#0B1220" : "#F5F7FB");
        CARD = pc(d ? "#111A2E" : "#FFFFFF");
        LINE = pc(d ? "#1F2A44" : "#E2E8F0");
        DEEP = pc("#0B1B3F");
        RED = pc(d ? "#F87171" : "#DC2626");
        RED_T = pc(d ? "#3B1515" : "#FEF2F2");
        WA = pc("#16A34A");
        PAGE = pc(d ? "#0B1220" : "#F5F7FB");
        BAR = pc(d ? "#0B1B3F" : "#FFFFFF");
        TILE = pc(d ? "#16244A" : "#E6EEFF");
        FIELD = pc(d ? "#111A2E" : "#F5F7FB");
        LINE2 = pc(d ? "#2B3B63" : "#CBD5E1");
        HINT = pc(d ? "#3B82F6" : "#93C5FD");
        SKEL = pc(d ? "#16244A" : "#E6EEFF");
        WARN_INK = pc(d ? "#FDE047" : "#92400E");
        ON_INK = pc(d ? "#0B1220" : "#FFFFFF");
        GOLD_LINE = pc(d ? "#4A3B0A" : "#FDE68A");
        CHIP_BG = pc(d ? "#16244A" : "#E6EEFF");
        String[] cLight = {"#ECFDF5", "#F5F3FF", "#F0F9FF", "#FFF1F2", "#FFFBEB", "#F0FDFA"};
        String[] iLight = {"#047857", "#6D28D9", "#0369A1", "#BE123C", "#B45309", "#0F766E"};
        String[] cDark = {"#0F2A1C", "#1E1236", "#0C2233", "#2A0F17", "#271A05", "#0F2A2A"};
        String[] iDark = {"#BEF264", "#C4B5FD", "#7DD3FC", "#FDA4AF", "#FDE047", "#5EEAD4"};
        // The modern look swaps the six section tint arrays and refines a subset of the base
        // colours. Colours not listed here keep their base values.
        if (MODERN) {
            cLight = new String[]{"#EEF4FF", "#EEF2F9", "#FFF6D6", "#EEF4FF", "#EEF2F9", "#FFF6D6"};
            cDark = new String[]{"#16244A", "#141F38", "#2A2410", "#16244A", "#141F38", "#2A2410"};
            iLight = new String[]{"#1D5BD8", "#0B1B3F", "#8A6300", "#1D5BD8", "#0B1B3F", "#8A6300"};
            iDark = new String[]{"#9EC0FF", "#C9D5EE", "#F5D46A", "#9EC0FF", "#C9D5EE", "#F5D46A"};
            BRAND = pc(d ? "#6F9CFF" : "#1D5BD8");
            BRAND_D = pc(d ? "#9EC0FF" : "#174BB5");
            BRAND_T = pc(d ? "#16244A" : "#EEF4FF");
            ACCENT = GOLD = pc("#F5B70A");
            GOLD_INK = pc("#1B1300");
            MUTED = pc(d ? "#9FB0CC" : "#5B6B86");
            PAGE = pc(d ? "#0B1220" : "#F6F8FC");
            BG = PAGE;
            LINE = pc(d ? "#22304D" : "#E4E9F2");
            LINE2 = pc(d ? "#2A3A5C" : "#D5DCE8");
            TILE = pc(d ? "#16244A" : "#EEF4FF");
            CHIP_BG = TILE;
            SKEL = TILE;
            FIELD = pc(d ? "#111A2E" : "#FFFFFF");
            HINT = pc(d ? "#4F86F0" : "#9EC0FF");
        }
        // The vivid arrays are still null during the first call from the static initialiser
        if (VIVID_MODERN != null) VIVID = (MODERN ? VIVID_MODERN : VIVID_CLASSIC);
        // Brand overrides run after the modern block and win over it. They also run under the
        // classic look, and they always tone the modern accent set, not the classic one.
        if (BRANDED && VIVID_MODERN != null) {
            // Vivid palette re-toned onto the brand hues
            int n = VIVID_MODERN.length;
            int[] v = new int[n];
            for (int i = 0; i < n; i++) v[i] = tone(VIVID_MODERN[i]);
            VIVID = v;
            ACCENT = GOLD = B_HIGH;
            // hero uses the brand primary
            DEEP = B_PRIMARY;
            // Uses the dark field, which the first line of this method set to d.
            if (!dark) {
                BRAND = B_ACCENT;
                // Example: mixc(B_ACCENT, B_PRIMARY, 0.35f) moves each channel 35% of the way from
                // the accent towards the primary.
                BRAND_D = mixc(B_ACCENT, B_PRIMARY, 0.35f);
                BRAND_T = mixc(B_ACCENT, 0xFFFFFFFF, 0.90f);
                INK = mixc(B_PRIMARY, 0xFF000000, 0.05f);
                INK2 = mixc(B_PRIMARY, 0xFFFFFFFF, 0.18f);
                MUTED = 0xFF5A6B77;
                PAGE = BG = 0xFFF3F6F8;
                LINE = 0xFFE3E9EE;
                LINE2 = 0xFFD3DCE3;
                TILE = BRAND_T;
                SKEL = BRAND_T;
                CHIP_BG = BRAND_T;
                HINT = mixc(B_ACCENT, 0xFFFFFFFF, 0.55f);
            } else {
                BRAND = mixc(B_ACCENT, 0xFFFFFFFF, 0.30f);
                BRAND_D = mixc(B_ACCENT, 0xFFFFFFFF, 0.55f);
                BRAND_T = mixc(B_ACCENT, 0xFF0B141B, 0.80f);
                INK = 0xFFE6EEF2;
                INK2 = 0xFFC5D2DA;
                MUTED = 0xFF97A8B3;
                PAGE = BG = 0xFF0B141B;
                CARD = FIELD = 0xFF14212B;
                LINE = 0xFF22323D;
                LINE2 = 0xFF2C3F4C;
                TILE = BRAND_T;
                SKEL = BRAND_T;
                CHIP_BG = BRAND_T;
                HINT = B_ACCENT;
            }
        }
        // Tints are filled from whichever arrays the look selected. While branded, pc() tones each
        // one.
        for (int i = 0; i < 6; i++) {
            TINT[i] = pc(d ? cDark[i] : cLight[i]);
            TINT_INK[i] = pc(d ? iDark[i] : iLight[i]);
        }
        // Must run last, because its dark variants mix towards BG, which the brand block may have
        // just replaced.
        sectPalette(d);
    }

    static void sectPalette(boolean d) {
        // Slots 0 and 1 follow the brand accent and highlight when branded. The other four hues
        // are fixed.
        int[] base = {BRANDED ? B_ACCENT : Color.parseColor("#1D5BD8"), BRANDED ? B_HIGH : Color.parseColor("#F5B70A"),
                Color.parseColor("#10B981"), Color.parseColor("#0EA5E9"), Color.parseColor("#8B5CF6"),
                Color.parseColor("#F43F5E")};
        for (int i = 0; i < 6; i++) {
            // icon colour: readable against the card, same hue/saturation as the section
            SECT[i] = d ? mixc(base[i], 0xFFFFFFFF, 0.25f) : mixc(base[i], 0xFF000000, 0.08f);
            // featured tile: deep tint (dark) / airy tint (light)
            SECT_T[i] = d ? mixc(base[i], BG, 0.86f) : mixc(base[i], 0xFFFFFFFF, 0.92f);
            // small card wash
            SECT_L[i] = d ? mixc(base[i], BG, 0.70f) : mixc(base[i], 0xFFFFFFFF, 0.76f);
        }
    }

    /**
     * Linear interpolation per channel: t=0 gives a and t=1 gives b. Results are truncated, not
     * rounded, and Color.rgb makes the result fully opaque, dropping both inputs' alpha.
     */
    static int mixc(int a, int b, float t) {
        return Color.rgb((int) (Color.red(a) + (Color.red(b) - Color.red(a)) * t), (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t), (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    private static ColorMatrixColorFilter blueFilter, blueFilterDark;

    /**
     * Both filters are built together on first use and then reused. The one returned depends on
     * the dark flag at call time.
     */
    static ColorFilter iconFilter() {
        if (blueFilter == null) {
            blueFilter = duotone(new int[]{10, 42, 160}, new int[]{205, 238, 255});
            blueFilterDark = duotone(new int[]{30, 80, 210}, new int[]{215, 242, 255});
        }
        return dark ? blueFilterDark : blueFilter;
    }

    /**
     * Builds a 4×5 colour matrix. Each output RGB channel is 1.15 × (range/255) × the input's
     * luminance (0.299R + 0.587G + 0.114B), offset by dk minus 7.5% of the range. Input brightness
     * thereby maps onto a ramp from dk towards lt, and channel values are clamped to 0..255. m[18]
     * copies alpha through unchanged.
     */
    private static ColorMatrixColorFilter duotone(int[] dk, int[] lt) {
        float Lr = 0.299f, Lg = 0.587f, Lb = 0.114f, boost = 1.15f;
        float[] m = new float[20];
        for (int c = 0; c < 3; c++) {
            float rng = (lt[c] - dk[c]) / 255f;
            m[c * 5 + 0] = boost * rng * Lr;
            m[c * 5 + 1] = boost * rng * Lg;
            m[c * 5 + 2] = boost * rng * Lb;
            // Example, blue channel of the light filter: dk=160 and lt=255 give a range of 95 and
            // an offset of 160 − 7.125 ≈ 152.9. Black input ends at about 153, and white input at
            // about 262, clamped to 255.
            m[c * 5 + 4] = dk[c] + rng * 255f * (-0.075f);
        }
        m[18] = 1f;
        return new ColorMatrixColorFilter(m);
    }

    static LinearLayout brand(Context c, boolean onDark, float logoDp, float textSp) {
        return brand(c, onDark, logoDp, textSp, false);
    }

    static LinearLayout brand(Context c, boolean onDark, float logoDp, float textSp, boolean fill) {
        LinearLayout r = row(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // The light logo and colours are used only when neither the caller's background nor the
        // current theme is dark.
        boolean light = !onDark && !dark;
        ImageView mark = new ImageView(c);
        mark.setImageResource(light ? R.drawable.logo_mark_light : R.drawable.logo_mark_blue);
        mark.setAdjustViewBounds(true);
        // The mark is square, scaled by the stored logo scale through logo().
        r.addView(mark, lp(logo(c, logoDp), logo(c, logoDp)));
        TextView name = new TextView(c);
        name.setTypeface(BLACK);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp * FS);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setLetterSpacing(-0.02f);
        name.setIncludeFontPadding(false);
        int first = pc(light ? "#173A8A" : "#F4F6EA");
        int second = pc(light ? "#A88604" : "#F8DC3C");
        SpannableString caps = new SpannableString("AN EXAMPLE PROVIDER");
        name.setLetterSpacing(0.02f);
        // Characters 0..9 take the first colour and 11..18 the second, leaving index 10
        // uncoloured. The 19-character text fits these bounds exactly, and a longer or shorter
        // text would need new indices.
        caps.setSpan(new ForegroundColorSpan(first), 0, 10, 0);
        caps.setSpan(new ForegroundColorSpan(second), 11, 19, 0);
        name.setText(caps);
        // The modern look replaces the upper-case text with mixed case and uses no shadow. The
        // classic look keeps the upper-case spans and adds a drop shadow tuned for the background.
        if (MODERN) {
            SpannableString title = new SpannableString("An Example Provider");
            title.setSpan(new ForegroundColorSpan(light ? pc("#0B1B3F") : 0xFFFFFFFF), 0, 10, 0);
            title.setSpan(new ForegroundColorSpan(pc(light ? "#D99A00" : "#F5B70A")), 11, 19, 0);
            name.setText(title);
            name.setLetterSpacing(-0.01f);
        } else if (light) {
            name.setShadowLayer(dp(c, 1.4f), 0, dp(c, 1.8f), Color.argb(90, 11, 31, 77));
        } else {
            name.setShadowLayer(dp(c, 1.6f), 0, dp(c, 2.2f), Color.argb(170, 6, 16, 50));
        }
        // With fill set, the name takes the remaining row width through weight 1 and ellipsizes at
        // the end. Otherwise it wraps its content.
        if (fill) r.addView(name, weight(1));
        else r.addView(name);
        // Must come after addView, because margins() only acts once the view holds
        // MarginLayoutParams.
        margins(c, name, 8, 0, 0, 0);
        return r;
    }

    static GradientDrawable topRound(Context c, int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        float r = dp(c, radius);
        // Radii go in pairs clockwise from top-left, so only the two top corners are rounded.
        g.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return g;
    }

    static String themeChoice(Context c) {
        // The stored choice is "system" by default. apply() compares it with "dark", and, for
        // "system", with night mode.
        return c.getSharedPreferences("app", Context.MODE_PRIVATE).getString("theme", "system");
    }

    static void setThemeChoice(Context c, String theme) {
        c.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("theme", theme).apply();
    }

    static int apply(Context c) {
        String theme = themeChoice(c);
        // True only when the configuration's night bits equal UI_MODE_NIGHT_YES. An undefined
        // night mode counts as light.
        boolean night = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // The look and brand must be loaded before palette() reads MODERN and BRANDED.
        loadLook(c);
        palette("dark".equals(theme) || "system".equals(theme) && night);
        // Loads fonts only on the first call of the process. Later calls do nothing.
        fonts(c);
        return dark ? R.style.AppThemeDark : R.style.AppTheme;
    }

    private Ui() {
    }

    static String str(Context c, int resId) {
        String en = c.getString(resId);
        String l = Fx.lang;
        String[] pair = null;
        try {
            // Looks up a translation pair by the resource's entry name. If the name can't be
            // resolved, the exception is ignored and the resource string is used.
            pair = T.get(c.getResources().getResourceEntryName(resId));
        } catch (Exception ignored) {
        }
        if (pair == null) return en;
        // The language code read from Fx.lang picks the pair: "ru" takes index 0, "ur" takes index
        // 1, and any other value or a null code returns the resource string.
        return "ru".equals(l) ? pair[0] : "ur".equals(l) ? pair[1] : en;
    }

    static int logo(Context c, float dp) {
        // A negative value marks the scale as not yet read, so shared preferences are read only
        // once per process.
        if (logoScale < 0)
            logoScale = c.getSharedPreferences("app", Context.MODE_PRIVATE).getFloat("logo_scale", 1f);
        return dp(c, dp * logoScale);
    }

    static void setLogoScale(Context c, double s) {
        // Scales outside 0.5..2.0 are ignored, as are changes under 0.001, which avoid a needless
        // preference write.
        if (s < 0.5 || s > 2.0 || Math.abs(s - logoScale) < 0.001) return;
        logoScale = (float) s;
        c.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putFloat("logo_scale", logoScale).apply();
    }

    static float logoScale = -1f;

    static int ic(Context c, float dp) {
        return dp(c, dp * ICON);
    }

    static int dp(Context c, float dp) {
        // Rounds to the nearest pixel. For example, 1.4dp at density 2.75 is 3.85px, which becomes
        // 4.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics()));
    }

    static GradientDrawable round(Context c, int color, float dp, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, dp));
        // A stroke colour of 0 means no border, so fully transparent black can't be drawn as a
        // border. Border width is always 1dp.
        if (stroke != 0) g.setStroke(dp(c, 1), stroke);
        return g;
    }

    static GradientDrawable gradient(Context c, int c1, int c2, float dp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        g.setCornerRadius(dp(c, dp));
        return g;
    }

    static Drawable press(Context c, Drawable content, float dp) {
        // The mask is a white rounded rectangle with the same radius, so the translucent green
        // ripple is clipped to the shape. Only the mask's opacity matters.
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(40, 5, 150, 105)), content, round(c, 0xFFFFFFFF, dp, 0));
    }

    static TextView text(Context c, String s, float sp, int color, Typeface tf) {
        TextView t = new TextView(c);
        // Null text is shown as empty. The size is multiplied by FS, and line spacing is 1.18
        // times the font's.
        t.setText(s == null ? "" : s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * FS);
        t.setTextColor(color);
        t.setTypeface(tf);
        t.setLineSpacing(0, 1.18f);
        return t;
    }

    static TextView chip(Context c, String s, int color, int bg) {
        TextView x = text(c, s, 11.5f, color, BOLD);
        // A 99dp radius turns any chip shorter than 198dp into a pill.
        x.setBackground(round(c, bg, 99, 0));
        x.setPadding(dp(c, 9), dp(c, 3), dp(c, 9), dp(c, 3));
        x.setSingleLine(true);
        x.setEllipsize(TextUtils.TruncateAt.END);
        return x;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    static LinearLayout.LayoutParams match() {
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
        return new LinearLayout.LayoutParams(-1, -2);
    }

    static LinearLayout.LayoutParams weight(float w) {
        // A zero width with a weight lets LinearLayout share the leftover horizontal space by
        // weight.
        return new LinearLayout.LayoutParams(0, -2, w);
    }

    static void margins(Context c, View v, int l, int t, int r, int b) {
        android.view.ViewGroup.LayoutParams p = v.getLayoutParams();
        // A view with no layout params yet, or with params that lack margins, is left unchanged
        // without error.
        if (p instanceof android.view.ViewGroup.MarginLayoutParams) {
            ((android.view.ViewGroup.MarginLayoutParams) p).setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
            v.setLayoutParams(p);
        }
    }

    static Drawable button3d(Context c, int top, int bottom, int border) {
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        face.setCornerRadius(dp(c, 14));
        if (border != 0) face.setStroke(dp(c, 1), border);
        GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(70, 255, 255, 255), Color.argb(0, 255, 255, 255)});
        gloss.setCornerRadius(dp(c, 14));
        LayerDrawable ld = new LayerDrawable(new Drawable[]{face, gloss});
        // The gloss layer is inset 1dp on three sides and 18dp from the bottom. It brightens only
        // the upper part of the face and stays inside the 1dp border.
        ld.setLayerInset(1, dp(c, 1), dp(c, 1), dp(c, 1), dp(c, 18));
        return ld;
    }

    /**
     * Known kinds are "primary", "gold", "whatsapp" and "danger". Any other value, including null,
     * gives the neutral outlined style.
     */
    static TextView button(Context c, String label, String kind) {
        TextView b = text(c, label, 15, 0xFFFFFFFF, BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 18), dp(c, 13), dp(c, 18), dp(c, 13));
        b.setMinHeight(dp(c, 48));
        if (MODERN) {
            int top, bottom, border = 0, txt = 0xFFFFFFFF;
            if ("primary".equals(kind)) {
                top = pc("#3B7BF6");
                bottom = pc("#174BB5");
            } else if ("gold".equals(kind)) {
                top = pc("#FFD45C");
                bottom = pc("#E9A800");
                txt = GOLD_INK;
            } else if ("whatsapp".equals(kind)) {
                top = pc("#34D27A");
                bottom = pc("#15803D");
            } else if ("danger".equals(kind)) {
                top = pc("#F05252");
                bottom = pc("#B91C1C");
            } else {
                top = dark ? pc("#1B2A4A") : 0xFFFFFFFF;
                bottom = pc(dark ? "#132040" : "#E6EEFC");
                border = pc(dark ? "#2A3A5C" : "#C9D6EE");
                txt = dark ? 0xFFFFFFFF : pc("#0B1B3F");
            }
            b.setTextColor(txt);
            b.setBackground(press(c, button3d(c, top, bottom, border), 14));
            // Filled buttons get 5dp elevation and the outlined neutral one 3dp.
            b.setElevation(dp(c, border == 0 ? 5f : 3f));
            return b;
        }
        GradientDrawable h;
        if ("primary".equals(kind)) {
            h = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{pc("#FCD34D"), pc("#10B981"), pc("#047857")});
            h.setCornerRadius(dp(c, 99));
        } else if ("gold".equals(kind)) {
            h = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{pc("#FFD54A"), pc("#F5B300"), pc("#E09E00")});
            h.setCornerRadius(dp(c, 99));
            b.setTextColor(GOLD_INK);
        } else if ("whatsapp".equals(kind)) {
            h = round(c, WA, 99, 0);
        } else if ("danger".equals(kind)) {
            h = round(c, RED, 99, 0);
        } else {
            h = round(c, CARD, 99, LINE2);
            b.setTextColor(INK);
        }
        b.setBackground(press(c, h, 99));
        // In the classic look, only primary and gold buttons get elevation (2dp). The others sit
        // flat.
        b.setElevation("primary".equals(kind) || "gold".equals(kind) ? dp(c, 2) : 0);
        return b;
    }

    static View card(Context c, View v) {
        v.setBackground(press(c, surface3d(c, 22), 22));
        v.setElevation(dp(c, dark ? 0 : 1.5f));
        // lift() installs a touch listener, which replaces any listener set on v earlier.
        lift(v);
        return v;
    }

    static Drawable surface3d(Context c, float radius) {
        return surface3d(c, radius, dark ? pc("#163570") : 0xFFFFFFFF, dark ? CARD : pc("#F2F6FE"), pc(dark ? "#06122E" : "#BFD3F5"), pc(dark ? "#1F3F82" : "#DDE8FA"));
    }

    static Drawable surface3d(Context c, float radius, int top, int bottom, int shadow, int border) {
        if (MODERN) {
            GradientDrawable g = new GradientDrawable();
            // The modern look ignores the shadow and border arguments. The fill falls back to CARD
            // when top is white, already CARD, or the theme is dark. The radius is capped at 18dp.
            g.setColor(top == 0xFFFFFFFF || top == CARD || dark ? CARD : top);
            g.setCornerRadius(dp(c, Math.min(radius, 18)));
            g.setStroke(dp(c, 1), LINE);
            return g;
        }
        GradientDrawable side = new GradientDrawable();
        side.setColor(shadow);
        side.setCornerRadius(dp(c, radius));
        GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        face.setCornerRadius(dp(c, radius));
        if (border != 0) face.setStroke(dp(c, 1), border);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{side, face});
        // The face is inset 3dp from the bottom, so the shadow layer shows as a 3dp ledge below
        // it.
        ld.setLayerInset(1, 0, 0, 0, dp(c, 3));
        return ld;
    }

    static Drawable iconChip(Context c, int washLight) {
        // The modern look uses a flat tile and ignores washLight.
        if (MODERN) return round(c, TILE, 14, 0);
        return surface3d(c, 18, dark ? pc("#1A3A7A") : 0xFFFFFFFF, dark ? pc("#0E2257") : washLight, dark ? pc("#06122E") : Color.argb(70, Color.red(BRAND), Color.green(BRAND), Color.blue(BRAND)), pc(dark ? "#2B4475" : "#D8E3F8"));
    }

    static void lift(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View x, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        x.animate().scaleX(0.965f).scaleY(0.965f).translationY(dp(x.getContext(), 2)).setDuration(90).setInterpolator(new DecelerateInterpolator()).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        x.animate().scaleX(1f).scaleY(1f).translationY(0).setDuration(180).setInterpolator(new OvershootInterpolator(2f)).start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own click and ripple
                // handling still run.
                return false;
            }
        });
    }

    static void tilt3d(final View v, final View shadow, final float maxDeg) {
        // A large camera distance keeps the rotation's perspective mild.
        shadow.setCameraDistance(dp(shadow.getContext(), 1400));
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View x, MotionEvent e) {
                // Width and height are floored at 1 to avoid dividing by zero before layout. The
                // touch position is then clamped to 0..1 on each axis.
                float w = Math.max(1, x.getWidth()), h = Math.max(1, x.getHeight());
                float px = Math.max(0, Math.min(1, e.getX() / w));
                float py = Math.max(0, Math.min(1, e.getY() / h));
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        shadow.setPivotX(shadow.getWidth() / 2f);
                        shadow.setPivotY(shadow.getHeight() / 2f);
                        // Example: with maxDeg 6, a touch at the right edge (px=1) gives rotationY
                        // = 0.5×6×2 = 6°. A touch at the top edge (py=0) gives rotationX = +6°.
                        shadow.animate().rotationY((px - 0.5f) * maxDeg * 2f).rotationX((0.5f - py) * maxDeg * 2f).scaleX(0.975f).scaleY(0.975f).translationY(dp(x.getContext(), 2)).setDuration(120).setInterpolator(new DecelerateInterpolator()).start();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        shadow.setRotationY((px - 0.5f) * maxDeg * 2f);
                        shadow.setRotationX((0.5f - py) * maxDeg * 2f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Every rotation, scale and offset is sprung back to rest with a slight
                        // overshoot.
                        shadow.animate().rotationX(0).rotationY(0).scaleX(1f).scaleY(1f).translationY(0).setDuration(320).setInterpolator(new OvershootInterpolator(1.6f)).start();
                        break;
                }
                return false;
            }
        });
    }

    static void fonts(Context c) {
        if (fontsLoaded) return;
        // The flag is set before loading starts, so a failure is not retried later.
        fontsLoaded = true;
        try {
            AssetManager am = c.getAssets();
            String[] files = am.list("fonts");
            boolean manrope = false, outfit = false, jakarta = false;
            if (files != null) for (String f : files) {
                if (f.equals("Manrope.ttf")) manrope = true;
                if (f.equals("Outfit.ttf")) outfit = true;
                if (f.equals("PlusJakartaSans.ttf")) jakarta = true;
            }
            // The third bundled family, when present, supplies all four weights. Otherwise the
            // first family supplies regular, medium and bold, and the second supplies black, each
            // only if its file exists. Any face with no file keeps its sans-serif default.
            if (jakarta) {
                REG = font(am, "fonts/PlusJakartaSans.ttf", 500);
                MED = font(am, "fonts/PlusJakartaSans.ttf", 600);
                BOLD = font(am, "fonts/PlusJakartaSans.ttf", 700);
                BLACK = font(am, "fonts/PlusJakartaSans.ttf", 800);
            } else {
                if (manrope) {
                    REG = font(am, "fonts/Manrope.ttf", 500);
                    MED = font(am, "fonts/Manrope.ttf", 600);
                    BOLD = font(am, "fonts/Manrope.ttf", 800);
                }
                if (outfit) BLACK = font(am, "fonts/Outfit.ttf", 800);
            }
        } catch (Exception e) {
        }
    }

    private static Typeface font(AssetManager am, String path, int w) {
        // On API 26 and later, the weight is set through the font's 'wght' variation axis. If
        // build() returns null, the older path below is used.
        if (Build.VERSION.SDK_INT >= 26) {
            Typeface t = new Typeface.Builder(am, path).setFontVariationSettings("'wght' " + w).build();
            if (t != null) return t;
        }
        Typeface t = Typeface.createFromAsset(am, path);
        // Without variation support, weights of 700 and above are approximated with synthetic
        // bold, and lower weights use the file's default.
        return w >= 700 ? Typeface.create(t, Typeface.BOLD) : t;
    }
}
