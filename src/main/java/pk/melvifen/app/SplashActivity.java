/*
 * Shows a timed launch screen, then sends the user to onboarding, an app lock or the main screen.
 * onCreate builds the whole view tree in code. It either builds a classic layout whose palette
 * follows Ui.dark or, when Ui.MODERN is set, hands off to showModern. Both paths run staggered
 * entrance animations and a progress fill, may prefetch the root page, and post next() after about
 * two seconds. The glow, at, ring and pulse helpers build the backdrop and logo rings, and pulse
 * stores its endless animators in a shared list that onDestroy cancels. next() stops the tilt
 * parallax, picks the destination from saved preferences and the lock state, and finishes this
 * activity.
 */
package pk.melvifen.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashActivity extends Activity {
    private Fx3D.Tilt tilt;  // tilt parallax for the background layers
    private final java.util.List<android.animation.Animator> pulses = new java.util.ArrayList<>();  // ring animators, cancelled in onDestroy
    @Override protected void onCreate(Bundle b) {
        // Ui.apply runs before super.onCreate, and Ui.MODERN and Ui.dark are read only after it,
        // so keep this order when adding setup.
        Ui.apply(this);
        super.onCreate(b); Http.init(this);

        // The modern path returns here, so tilt is never assigned on it and stays null, and pulses
        // stays empty. That is why next() and onDestroy both check tilt for null.
        if (Ui.MODERN) { showModern(); return; }

        boolean dark = Ui.dark;
        // LAYOUT_FULLSCREEN lets the gradient draw behind the status bar, which is made
        // transparent below.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!dark) {
            // On the light palette these flags turn status and navigation icons dark so they stay
            // visible. The navigation-bar flag exists only from API 26, hence the version check.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // light = green/blue airy gradient, dark = deep slate with an emerald accent
        int[] bg = dark
            ? new int[]{ Color.parseColor("#030816"), Color.parseColor("#0F172A"), Color.parseColor("#065F46") }
            : new int[]{ Color.parseColor("#ECFDF5"), Color.parseColor("#F3F7FF"), Color.parseColor("#FFFFFF") };
        // The navigation bar takes bg[0]. With BR_TL orientation the first color sits at the
        // bottom-right, so the bar matches the gradient's bottom edge. Failures from either call
        // are swallowed so the splash still shows.
        try { getWindow().setNavigationBarColor(bg[0]); getWindow().setStatusBarColor(Color.TRANSPARENT); } catch (Exception ignored) {}

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.BR_TL, bg));

        // backdrop: soft diffused glow blobs
        View blob1 = glow(dark ? Color.argb(90, 56, 189, 248) : Color.argb(70, 56, 189, 248));
        View blob2 = glow(dark ? Color.argb(80, 99, 102, 241) : Color.argb(60, 37, 99, 235));
        // Negative margins push each blob partly off screen. The 300 blob at END|TOP gets -90
        // right and top margins, so 90 of it lies beyond the top-right corner.
        root.addView(blob1, at(Ui.dp(this, 300), Gravity.END | Gravity.TOP, -90, -90));
        root.addView(blob2, at(Ui.dp(this, 340), Gravity.START | Gravity.BOTTOM, -120, -120));

        // Floating shapes parallax with the phone, each layer with its own strength.
        Fx3D.Orbits orbits = new Fx3D.Orbits(this, dark);
        root.addView(orbits, new FrameLayout.LayoutParams(-1, -1));
        orbits.setAlpha(0f); orbits.animate().alpha(1f).setDuration(900).start();
        // Views and strengths pair by index: blob1 gets 10, blob2 gets -12 and orbits gets 5.
        // blob2's strength is opposite in sign to the other two.
        tilt = new Fx3D.Tilt(this, new View[]{blob1, blob2, orbits}, new float[]{10f, -12f, 5f});

        LinearLayout col = Ui.col(this); col.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Logo stage: two pulsing rings around the logo disc.
        FrameLayout stage = new FrameLayout(this);
        // Both rings share one size and centre. ring() starts them at zero alpha, so ringB stays
        // hidden until its delayed pulse begins.
        View ringA = ring(dark), ringB = ring(dark);
        stage.addView(ringA, new FrameLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 150), Gravity.CENTER));
        stage.addView(ringB, new FrameLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 150), Gravity.CENTER));
        FrameLayout disc = new FrameLayout(this);
        ImageView logo = new ImageView(this);
        // dark theme uses the blue mark
        logo.setImageResource(dark ? R.drawable.logo_mark_blue : R.drawable.splash_mark);
        logo.setElevation(Ui.dp(this, 6));
        disc.addView(logo, new FrameLayout.LayoutParams(Ui.logo(this, 128), Ui.logo(this, 128), Gravity.CENTER));
        stage.addView(disc, new FrameLayout.LayoutParams(Ui.dp(this, 140), Ui.dp(this, 140), Gravity.CENTER));
        col.addView(stage, Ui.lp(Ui.dp(this, 170), Ui.dp(this, 170)));

        // Brand wordmark with the monogram glyph hidden.
        LinearLayout brand = Ui.brand(this, dark, 0f, 30f); brand.getChildAt(0).setVisibility(View.GONE);
        LinearLayout.LayoutParams bp = Ui.lp(-2, -2); bp.gravity = Gravity.CENTER_HORIZONTAL; col.addView(brand, bp);
        Ui.margins(this, brand, 0, 16, 0, 8);

        // tagline chip: tinted pill with a hairline border on dark, plain on light
        TextView tagline = Ui.text(this, "PROTECTION  ·  HEALTH  ·  EARNING", 11.5f,
            Color.parseColor(dark ? "#BAE6FD" : "#24375E"), Ui.BOLD);
        tagline.setGravity(Gravity.CENTER); tagline.setVisibility(View.GONE);
        tagline.setLetterSpacing(0.14f);
        tagline.setPadding(Ui.dp(this, 16), Ui.dp(this, 7), Ui.dp(this, 16), Ui.dp(this, 7));
        tagline.setBackground(dark ? Ui.round(this, Color.argb(45, 56, 189, 248), 99, Color.argb(110, 56, 189, 248))
                                   : Ui.round(this, Color.TRANSPARENT, 99, 0));
        LinearLayout.LayoutParams tagP = Ui.lp(-2, -2); tagP.gravity = Gravity.CENTER_HORIZONTAL; col.addView(tagline, tagP);
        TextView sub = Ui.text(this, "Protection, Health & Earning in one app", 13,
            dark ? Color.argb(215, 255, 255, 255) : Color.parseColor("#5A6A8A"), Ui.MED); sub.setGravity(Gravity.CENTER);
        col.addView(sub, Ui.match()); Ui.margins(this, sub, 0, 14, 0, 0);

        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // slim progress bar near the bottom (no loading copy) + footer
        FrameLayout track = new FrameLayout(this);
        track.setBackground(Ui.round(this, dark ? Color.argb(55, 255, 255, 255) : Color.parseColor("#D3DEF3"), 99, 0));
        View fill = new View(this);
        fill.setBackground(Ui.gradient(this, dark ? Color.WHITE : Color.parseColor("#FCD34D"),
            Color.parseColor(dark ? "#67E8F9" : "#047857"), 99));
        track.addView(fill, new FrameLayout.LayoutParams(Ui.dp(this, 150), -1));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 5), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        tp.bottomMargin = Ui.dp(this, 70);
        root.addView(track, tp);
        TextView foot = Ui.text(this, "Trusted · Secure · Pakistan  ·  v1.101", 12, dark ? Color.argb(200, 255, 255, 255) : Color.parseColor("#5A6A8A"), Ui.MED);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); fp.bottomMargin = Ui.dp(this, 34);
        root.addView(foot, fp);

        setContentView(root);

        // logo disc entrance: overshoot reveal with a 3D rotation, then a gentle float loop.
        disc.setScaleX(0.5f); disc.setScaleY(0.5f); disc.setAlpha(0f);
        disc.setRotation(-25f);
        // A large camera distance keeps the -160 degree Y rotation from being drawn with extreme
        // perspective during the flip.
        disc.setCameraDistance(Ui.dp(this, 1600));
        disc.setRotationY(-160f);

        // The float loop starts only in withEndAction, after the 900ms entrance ends, so it never
        // moves the disc while the entrance is still changing it.
        disc.animate().scaleX(1f).scaleY(1f).alpha(1f).rotation(0f).rotationY(0f).setDuration(900)
            .setInterpolator(new android.view.animation.OvershootInterpolator(1.4f)).withEndAction(new Runnable() { public void run() { Fx3D.float3d(disc); } }).start();
        // A start delay holds back only the first run of a repeating animator. ringB therefore
        // stays 700ms behind ringA, half of the 1400ms cycle, for as long as both repeat.
        pulse(ringA, 0); pulse(ringB, 700);

        brand.setAlpha(0f); brand.setTranslationY(Ui.dp(this, 20));
        brand.animate().alpha(1).translationY(0).setStartDelay(260).setDuration(520).setInterpolator(new DecelerateInterpolator(2f)).start();
        tagline.setAlpha(0f); tagline.setScaleX(0.85f); tagline.setScaleY(0.85f);
        tagline.animate().alpha(1).scaleX(1).scaleY(1).setStartDelay(460).setDuration(460).setInterpolator(new android.view.animation.OvershootInterpolator(2f)).start();
        sub.setAlpha(0f); sub.animate().alpha(1).setStartDelay(650).setDuration(500).start();
        // Pivot 0 anchors the scale at the left edge, so the bar grows left to right instead of
        // from its centre. It is full at 200 + 1500 = 1700ms, before next() fires at 2200ms.
        fill.setPivotX(0); fill.setScaleX(0f);
        fill.animate().scaleX(1f).setStartDelay(200).setDuration(1500).setInterpolator(new AccelerateDecelerateInterpolator()).start();

        // The prefetch of "/" runs only when Http.base is non-empty. Http.base is read here, after
        // Http.init has already run at the start of onCreate.
        if (!Http.base.isEmpty()) ScreenActivity.prefetch("/");
        // The no-argument Handler binds to the current thread's looper, the main thread here, so
        // next() runs on the UI thread. next() checks isFinishing in case the activity is already
        // closing when this fires.
        new Handler().postDelayed(new Runnable() { public void run() { next(); } }, 2200);
    }


    // --- Alternate splash shown when Ui.MODERN is set: navy/blue gradient with a gold progress bar. ---
    private void showModern() {
        final int NAVY = Color.parseColor("#0B1B3F"), DEEP = Color.parseColor("#123A8C"),
                  GOLD = Color.parseColor("#F5B70A");

        // No light-bar flags are set here, so status and navigation icons keep their default light
        // look over the navy background.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        try { getWindow().setNavigationBarColor(DEEP); getWindow().setStatusBarColor(Color.TRANSPARENT); } catch (Exception ignored) {}

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ NAVY, DEEP }));

        // soft radial glow behind the hero
        View glow = glow(Color.argb(70, 56, 120, 255));
        root.addView(glow, new FrameLayout.LayoutParams(Ui.dp(this, 360), Ui.dp(this, 360), Gravity.CENTER));
        // Under CENTER gravity, FrameLayout subtracts the bottom margin from the centred top
        // position. The bottom value of 60 lifts the glow above centre, behind the hero.
        Ui.margins(this, glow, 0, 0, 0, 60);

        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // ── Hero logo ──
        ImageView hero = new ImageView(this);
        hero.setImageResource(R.drawable.logo_mark_blue);
        col.addView(hero, Ui.lp(Ui.logo(this, 120), Ui.logo(this, 120)));

        // wordmark
        LinearLayout brand = Ui.brand(this, true, 0, 28);
        brand.getChildAt(0).setVisibility(View.GONE);     // no little monogram in the lockup
        LinearLayout.LayoutParams bp = Ui.lp(-2, -2); bp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(brand, bp); Ui.margins(this, brand, 0, 18, 0, 6);
        TextView tag = Ui.text(this, "PROTECTION  ·  HEALTH  ·  EARNING\nIN ONE APP", 11,
            Color.parseColor("#9FB0CC"), Ui.BOLD); tag.setGravity(Gravity.CENTER); tag.setVisibility(View.GONE); tag.setLetterSpacing(0.14f);
        col.addView(tag, Ui.match());

        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // ── slim progress bar near the bottom (no loading copy) ──
        FrameLayout track = new FrameLayout(this);
        track.setBackground(Ui.round(this, Color.argb(45, 255, 255, 255), 99, 0));
        View fill = new View(this);
        // The gold fill is a flat colour, unlike the two-colour gradient of the classic bar.
        fill.setBackground(Ui.round(this, GOLD, 99, 0));
        track.addView(fill, new FrameLayout.LayoutParams(Ui.dp(this, 120), -1));
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(Ui.dp(this, 120),
            Ui.dp(this, 4), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        tp.bottomMargin = Ui.dp(this, 72);
        root.addView(track, tp);

        TextView ver = Ui.text(this, "🔒  v1.101", 12, Color.argb(170, 255, 255, 255), Ui.MED);
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        vp.bottomMargin = Ui.dp(this, 36); root.addView(ver, vp);

        setContentView(root);

        // ── entrance ──
        hero.setAlpha(0f); hero.setScaleX(0.86f); hero.setScaleY(0.86f); hero.setTranslationY(Ui.dp(this, 14));
        hero.animate().alpha(1).scaleX(1).scaleY(1).translationY(0).setDuration(700).setInterpolator(new DecelerateInterpolator(2f)).start();

        brand.setAlpha(0f); brand.setTranslationY(Ui.dp(this, 12));
        brand.animate().alpha(1).translationY(0).setStartDelay(250).setDuration(520).setInterpolator(new DecelerateInterpolator(2f)).start();
        tag.setAlpha(0f); tag.animate().alpha(1).setStartDelay(480).setDuration(500).start();

        // The bar grows from the left edge, as in the classic path. It is full at 1700ms, before
        // next() fires at 2100ms.
        fill.setPivotX(0); fill.setScaleX(0f);
        fill.animate().scaleX(1f).setStartDelay(200).setDuration(1500).setInterpolator(new AccelerateDecelerateInterpolator()).start();

        if (!Http.base.isEmpty()) ScreenActivity.prefetch("/");
        // This fires 100ms sooner than the classic splash.
        new Handler().postDelayed(new Runnable() { public void run() { next(); } }, 2100);
    }

    /**
     * Fades from the colour at the centre to transparent at a radius of 160. On a 300 blob the 150
     * half-width ends before the fade fully reaches transparent, and the oval shape trims the
     * corners.
     */
    private View glow(int color) {
        View v = new View(this);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setColors(new int[]{ color, Color.TRANSPARENT });
        g.setGradientRadius(Ui.dp(this, 160));
        v.setBackground(g);
        return v;
    }

    /**
     * Makes a square of the given size at gravity and uses xDp/yDp as margins on the edges gravity
     * names. END selects the right margin and anything else the left; BOTTOM selects the bottom
     * margin and anything else the top. The masks compare against the whole constant because START
     * and END share the relative-direction bit, and TOP and BOTTOM share a bit too, so a plain
     * non-zero test would misread START as END.
     */
    private FrameLayout.LayoutParams at(int size, int gravity, int xDp, int yDp) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, size, gravity);
        int x = Ui.dp(this, xDp), y = Ui.dp(this, yDp);
        if ((gravity & Gravity.END) == Gravity.END) p.rightMargin = x; else p.leftMargin = x;
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) p.bottomMargin = y; else p.topMargin = y;
        return p;
    }

    /**
     * A transparent oval with only a stroke. Its zero alpha hides it until pulse() animates the
     * alpha.
     */
    private View ring(boolean dark) {
        View v = new View(this);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL); g.setColor(Color.TRANSPARENT);
        g.setStroke(Ui.dp(this, 2), dark ? Color.argb(160, 56, 189, 248)
                                         : Color.argb(150, 37, 99, 235));
        v.setBackground(g); v.setAlpha(0f);
        return v;
    }

    /**
     * Three separate animators for scale X, scale Y and alpha share duration, delay and repeat, so
     * they stay in step. Each 1400ms cycle grows the ring from 0.75 to 1.35 while fading it from
     * 0.9 to 0. All three go into pulses because INFINITE repeats never end on their own.
     */
    private void pulse(final View ring, long delay) {
        final android.animation.ObjectAnimator sx = android.animation.ObjectAnimator.ofFloat(ring, "scaleX", 0.75f, 1.35f);
        final android.animation.ObjectAnimator sy = android.animation.ObjectAnimator.ofFloat(ring, "scaleY", 0.75f, 1.35f);
        final android.animation.ObjectAnimator al = android.animation.ObjectAnimator.ofFloat(ring, "alpha", 0.9f, 0f);
        for (android.animation.ObjectAnimator a : new android.animation.ObjectAnimator[]{ sx, sy, al }) {
            a.setDuration(1400); a.setStartDelay(delay); a.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            a.setInterpolator(new DecelerateInterpolator()); a.start(); pulses.add(a);
        }
    }

    /**
     * Stops the tilt parallax whenever the activity is destroyed before next() has run, and the
     * rings' endless pulse always.
     */
    @Override protected void onDestroy() { if (tilt != null) tilt.stop(); for (android.animation.Animator a : pulses) a.cancel(); super.onDestroy(); }

    private void next() {
        // The activity may already be finishing when the delayed callback fires, for example after
        // Back. Returning here avoids launching the next screen in that case.
        if (isFinishing()) return;
        // Tilt is stopped here as well as in onDestroy, because finish() only schedules
        // destruction.
        if (tilt != null) tilt.stop();
        // A missing "onboarded" flag reads as false, so a fresh install always goes to onboarding
        // first.
        boolean onboarded = getSharedPreferences("app", MODE_PRIVATE).getBoolean("onboarded", false);
        Intent n;
        // For onboarded users the lock takes priority over the main screen. Only the main-screen
        // branch forwards the launching intent's data URI; the lock branch gets the EXTRA_START
        // flag instead.
        if (!onboarded) n = new Intent(this, OnboardActivity.class);
        else if (LockActivity.enabled(this)) n = new Intent(this, LockActivity.class).putExtra(LockActivity.EXTRA_START, true);
        else { n = new Intent(this, ScreenActivity.class); if (getIntent().getData()!=null) n.setData(getIntent().getData()); }
        // finish() removes the splash from the back stack, so Back from the next screen does not
        // return here. The fade pair replaces the default transition.
        startActivity(n); overridePendingTransition(R.anim.fade_in, R.anim.fade_out); finish();
    }
}
