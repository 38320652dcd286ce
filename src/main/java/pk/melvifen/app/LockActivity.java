/*
 * Shows a full-screen lock that must be passed before the app's screens appear. onCreate draws the
 * page in code and calls ask() at once. ask() tries BiometricPrompt on API 29 and up, and
 * otherwise the keyguard's confirm-credential screen. Each path that succeeds ends in ok(), which
 * sets the static unlocked flag and then either opens ScreenActivity, when the intent carries
 * EXTRA_START, or simply finishes to uncover the activity beneath.
 */
package pk.melvifen.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LockActivity extends Activity {
    static final String EXTRA_START = "start";
    private static final int REQ_KEYGUARD = 41;
    static long lastPause = 0;
    /**
     * Static, so it lasts only as long as the process and is false again after the process is
     * killed; ok() is the only place here that sets it.
     */
    static boolean unlocked = false;
    /**
     * The lock setting is the boolean "lock" in the "app" preferences, and it reads as false when
     * it was never set.
     */
    static boolean enabled(Context c) { return c.getSharedPreferences("app", MODE_PRIVATE).getBoolean("lock", false); }
    static void setEnabled(Context c, boolean on) { c.getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("lock", on).apply(); }

    /** Set once the prompt has failed for a reason other than a cancel; ask() then skips it. */
    private boolean noPrompt = false;

    @Override protected void onCreate(Bundle b) {
        setTheme(Ui.apply(this));
        super.onCreate(b);
        // FLAG_SECURE keeps this window out of screenshots and out of the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout page = Ui.col(this);
        page.setGravity(Gravity.CENTER);
        page.setBackground(Ui.gradient(this, Color.parseColor("#0F172A"), Color.parseColor("#059669"), 0));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.d3_lock);
        page.addView(mark, Ui.lp(Ui.dp(this, 96), Ui.dp(this, 96)));
        TextView t = Ui.text(this, "App locked", 24, Color.WHITE, Ui.BLACK);
        t.setGravity(Gravity.CENTER);
        page.addView(t, Ui.match());
        Ui.margins(this, t, 0, 16, 0, 6);
        TextView sub = Ui.text(this, "Open with fingerprint or phone PIN", 15, Ui.HERO_TEXT, Ui.MED);
        sub.setGravity(Gravity.CENTER);
        page.addView(sub, Ui.match());
        TextView go = Ui.button(this, "Unlock", "gold");
        go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { ask(); } });
        page.addView(go, Ui.lp(Ui.dp(this, 220), Ui.dp(this, 52)));
        Ui.margins(this, go, 0, 30, 0, 0);
        setContentView(page);
        // The prompt opens at once. A cancel does nothing, so the Unlock button is the way to ask
        // again.
        ask();
    }

    private void ask() {
        if (Build.VERSION.SDK_INT >= 29 && !noPrompt) {
            BiometricPrompt.Builder p = new BiometricPrompt.Builder(this)
                    .setTitle("Example Care").setSubtitle("Unlock to continue");
            // API 30 and up accept weak biometrics or the screen lock; on API 29,
            // setDeviceCredentialAllowed gives the same PIN fallback.
            if (Build.VERSION.SDK_INT >= 30) {
                p.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                p.setDeviceCredentialAllowed(true);
            }
            try {
                p.build().authenticate(new CancellationSignal(), getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { ok(); }
                            // An error other than a cancel (no fingerprint or screen lock set up,
                            // no sensor) falls through to the keyguard check below.
                            @Override public void onAuthenticationError(int c, CharSequence m) {
                                if (c != BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                        && c != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) { noPrompt = true; ask(); } }
                        });
                // Returning here leaves the outcome to the callback; only an exception from build
                // or authenticate drops through to the keyguard path.
                return;
            } catch (Exception ignored) { }
        }
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // With no secure screen lock, or with no confirm intent, ok() runs at once, so on a device
        // with no PIN, pattern or password the lock opens without any check.
        if (km != null && km.isDeviceSecure()) {
            Intent i = km.createConfirmDeviceCredentialIntent("Example Care", "Unlock to continue");
            if (i != null) { startActivityForResult(i, REQ_KEYGUARD); return; }
        }
        ok();
    }

    @Override protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        // A cancelled keyguard screen returns a different result code, so the lock page stays up
        // until Unlock is tapped.
        if (req == REQ_KEYGUARD && res == RESULT_OK) ok();
    }

    private void ok() {
        unlocked = true;
        // EXTRA_START marks a launch where the lock comes first and ScreenActivity still has to be
        // started; without it, finish() returns to the screen that was covered.
        if (getIntent().getBooleanExtra(EXTRA_START, false)) {
            startActivity(new Intent(this, ScreenActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        finish();
    }

    /**
     * Back sends the whole task to the background instead of finishing, so the lock cannot be
     * dismissed to reveal the screen beneath.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }
}
