/*
 * Robolectric tests for Ui and Fx. They cover the menu's theme choice against the phone's night
 * mode, brand colours parsed from JSON, the tone mapping that recolours blues, the tones and
 * spoken lines that a screen's notices trigger, and the rule order of Fx.shortLine. fresh resets
 * the app, selects English, enables effects and clears Fx's static engine, tones and ready flag,
 * so each test sees them being created.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 22 and 23: theme, look, brand, fonts and language; tones and spoken lines. */
@RunWith(RobolectricTestRunner.class)
public class LookTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file where setBrand stores the parsed brand string.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app", 0);

    @Before public void fresh() throws Exception {
        Site.freshApp();
        Fx.lang = "en";
        Fx.setEnabled(app, true);
        // Fx keeps its engine and tones for the process; each test starts without them.
        for (String f : new String[]{"tts", "tapTone", "goodTone"}) fx(f).set(null, null);
        fx("ttsReady").set(null, false);
    }

    /**
     * Returns an accessible handle on a private static Fx field; callers pass null as the target.
     */
    private static Field fx(String name) throws Exception {
        Field f = Fx.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private ScreenActivity open(Intent i) { return Robolectric.buildActivity(ScreenActivity.class, i).setup().get(); }

    private ScreenActivity screen(String path) { return open(new Intent(app, ScreenActivity.class).putExtra("path", path)); }

    /**
     * Taps the labelled option, then builds the activity that tap started, so each choice is seen
     * by a newly created screen.
     */
    private ScreenActivity menuTap(ScreenActivity m, String option) {
        Views.tap(m, option);
        return open(shadowOf(m).getNextStartedActivity());
    }

    /** Job 22: the menu's phone/light/dark choice, and the asset fonts. */
    @Test public void themeFollowsPhoneLightOrDarkFromTheMenu() throws Exception {
        try (Site site = new Site()) {
            ScreenActivity m = open(new Intent(app, ScreenActivity.class).putExtra("mode", "menu"));
            assertFalse(Ui.dark);
            // Dark overrides the phone: Ui.dark and the page colour switch without any night
            // qualifier.
            m = menuTap(m, "🌙 Dark");
            assertEquals("dark", Ui.themeChoice(app));
            assertTrue(Ui.dark);
            assertEquals(0xFF0B1220, Ui.PAGE);
            // The phone is now in night mode, yet Light wins; only Phone then follows the phone
            // back to dark.
            RuntimeEnvironment.setQualifiers("+night");
            m = menuTap(m, "☀ Light");
            assertFalse(Ui.dark);
            assertEquals(0xFFF6F8FC, Ui.PAGE);
            menuTap(m, "📱 Phone");
            assertTrue(Ui.dark);
            assertEquals("fonts/PlusJakartaSans.ttf", shadowOf(Ui.BLACK).getFontDescription().getFamilyName());
        }
    }

    /**
     * Hue in degrees from 0 to 360, so colours can be compared by hue alone.
     */
    private static float hue(int c) { float[] h = new float[3]; Color.colorToHSV(c, h); return h[0]; }

    /** Brand parsing (default highlight, unparsable, incomplete) and tone (blue to brand hues, others kept). */
    @Test public void brandParsingAndTone() throws Exception {
        Ui.apply(app);
        // Only primary and accent are given, so the stored brand gains a third, default colour,
        // and Ui.ACCENT takes that third value.
        JSONObject b = new JSONObject("{\"primary\":\"#0B3D2E\",\"accent\":\"#0F8B8D\"}");
        assertTrue(Ui.setBrand(app, b));
        assertEquals("#0B3D2E,#0F8B8D,#F5B70A", prefs.getString("brand", ""));
        assertEquals(0xFFF5B70A, Ui.ACCENT);
        assertFalse(Ui.setBrand(app, b));                                      // unchanged: no redraw
        // tone gives the vivid blue the accent's hue and the navy the primary's hue. The navy
        // keeps its brightness of 0x3F/255, while grey and red come back unchanged.
        assertEquals(hue(0xFF0F8B8D), hue(Ui.tone(0xFF1D5BD8)), 1f);           // vivid blue → accent hue
        assertEquals(hue(0xFF0B3D2E), hue(Ui.tone(0xFF0B1B3F)), 1f);           // navy → primary hue
        float[] navy = new float[3];
        Color.colorToHSV(Ui.tone(0xFF0B1B3F), navy);
        assertEquals(0x3F / 255f, navy[2], 0.01f);                             // keeps its darkness
        assertEquals(0xFF888888, Ui.tone(0xFF888888));                         // grey stays
        assertEquals(0xFFDC2626, Ui.tone(0xFFDC2626));                         // red stays
        assertEquals(0xFFDC2626, Ui.pc("#DC2626"));

        // An accent with too few digits still changes the stored brand, so setBrand returns true,
        // but the app is left unbranded and pc returns colours as written. A missing accent stores
        // an empty brand.
        assertTrue(Ui.setBrand(app, new JSONObject("{\"primary\":\"#0B3D2E\",\"accent\":\"#12\"}")));
        assertFalse(Ui.BRANDED);
        assertEquals(0xFF1D5BD8, Ui.pc("#1D5BD8"));                            // unbranded: colours as written
        assertTrue(Ui.setBrand(app, new JSONObject("{\"primary\":\"#0B3D2E\"}")));
        assertEquals("", prefs.getString("brand", "?"));
    }

    /**
     * Reads a static Fx field, such as a tone, which stays null until first used.
     */
    private static Object tone(String name) throws Exception { return fx(name).get(null); }

    /** Job 23: success/tap tones by notice kind, spoken lines (info stays quiet), and the Urdu fallback. */
    @Test public void noticesPlayTonesAndSpeakWithTheUrduFallback() throws Exception {
        try (Site site = new Site()) {
            // /n1 holds an info notice then an ok notice. Only the ok one plays the good tone and
            // is spoken, so the tap tone stays unset and one line is spoken.
            site.json("/n1", "{\"title\":\"N1\",\"lang\":\"ur\",\"blocks\":[{\"t\":\"notice\",\"kind\":\"info\",\"text\":\"New message\"},"
                + "{\"t\":\"notice\",\"kind\":\"ok\",\"text\":\"Payment received\"}]}");
            site.json("/n2", "{\"title\":\"N2\",\"lang\":\"ur\",\"blocks\":[{\"t\":\"notice\",\"kind\":\"error\",\"text\":\"Claim submitted\"}]}");
            ScreenActivity a = screen("/n1");
            Site.until(() -> Views.text(a).contains("Payment received"));
            assertNotNull(tone("goodTone"));
            assertNull(tone("tapTone"));
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // No Urdu voice on the phone: the Roman Urdu line, in the English (Pakistan) voice.
            assertEquals(List.of("Aap ki payment kamyab ho gayi hai."), shadowOf(tts).getSpokenTextList());
            assertEquals(new Locale("en", "PK"), shadowOf(tts).getCurrentLanguage());

            // Now that an Urdu voice exists, /n2's error notice plays the tap tone and speaks the
            // Urdu line in ur-PK, on the same engine instance as before.
            ShadowTextToSpeech.addLanguageAvailability(new Locale("ur", "PK"));
            ScreenActivity b = screen("/n2");
            Site.until(() -> Views.text(b).contains("Claim submitted"));
            // Runs queued main-thread work so the tone and speech have happened before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(tone("tapTone"));
            assertEquals("آپ کا کلیم کامیابی سے جمع ہو گیا ہے۔", shadowOf(tts).getLastSpokenText());
            assertEquals(new Locale("ur", "PK"), shadowOf(tts).getCurrentLanguage());
        }
    }

    /** Fx.shortLine: the first matching rule wins, in the current language; nothing matched stays quiet. */
    @Test public void shortLineTakesTheFirstMatchInOrder() {
        // The first input matches both the payment and the policy wording and gets the combined
        // line. "Claim CL-9: payment received" gets the claim-registered line rather than the
        // payment one, and "PAYMENT RECEIVED" shows that case is ignored.
        assertEquals("Your payment is successful. Your policy is issued.",
            Fx.shortLine("Payment is successful and your policy is issued"));
        assertEquals("Your documents require correction. Please upload them again.", Fx.shortLine("Claim photo is blurred"));
        assertEquals("Your claim has been submitted successfully.", Fx.shortLine("Claim CL-9 sent to the insurer"));
        assertEquals("Your claim has been registered.", Fx.shortLine("Claim CL-9: payment received"));
        assertEquals("Your payment is successful.", Fx.shortLine("PAYMENT RECEIVED"));
        // With lang set to ru, the line comes in Roman Urdu; text matching no rule, and null, give
        // null.
        Fx.lang = "ru";
        assertEquals("Aap ko nayi notification mili hai.", Fx.shortLine("You have a new message"));
        assertNull(Fx.shortLine("Good morning"));
        assertNull(Fx.shortLine(null));
    }
}
