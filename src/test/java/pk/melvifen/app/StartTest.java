/*
 * Tests the launch path: the splash's delayed hand-off, MainActivity's redirect, the onboarding
 * pages and language choice, the fingerprint lock and the setup form. A @Before method resets the
 * statics these activities share, including the lock's unlocked flag and last-pause time and the
 * language. Tests that need network open their own Site in try-with-resources. Delays are crossed
 * by moving the main looper clock with idleFor rather than sleeping. The lock's background timeout
 * is tested by moving LockActivity.lastPause back rather than the clock forward.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1–5: the splash, the launcher hand-off, onboarding, the app lock and setup. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application, used to build intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The "app" preferences, opened in private mode (0). The activities store flags such as
     * onboarded, lang, look and server here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app", 0);

    /**
     * Runs before each test. It clears the screens' shared statics, locks the app and zeroes the
     * last-pause time, so no earlier test's unlock or timing carries over.
     */
    @Before public void fresh() {
        Site.freshApp();
        LockActivity.unlocked = false; LockActivity.lastPause = 0;
        Fx.lang = "en";
    }

    /**
     * Runs the full create, start, resume and visible lifecycle, so an activity's onCreate
     * hand-offs have already queued their intents.
     */
    private static <T extends Activity> T open(Class<T> k, Intent i) { return Robolectric.buildActivity(k, i).setup().get(); }

    /**
     * Pops the oldest intent this activity started, or returns null if none is queued. Calling it
     * twice gives the next intent, not the same one.
     */
    private Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /**
     * Advances the main looper clock by ms and runs the posts that fall due, such as the splash's
     * delay.
     */
    private static void wait(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Matches the whole path and query exactly, so "/" does not match "/?lang=ur". It locks the
     * list because the server thread adds to it.
     */
    private static boolean got(Site s, String uri) {
        synchronized (s.got) { for (Site.Req r : s.got) if (r.uri.equals(uri)) return true; }
        return false;
    }

    /** Job 1: "/" warmed during the splash; then onboarding (over the lock), the lock, or the linked screen. */
    @Test public void splashWarmsHomeThenOpensOnboardingLockOrTheLinkedScreen() throws Exception {
        try (Site site = new Site()) {
            site.json("/", "{\"title\":\"Home\"}");
            site.json("/claims/k2", "{\"title\":\"Claim K2\",\"blocks\":[{\"t\":\"p\",\"text\":\"Claim K2 details\"}]}");
            // The lock is on, yet the first run must still show onboarding, which comes before the
            // lock.
            LockActivity.setEnabled(app, true);

            // Started as the launcher starts it, from the manifest's launcher entry.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
            SplashActivity s = open(SplashActivity.class, launcher);
            // The padlock and version line is what the splash shows in the default modern look.
            assertTrue(Views.text(s).contains("🔒  v1.101"));          // modern, the default look
            // The splash requests "/" before its delay ends, so the home screen is ready when it
            // opens.
            Site.until(() -> got(site, "/"));
            // No activity has been started yet, because the delay has not passed.
            assertNull(next(s));                                       // the delay has not ended
            wait(2200);
            // After 2200 ms, a first run goes to onboarding, and the splash finishes so Back
            // cannot return to it.
            assertEquals(OnboardActivity.class.getName(), next(s).getComponent().getClassName());
            assertTrue(s.isFinishing());

            // With onboarding done and the classic look set, the splash shows its classic tagline
            // and then goes to the lock.
            prefs.edit().putBoolean("onboarded", true).putString("look", "classic").commit();
            s = open(SplashActivity.class, new Intent(app, SplashActivity.class));
            assertTrue(Views.text(s).contains("Trusted · Secure"));
            wait(2200);
            Intent lock = next(s);
            assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
            // The "start" extra tells the lock to open the app after unlocking.
            assertTrue(lock.getBooleanExtra("start", false));

            // Issue 7: a forwarded link opens the native screen of its own path.
            LockActivity.setEnabled(app, false);
            // A VIEW intent for a page on the site, with the lock off, goes straight to that
            // page's own screen instead of home.
            s = open(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(site.url() + "/claims/k2")));
            wait(2200);
            Intent go = next(s);
            assertEquals(ScreenActivity.class.getName(), go.getComponent().getClassName());
            ScreenActivity a = open(ScreenActivity.class, go);
            Site.until(() -> Views.text(a).contains("Claim K2 details"));
            assertTrue(got(site, "/claims/k2"));
        }
    }

    /** Job 2. */
    @Test public void mainActivityHandsOffToTheScreen() {
        MainActivity m = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(ScreenActivity.class.getName(), next(m).getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    /**
     * Sends a down, move and up sequence 10 ms apart along one horizontal line. A negative dx
     * moves leftwards: with dx -200, x goes 300 to 200 to 100.
     */
    private static void fling(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 200, 0));
    }

    /** Onboarding pages: Next, swipe both ways, Skip to the last page, where the language chips are. */
    @Test public void onboardingPagesTurnByNextSwipeAndSkip() {
        OnboardActivity o = open(OnboardActivity.class, new Intent(app, OnboardActivity.class));
        // The Skip button's parent holds the pages, so swipes are dispatched there.
        View top = (View) Views.find(Views.root(o), "Skip").getParent();
        assertTrue(Views.text(o).contains("See a doctor from home\nVideo or clinic visits"));
        // "›" is the Next button and moves one page on.
        Views.tap(o, "›");
        assertTrue(Views.text(o).contains("Earn 20–40% on every sale"));
        // A leftward fling from the second page reaches the last page, where the language chips
        // and the done "✓" are.
        fling(top, -200);
        String last = Views.text(o);
        assertTrue(last.contains("Protect your family") && last.contains("Roman Urdu") && last.contains("✓"));
        // A rightward fling goes back one page, so the language chips are gone again.
        fling(top, 200);
        assertTrue(Views.text(o).contains("Earn 20–40%"));
        assertFalse(Views.text(o).contains("Roman Urdu"));
        Views.tap(o, "Skip");
        // Skip lands on the same last page the fling reached, with identical visible text.
        assertEquals(last, Views.text(o));
    }

    /** Job 3 (issue 7): done stores the choice and the chosen language reaches the site. */
    @Test public void onboardingLanguageReachesTheSite() throws Exception {
        try (Site site = new Site()) {
            site.json("/", "{\"title\":\"Home\",\"lang\":\"ur\"}");
            OnboardActivity o = open(OnboardActivity.class, new Intent(app, OnboardActivity.class));
            Views.tap(o, "Skip");
            // Picks the Urdu chip. Tapping "✓" then saves the choice and marks onboarding done.
            Views.tap(o, "اردو");
            Views.tap(o, "✓");
            assertTrue(prefs.getBoolean("onboarded", false));
            assertEquals("ur", prefs.getString("lang", ""));
            assertTrue(o.isFinishing());
            open(ScreenActivity.class, next(o));
            // The home request carries the chosen language as a "lang" query parameter.
            Site.until(() -> got(site, "/?lang=ur"));
        }
    }

    /** Job 4: switched on in the menu; Back sends the task back; unlock opens the app only with `start`. */
    @Test public void lockIsSwitchedInTheMenuAndUnlockOpensTheApp() throws Exception {
        try (Site site = new Site()) {
            // The "menu" mode draws the app menu locally. The lock switch lives in the same row as
            // its label, two parents up.
            ScreenActivity m = open(ScreenActivity.class, new Intent(app, ScreenActivity.class).putExtra("mode", "menu"));
            View row = (View) Views.find(Views.root(m), "App lock (fingerprint)").getParent().getParent();
            Views.first(row, Switch.class, s -> true).performClick();
            // Clicking the switch turns the lock on and confirms it with a toast.
            assertTrue(LockActivity.enabled(app));
            assertEquals("App lock ON", ShadowToast.getTextOfLatestToast());
        }

        LockActivity l = open(LockActivity.class, new Intent(app, LockActivity.class).putExtra("start", true));
        assertTrue(Views.text(l).contains("App locked"));
        // Back on the lock screen moves the whole task to the background instead of finishing, so
        // the app cannot be reached past the lock.
        l.onBackPressed();
        assertTrue(shadowOf(l).isTaskMovedToBack());
        assertFalse(l.isFinishing());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // A successful fingerprint sets the static unlocked flag and closes the lock.
        assertTrue(LockActivity.unlocked && l.isFinishing());
        // Because of the "start" extra, unlocking also opens the app's screen.
        assertEquals(ScreenActivity.class.getName(), next(l).getComponent().getClassName());

        // Without "start", the lock only closes after unlocking and returns to whatever was under
        // it.
        LockActivity again = open(LockActivity.class, new Intent(app, LockActivity.class));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // No activity is started.
        assertNull(next(again));

        // A cancelled prompt waits for Unlock; one that cannot run here (nothing enrolled) falls
        // back to the screen lock, and with none set the app opens.
        LockActivity none = open(LockActivity.class, new Intent(app, LockActivity.class).putExtra("start", true));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(none.isFinishing());
        Views.tap(none, "Unlock");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "none");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(none.isFinishing());
        assertEquals(ScreenActivity.class.getName(), next(none).getComponent().getClassName());
    }

    /** Lock rule: the screen asks again after more than 2 minutes in the background, not after a short pause. */
    @Test public void lockReturnsAfterTwoMinutesInTheBackground() throws Exception {
        try (Site site = new Site()) {
            // The screen is opened already unlocked, so only the background rule can bring the
            // lock back.
            site.json("/", "{\"title\":\"Home\"}");
            LockActivity.setEnabled(app, true);
            LockActivity.unlocked = true;
            ActivityController<ScreenActivity> c = Robolectric.buildActivity(ScreenActivity.class,
                new Intent(app, ScreenActivity.class).putExtra("path", "/")).setup();
            Site.until(() -> got(site, "/"));
            // A short pause and resume does not bring the lock back.
            c.pause().resume();
            assertNull(next(c.get()));
            c.pause();
            // Moving the last pause back 121 s makes the gap just over the 2 minute limit.
            LockActivity.lastPause -= 121_000;   // the clock the app reads is the wall clock
            c.resume();
            assertEquals(LockActivity.class.getName(), next(c.get()).getComponent().getClassName());
            // Coming back after the limit clears the unlocked flag as well as starting the lock.
            assertFalse(LockActivity.unlocked);

            // The web shell takes part: over 2 minutes read there is time in the app, so Back asks nothing…
            c.pause();
            // Opening the web shell from the screen, the screen is paused first, as when one
            // activity covers another.
            ActivityController<WebActivity> w = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("url", site.url() + "/web")).setup();
            LockActivity.lastPause -= 121_000;
            w.pause();
            c.resume();
            assertNull(next(c.get()));
            // …and over 2 minutes away from it asks again there.
            LockActivity.lastPause -= 121_000;
            w.resume();
            assertEquals(LockActivity.class.getName(), next(w.get()).getComponent().getClassName());
        }
    }

    /** Job 5: short cleaned input refused in the current language; Get started stores the server and opens "/". */
    @Test public void setupRefusesShortAddressesAndStoresTheServer() {
        // The setup screen's message language follows Fx.lang, and the expected refusal text is
        // the one paired with "ru".
        Fx.lang = "ru";
        ScreenActivity a = open(ScreenActivity.class, new Intent(app, ScreenActivity.class));
        assertTrue(Views.text(a).contains("Welcome!"));
        EditText e = Views.first(Views.root(a), EditText.class, t -> true);
        e.setText("a.p/////////");        // 12 typed, "https://a.p" once cleaned
        Views.tap(a, "Get started");
        assertEquals("Poora address likhein jo https:// se shuru ho", ShadowToast.getTextOfLatestToast());
        // A refused address is not stored, and Http.base stays empty.
        assertEquals("", Http.base);
        assertNull(next(a));
        e.setText("192.168.1.5:8081/");
        Views.tap(a, "Get started");
        assertEquals("http://192.168.1.5:8081", prefs.getString("server", ""));
        // After setup, the app opens the home path "/".
        assertEquals("/", next(a).getStringExtra("path"));
    }
}
