/*
 * Plays feedback for app events as generated tones and spoken lines, with all state held in static
 * fields. Every sound and speech call is first gated by an on/off flag, which is read from
 * preferences once and then cached. Each tone is synthesized into a static AudioTrack on first use
 * and replayed from then on. For speech, shortLine matches notification text to a message key and
 * line looks that key up in the language chosen by lang. say then trims the line, urduOk swaps
 * Urdu script for the romanized text when no Urdu voice exists, and setVoice picks the locale
 * before speaking.
 */
package pk.melvifen.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Sound feedback: generated tap and success tones, plus spoken notification
 * lines through Android text-to-speech.
 * Sound can be switched off; the choice is kept in the "mdu" prefs.
 */
final class Fx {
    private Fx() {}

    /**
     * "ru" selects the romanized Urdu column, "ur" the Urdu script column, and any other value the
     * English column.
     */
    static String lang = "en"; // current language code

    /* ---------------- on/off ---------------- */
    private static Boolean enabledFlag;
    /**
     * Preferences are read only on the first call; later calls use the cached value, which
     * defaults to true when the key is absent.
     */
    static boolean enabled(Context c) {
        if (enabledFlag == null)
            enabledFlag = c.getSharedPreferences("mdu", Context.MODE_PRIVATE).getBoolean("fx", true);
        return enabledFlag;
    }
    /**
     * Updates the cache and the stored preference together so enabled() stays consistent, and cuts
     * off any line already being spoken when sound is turned off.
     */
    static void setEnabled(Context c, boolean on) {
        enabledFlag = on;
        c.getSharedPreferences("mdu", Context.MODE_PRIVATE).edit().putBoolean("fx", on).apply();
        if (!on && tts != null) tts.stop();
    }

    /* ---------------- generated tones ---------------- */
    // A frequency sweep from f to f2 with a fast attack and exponential decay,
    // plus a quieter second harmonic, built as a static mono 16-bit track.
    private static AudioTrack make(float f, float f2, int ms, float vol) {
        // At 22050 samples per second, 70 ms gives 1543 samples and 180 ms gives 3969.
        int n = 22050 * ms / 1000;
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            double t = i / 22050.0;
            double frac = i / (double) n;
            double fr = f + (f2 - f) * frac;
            // The attack ramps linearly over about 88 samples (4 ms), and exp(-6*frac) then decays
            // to roughly 0.25% of full level by the last sample.
            double env = Math.min(1.0, i / (22050 * 0.004)) * Math.exp(-frac * 6.0);
            // The fundamental plus a quarter-level harmonic peaks at 1.25*vol of full scale, for
            // example about 6550 for vol 0.16, so the cast to short cannot wrap.
            s[i] = (short)(vol * env * Math.sin(2 * Math.PI * fr * t) * 32767
                         + 0.25 * vol * env * Math.sin(2 * Math.PI * fr * 2.0 * t) * 32767);
        }
        // The buffer size is n*2 bytes because each 16-bit mono sample takes two bytes; static
        // mode lets the one write below serve every replay.
        AudioTrack a = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(22050).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(n * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
        a.write(s, 0, n);
        return a;
    }
    /**
     * Built lazily on the first tap or good call and reused after that.
     */
    private static AudioTrack tapTone, goodTone;
    /**
     * Stopping and reloading the static data rewinds the track, so a repeated tap restarts the
     * tone instead of being ignored while it is still playing.
     */
    private static void play(AudioTrack a) { try { a.stop(); a.reloadStaticData(); a.play(); } catch (Exception ignored) {} }

    /** Short click for taps; a longer, lower chime for successful actions. */
    static void tap(Context c) { if (!enabled(c)) return; try { if (tapTone == null) tapTone = make(1250, 1900, 70, 0.12f); play(tapTone); } catch (Exception ignored) {} }
    /**
     * Any failure in building or playing the tone is swallowed, so a sound problem never reaches
     * the caller.
     */
    static void good(Context c) { if (!enabled(c)) return; try { if (goodTone == null) goodTone = make(780, 1170, 180, 0.16f); play(goodTone); } catch (Exception ignored) {} }

    /* ---------------- speech ---------------- */
    private static TextToSpeech tts;
    /**
     * Set only by the engine's init callback; until then speech requests are skipped.
     */
    private static boolean ttsReady;
    static void say(final Context c, String text) {
        if (!enabled(c) || text == null || text.trim().isEmpty()) return;
        // Long text is cut to 147 characters plus an ellipsis, 148 in total.
        if (text.length() > 150) text = text.substring(0, 147) + "…";
        if (tts == null) {
            final String spoken = text;
            // The application context keeps the shared engine from holding on to an activity. The
            // first line is captured and spoken from the init callback, and this call returns
            // without speaking.
            tts = new TextToSpeech(c.getApplicationContext(), status -> {
                ttsReady = (status == TextToSpeech.SUCCESS);
                // speak the first line as soon as the voice is ready
                if (ttsReady) { setVoice(); tts.speak(urduOk(spoken), TextToSpeech.QUEUE_FLUSH, null, "mdu"); }
            });
            return;
        }
        if (!ttsReady) return; // voice not ready; this line is dropped
        setVoice();
        // QUEUE_FLUSH drops anything still being spoken, so only the latest line is heard.
        tts.speak(urduOk(text), TextToSpeech.QUEUE_FLUSH, null, "mdu");
    }

    /** If the line is in Urdu script and no Urdu voice is available, speak
     *  the matching romanized line instead; otherwise the text is unchanged. */
    private static String urduOk(String text) {
        try {
            // Text without any Arabic-script character is returned unchanged.
            if (!text.matches(".*[\\u0600-\\u06FF].*")) return text;
            // A non-negative result from isLanguageAvailable means some Urdu voice exists, so the
            // script text can be spoken as is.
            if (tts.isLanguageAvailable(new Locale("ur", "PK")) >= 0) return text;
            // lang is switched so that line(key) returns Urdu script for comparison, then switched
            // to "ru" to fetch the romanized text, and restored before returning.
            String was = lang; lang = "ur";
            for (String key : new String[]{ "claim","claim_sub","plans","policy","paid","note","upload","docs","fix","docs_ready","booked","quote","paid_policy" }) {
                if (text.equals(line(key))) { lang = "ru"; String ok = line(key); lang = was; return ok; }
            }
            lang = was;
        } catch (Exception ignored) {}
        return text;
    }
    private static void setVoice() {
        try {
            // The negative starting value makes any language other than "ur" fall through to the
            // English (Pakistan) voice.
            int r = -2;
            if ("ur".equals(lang)) r = tts.setLanguage(new Locale("ur", "PK")); // Urdu script
            // no Urdu voice or another language: fall back to the English (Pakistan) voice
            if (r < 0) tts.setLanguage(new Locale("en", "PK"));
            tts.setSpeechRate(1.0f);
        } catch (Exception ignored) {}
    }

    /* ---------------- spoken lines ---------------- */

    /** Maps a notification to a short spoken line (null = stay quiet). */
    static String shortLine(String line) {
        // Null input becomes an empty string, which matches no phrase and yields null.
        String l = (line == null) ? "" : line.toLowerCase(java.util.Locale.ROOT);
        String k;
        // The order of checks decides the key. The combined payment and policy phrase is tested
        // before "paid" and "policy". Re-upload wording is tested before "claim", so "claim photo
        // is blurred" maps to fix, while "your claim was sent" maps to claim_sub.
        if (l.contains("payment is successful") && l.contains("policy is issued")) k = "paid_policy";
        else if (l.contains("upload it again") || l.contains("blurred") || l.contains("too dark")
              || l.contains("too small") || l.contains("not clear")) k = "fix";
        else if (l.contains("claim") && (l.contains("submitted") || l.contains("sent"))) k = "claim_sub";
        else if (l.contains("claim")) k = "claim";
        else if (l.contains("appointment") && (l.contains("booked") || l.contains("confirmed"))) k = "booked";
        else if (l.contains("quot") && (l.contains("received") || l.contains("sent") || l.contains("submitted"))) k = "quote";
        else if (l.contains("plans for you") || l.contains("recommended")) k = "plans";
        else if (l.contains("payment") && (l.contains("received") || l.contains("done") || l.contains("success") || l.contains("confirmed") || l.contains("completed"))) k = "paid";
        else if (l.contains("cover note") || l.contains("policy issued") || l.contains("you are covered") || l.contains("policy purchased")) k = "policy";
        else if (l.contains("policy document") || l.contains("ready to download")) k = "docs_ready";
        else if (l.contains("required document") || l.contains("please upload")) k = "upload";
        else if (l.contains("uploaded") || l.contains("documents received") || l.contains("document saved")) k = "docs";
        else if (l.contains("notification") || l.contains("new message")) k = "note";
        else k = null;
        return k != null ? line(k) : null;
    }

    /** One short line per message, in the current language. */
    static String line(String k) {
        String[][] t = {
            // key, English, romanized Urdu, Urdu script
            {"claim", "Your claim has been registered.", "Aap ka claim darj ho gaya hai.", "آپ کا کلیم درج ہو گیا ہے۔"},
            {"claim_sub", "Your claim has been submitted successfully.", "Aap ka claim kamyabi se jama ho gaya hai.", "آپ کا کلیم کامیابی سے جمع ہو گیا ہے۔"},
            {"plans", "Your plans are ready.", "Aap ke liye plans tayyar hain.", "آپ کے لیے پلانز تیار ہیں۔"},
            {"policy", "Your policy is issued.", "Aap ki policy jari ho gayi hai.", "آپ کی پالیسی جاری ہو گئی ہے۔"},
            {"paid_policy", "Your payment is successful. Your policy is issued.", "Aap ki payment kamyab ho gayi hai. Aap ki policy jari ho gayi hai.", "آپ کی ادائیگی کامیاب ہو گئی ہے۔ آپ کی پالیسی جاری ہو گئی ہے۔"},
            {"paid", "Your payment is successful.", "Aap ki payment kamyab ho gayi hai.", "آپ کی ادائیگی کامیاب ہو گئی ہے۔"},
            {"note", "You have received a new notification.", "Aap ko nayi notification mili hai.", "آپ کو نیا پیغام موصول ہوا ہے۔"},
            {"booked", "Your doctor appointment is booked.", "Aap ki doctor appointment book ho gayi hai.", "آپ کی ڈاکٹر سے ملاقات بک ہو گئی ہے۔"},
            {"quote", "Your quotation request has been received.", "Aap ki quotation ki darkhwast mil gayi hai.", "آپ کی کوٹیشن کی درخواست موصول ہو گئی ہے۔"},
            {"upload", "Please upload the required documents.", "Baraye meharbani zaroori documents upload karein.", "براہ کرم ضروری دستاویزات اپ لوڈ کریں۔"},
            {"docs", "Documents uploaded successfully.", "Documents kamyabi se upload ho gaye.", "دستاویزات کامیابی سے اپ لوڈ ہو گئیں۔"},
            {"fix", "Your documents require correction. Please upload them again.", "Aap ke documents theek karne ki zaroorat hai. Dobara upload karein.", "آپ کی دستاویزات درست کرنے کی ضرورت ہے۔ دوبارہ اپ لوڈ کریں۔"},
            {"docs_ready", "Your policy documents are ready to download.", "Aap ki policy ke documents download ke liye tayyar hain.", "آپ کی پالیسی کی دستاویزات ڈاؤن لوڈ کے لیے تیار ہیں۔"},
        };
        // For "ru", col is 2. A key not in the table returns null.
        int col = "ru".equals(lang) ? 2 : "ur".equals(lang) ? 3 : 1; // other languages get the English line
        for (String[] r : t) if (r[0].equals(k)) return r[col];
        return null;
    }
}
