package pk.melvifen.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * 3D-style animations: page entrances, floating motion, tilt parallax and
 * an animated orbit background.
 */
final class Fx3D {
    private Fx3D() {}

    /**
     * Endless floating motion: the view sways left-right (rotationY +/-22
     * degrees), tilts forward-back and gently bobs up-down, so a flat
     * drawing reads as 3D. Stops when the view is detached.
     */
    static void float3d(View v) {
        // A larger camera distance softens the perspective stretch while the view rotates.
        v.setCameraDistance(Ui.dp(v.getContext(), 1600f)); // gentle perspective depth

        // One cycle is 0..2π. The sway runs once per 5.2 s, while the tilt and bob (t*2) run
        // twice. All three are back at their start at 2π, so the repeat is seamless.
        ValueAnimator a = ValueAnimator.ofFloat(0f, (float)(Math.PI * 2));
        a.setDuration(5200);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new LinearInterpolator());
        final float lift = Ui.dp(v.getContext(), 6f);

        a.addUpdateListener(p -> {
            float t = (float)p.getAnimatedValue();
            v.setRotationY((float)Math.sin(t) * 22f);           // left-right turn
            v.setRotationX((float)Math.cos(t * 2) * 6f);        // gentle tilt
            v.setTranslationY((float)Math.sin(t * 2) * lift);   // soft bob
        });

        // The animator is cancelled on detach and not restarted on re-attach; call float3d again
        // for a re-attached view. Each call adds its own animator and listener.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View w) {}
            @Override public void onViewDetachedFromWindow(View w) { a.cancel(); }
        });
        a.start();
    }

    /**
     * 3D entrance: the element swings in like a page being turned (tilted
     * on its top edge, swinging down flat), after the given delay.
     *
     *   rotationX: -28 (tilted back) -> 0 (flat)
     *   alpha:      0 -> 1
     *   translationY: +40dp -> 0
     */
    static void swingIn(View v, long delay) {
        v.setCameraDistance(Ui.dp(v.getContext(), 2000f)); // gentle perspective depth
        // With the pivot on the top edge, the rotation swings the view about that edge.
        v.setPivotY(0);
        // The start pose is set before animating, so the view is hidden from the first frame.
        v.setRotationX(-28f);
        v.setAlpha(0f);
        v.setTranslationY(Ui.dp(v.getContext(), 40f));
        v.animate().rotationX(0f).alpha(1f).translationY(0f)
          .setStartDelay(delay).setDuration(620)
          .setInterpolator(new DecelerateInterpolator(2.2f))
          .start();
    }

    /**
     * AURORA ORBITS: tilted glowing rings with travelling lights over a
     * drifting star field, rocking gently. Light themes use a different
     * palette.
     */
    static final class Orbits extends View {
        private final android.graphics.Paint ring = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint dot = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint glow = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint star = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * Positions are fractions (0..1) of the view size, so the field scales to any size.
         */
        private final float[][] stars = new float[46][4]; // x,y,speed,size
        private final android.graphics.RectF oval = new android.graphics.RectF();
        private final boolean dark;
        private final int[] colors;
        private float phase = 0f;
        private android.animation.ValueAnimator anim;

        Orbits(Context c, boolean dark) {
            super(c);
            this.dark = dark;
            this.colors = dark
                ? new int[]{ android.graphics.Color.parseColor("#38BDF8"),
                             android.graphics.Color.parseColor("#34D399"),
                             android.graphics.Color.parseColor("#FBBF24") }
                : new int[]{ android.graphics.Color.parseColor("#2563EB"),
                             android.graphics.Color.parseColor("#059669"),
                             android.graphics.Color.parseColor("#F59E0B") };
            ring.setStyle(android.graphics.Paint.Style.STROKE);
            ring.setStrokeWidth(Ui.dp(c, 1.4f));
            // Stable random star field (same seed every launch)
            java.util.Random rnd = new java.util.Random(7);
            for (float[] s : stars) {
                s[0] = rnd.nextFloat(); s[1] = rnd.nextFloat();
                s[2] = 0.02f + rnd.nextFloat() * 0.05f; // slow drift
                s[3] = 0.6f + rnd.nextFloat() * 1.8f;   // dp size
            }
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The animator is created on each attach and cancelled on detach, so a re-attached
            // view resumes. phase runs 0..1 every 9 s.
            anim = android.animation.ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(9000);
            anim.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            anim.setInterpolator(new android.view.animation.LinearInterpolator());
            anim.addUpdateListener(a -> { phase = (float)a.getAnimatedValue(); invalidate(); });
            anim.start();
        }
        @Override protected void onDetachedFromWindow() {
            if (anim != null) anim.cancel();
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(android.graphics.Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Before layout the size is zero, so nothing is drawn.
            if (w == 0 || h == 0) return;
            // ---- drifting star field ----
            for (float[] s : stars) {
                // A star rises phase*speed*9 view heights per cycle, for example 0.18 for speed
                // 0.02. Java's % keeps the sign, so negatives are wrapped by adding 1.
                float y = (s[1] - phase * s[2] * 9f) % 1f; // float upward
                if (y < 0) y += 1f;
                // Twinkle factor 0.35..1 scales the alpha to at most 150 (dark) or 110 (light).
                float tw = 0.35f + 0.65f * (float)Math.abs(Math.sin((phase * 6 + s[0] * 10) * Math.PI)); // twinkle
                star.setColor(dark
                    ? android.graphics.Color.argb((int)(150 * tw), 186, 230, 253)
                    : android.graphics.Color.argb((int)(110 * tw), 37, 99, 235));
                canvas.drawCircle(s[0] * w, y * h, Ui.dp(getContext(), s[3]), star);
            }

            float cx = w / 2f, cy = h / 2f;
            // 42% of the shorter side keeps the largest ring inside the view.
            float base = Math.min(w, h) * 0.42f;
            drawRings(canvas, cx, cy, base, false);
        }

        private void drawRings(android.graphics.Canvas canvas, float cx, float cy, float base, boolean small) {
            // Three rings at different tilts (3D feel via Y-axis compression)
            float[] tiltsDeg = { 18f, -32f, 64f };
            float[] squash =   { 0.30f, 0.38f, 0.26f }; // ellipse flattening = perspective
            float[] speed =    { 1.0f, -1.4f, 0.8f };
            for (int i = 0; i < 3; i++) {
                // save/restore stops each ring's rotation from piling onto the next ring.
                canvas.save();
                // The whole ring rocks by up to 6 degrees once per 9 s cycle around the centre.
                canvas.rotate(tiltsDeg[i] + (float)Math.sin(phase * Math.PI * 2) * 6f, cx, cy);
                // Radii are 100%, 88% and 76% of base.
                float r = base * (1f - i * 0.12f);
                float sy = r * squash[i];
                oval.set(cx - r, cy - sy, cx + r, cy + sy);
                int col = colors[i];
                ring.setColor(android.graphics.Color.argb(dark ? 120 : 95,
                    android.graphics.Color.red(col), android.graphics.Color.green(col), android.graphics.Color.blue(col)));
                canvas.drawOval(oval, ring);

                // Two orbiting light-heads per ring, each with a soft glow
                for (int k = 0; k < 2; k++) {
                    // Negative speed reverses ring 1. The two heads sit half a turn apart, and the
                    // 0.17*i offset staggers the rings.
                    double ang = (phase * speed[i] + k * 0.5f + 0.17f * i) * Math.PI * 2;
                    float hx = cx + (float)Math.cos(ang) * r;
                    float hy = cy + (float)Math.sin(ang) * sy;
                    // nearer the "front" of each orbit the head is larger and brighter
                    float depth = (float)Math.sin(ang);
                    // pulse runs 0..2, giving a radius of 2.6..7.4 dp and an alpha of 120..255.
                    // The alpha never exceeds 255.
                    float pulse = depth + 1f;
                    float rad = Ui.dp(getContext(), 2.6f + 2.4f * pulse);
                    int headA = (int)(pulse * 135f / 2f + 120f);
                    // Glow = radial gradient fading to transparent
                    glow.setShader(new android.graphics.RadialGradient(hx, hy, rad * 3.2f,
                        android.graphics.Color.argb(headA / 2, android.graphics.Color.red(col), android.graphics.Color.green(col), android.graphics.Color.blue(col)),
                        android.graphics.Color.TRANSPARENT, android.graphics.Shader.TileMode.CLAMP));
                    canvas.drawCircle(hx, hy, rad * 3.2f, glow);
                    dot.setColor(android.graphics.Color.argb(headA, 255, 255, 255));
                    canvas.drawCircle(hx, hy, rad * 0.55f, dot);
                    dot.setColor(android.graphics.Color.argb(headA, android.graphics.Color.red(col), android.graphics.Color.green(col), android.graphics.Color.blue(col)));
                    // The coloured core drawn over the white one leaves a white rim between 0.42
                    // and 0.55 of rad.
                    canvas.drawCircle(hx, hy, rad * 0.42f, dot);
                }
                canvas.restore();
            }
        }
    }

    /**
     * Tilt parallax: the layers slide opposite to the device tilt, scaled by
     * their depth, so they appear at different depths. Uses the gravity
     * sensor, falling back to the accelerometer.
     */
    static final class Tilt implements SensorEventListener {
        private final SensorManager sm;
        private final View[] layers;
        private final float[] depth;

        /**
         * layers and depth are parallel arrays, so depth must be at least as long as layers. The
         * listener registers here; stop() must be called to release the sensor.
         */
        Tilt(Context c, View[] layers, float[] depth) {
            this.layers = layers;
            this.depth = depth;
            sm = (SensorManager)c.getSystemService(Context.SENSOR_SERVICE);
            // Gravity is preferred, then the accelerometer. With neither, the layers never move.
            Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (s == null && sm != null) s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
        }

        @Override public void onSensorChanged(SensorEvent e) {
            // Readings are clamped to ±4 m/s². For example, ax = 4 with depth 10 targets -40 px.
            float ax = Math.max(-4, Math.min(4, e.values[0]));       // left-right tilt
            // Subtracting 6 treats a phone held tilted toward the user (Y reading about 6) as
            // neutral.
            float ay = Math.max(-4, Math.min(4, e.values[1] - 6f));  // forward-back tilt
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] == null) continue;
                float targetX = -ax * depth[i]; // opposite direction = depth
                float targetY = ay * depth[i] * 0.6f;
                // Each event moves 20% of the way toward the target, which smooths sensor jitter.
                layers[i].setTranslationX(layers[i].getTranslationX() * 0.8f + targetX * 0.2f); // smooth
                layers[i].setTranslationY(layers[i].getTranslationY() * 0.8f + targetY * 0.2f);
            }
        }
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        void stop() { if (sm != null) sm.unregisterListener(this); }
    }
}
