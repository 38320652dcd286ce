package pk.melvifen.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

public class ScreenActivity extends Activity {

    private String mode = "";

    /** "Digital" background: a diagonal gradient, two luminous blobs whose position
     *  follows a 24s phase of the uptime clock, and a faint dot grid on top. */
    private Drawable digitalBg() {
        int[] gradient = Ui.dark
                ? heroColors()
                : new int[]{Ui.pc("#F7FAFF"), Ui.pc("#EAF2FF"), Ui.pc("#E3F8F3")};
        boolean light = !Ui.dark;
        float grid = Ui.dp(this, 18.0F), dot = Ui.dp(this, 1.1F);
        final int[] palette = gradient;
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The phase is read only when draw runs, and nothing here calls invalidateSelf, so the
            // blobs move only when something else redraws the view.
            @Override public void draw(Canvas c) {
                Rect b = getBounds();
                // 1) Gradient base.
                p.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom, palette, null, Shader.TileMode.CLAMP));
                c.drawRect(b, p);
                // 2) Luminous blobs placed by the current phase of a 24s cycle.
                double ph = (SystemClock.uptimeMillis() % 24000L) / 24000f * 2 * Math.PI;
                float w = b.width(), h = b.height();
                // Blob centres swing with the phase. This one's x runs from 0.6 to 0.85 of
                // b.right, and its y from 12% to 30% of the height. The radius is kept at least 1
                // because RadialGradient rejects a radius of zero or less, which a zero-width
                // bounds would give.
                p.setShader(new RadialGradient(b.right * (0.85f - 0.25f * ((float) Math.sin(ph) + 1) / 2),
                        b.top + h * (0.12f + 0.18f * ((float) Math.cos(ph) + 1) / 2),
                        Math.max(1f, w * 0.9f), Color.argb(light ? 45 : 70, 56, 189, 248), 0, Shader.TileMode.CLAMP));
                c.drawRect(b, p);
                p.setShader(new RadialGradient(b.left + w * 0.3f * ((float) Math.cos(ph) + 1) / 2,
                        b.bottom - h * 0.15f * ((float) Math.sin(ph) + 1) / 2,
                        Math.max(1f, w * 0.8f), Color.argb(light ? 35 : 55, 16, 185, 129), 0, Shader.TileMode.CLAMP));
                c.drawRect(b, p);
                // 3) Faint dot grid.
                p.setShader(null);
                // This colour shows only because the shader was cleared just above. Otherwise the
                // last blob gradient would paint the dots.
                p.setColor(light ? Color.argb(26, 23, 100, 232) : Color.argb(22, 255, 255, 255));
                // Dots start half a step in, so with an 18dp grid the first dot sits 9dp from the
                // top-left corner.
                for (float y = b.top + grid / 2; y < b.bottom; y += grid)
                    for (float x = b.left + grid / 2; x < b.right; x += grid) {
                        c.drawCircle(x, y, dot, p);
                    }
            }
            @Override public void setAlpha(int a) { }
            @Override public void setColorFilter(ColorFilter f) { }
            @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
        };
    }

    /** Gradient colours for the tab bar: the hero palette in dark, pale blues in light. */
    private int[] tabColors() {
        return Ui.dark ? heroColors() : new int[]{Ui.pc("#FFFFFF"),
                Ui.pc("#F3F7FE"), Ui.pc("#E8F0FC")};
    }

    /** Accent-aware 3D glass: white-glass in light, deep glass in dark. */
    private Drawable glass3d(float radius, boolean accent) {
        if (!Ui.dark) {
            return accent
                    ? Ui.surface3d(this, radius, Color.WHITE, Ui.BRAND_T,
                            mix(Ui.BRAND, Color.WHITE, 0.55f), mix(Ui.BRAND, Color.WHITE, 0.6f))
                    : Ui.surface3d(this, radius);
        }
        int[] hero = heroColors();
        return Ui.surface3d(this, radius,
                accent ? mix(Ui.BRAND, hero[1], 0.35f) : mix(hero[1], Color.WHITE, 0.14f),
                accent ? mix(Ui.BRAND, hero[1], 0.60f) : mix(hero[1], Color.WHITE, 0.05f),
                mix(hero[0], Color.BLACK, 0.5f),
                accent ? mix(Ui.BRAND, Color.WHITE, 0.35f) : Color.argb(50, 255, 255, 255));
    }

    /** 3D chip surface in the given vivid colour, lighter on top and darker below. */
    private Drawable vividChip(int v, float corner) {
        return Ui.surface3d(this, corner,
                mix(v, Color.WHITE, 0.30f), v, mix(v, Color.BLACK, 0.42f), 0);
    }

    /** Puts a glyph image on a vivid 3D chip, cycling colours by index. */
    private void colorGlyph(View chip, ImageView iv, String icon, int index) {
        // Icons without a glyph path keep their existing background and padding.
        if (icon == null || !icon.contains("/glyph/")) return;
        // Negative indexes fold onto positive ones, so -3 and 3 pick the same colour.
        int v = Ui.VIVID[Math.abs(index) % Ui.VIVID.length];
        if (chip != null) chip.setBackground(vividChip(v, 16.0F));
        else {
            iv.setBackground(vividChip(v, 99.0F));
            // The bottom padding is 2dp larger than the other sides, giving 5, 5, 5 and 7dp.
            int p = Ui.dp(this, 5.0F); iv.setPadding(p, p, p, Ui.dp(this, 2.0F) + p);
        }
        iv.clearColorFilter(); // keep the glyph's own colours on its vivid chip
    }

}
