/*
 * Exposes a biometric-gated signing flow to the page in a WebView through @JavascriptInterface
 * methods. status() and device() answer any page, while publicKey() and sign() first check with
 * ours() that the WebView's current URL matches Http.base in host and scheme. keyStore() creates
 * the EC key pair under ALIAS on first use, and both publicKey() and the signing callback share
 * it. sign() returns nothing directly: answer() delivers its result later by running a call to the
 * sanitized callback name on the UI thread.
 */
package pk.melvifen.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONObject;

// Fingerprint / face for the attendance check-in. After the phone's own
// biometric prompt, signs the challenge handed over by the page with a key
// kept in the Android Keystore; the page gets the public key to check it.
final class BioBridge {
    private static final String ALIAS = "du_attendance_v1";
    private final Activity act;
    private final WebView web;

    BioBridge(Activity a, WebView w) {
        this.act = a;
        this.web = w;
    }

    // Only respond to pages on the app's own domain.
    private boolean ours() {
        // JavaScript interface methods run off the UI thread, but getUrl must be read on it, so
        // the URL is fetched there and handed back through a one-element array guarded by lk.
        final String[] u = {null};
        final Object lk = new Object();
        try {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lk) {
                        u[0] = web.getUrl();
                        lk.notifyAll();
                    }
                }
            });
            // The null check skips waiting if the runnable already ran, because a notifyAll sent
            // before the wait would be missed. After a 1.5 second timeout or an interrupt, u[0]
            // stays null and the check fails.
            synchronized (lk) {
                if (u[0] == null) lk.wait(1500);
            }
        } catch (InterruptedException e) {}
        // If the base is unset or empty, no page is accepted.
        if (u[0] == null || Http.base == null || Http.base.isEmpty()) return false;
        Uri pu = Uri.parse(u[0]);
        Uri bu = Uri.parse(Http.base);
        // Both hosts pass through Http.noWww before comparison, and schemes compare
        // case-insensitively. A page URL without a scheme becomes the text "null" here instead of
        // throwing.
        return pu.getHost() != null
                && Http.noWww(pu.getHost()).equals(Http.noWww(bu.getHost()))
                && String.valueOf(pu.getScheme()).equalsIgnoreCase(bu.getScheme());
    }

    // none | ok | old
    @JavascriptInterface
    public String status() {
        // Below API 28 there is no BiometricPrompt, and sign refuses for the same reason.
        if (Build.VERSION.SDK_INT < 28) return "old";
        // From API 30 only weak biometrics are asked about, the same class sign passes to
        // setAllowedAuthenticators.
        if (Build.VERSION.SDK_INT >= 30) {
            BiometricManager bm = act.getSystemService(BiometricManager.class);
            return bm != null && bm.canAuthenticate(
                       BiometricManager.Authenticators.BIOMETRIC_WEAK)
                       == BiometricManager.BIOMETRIC_SUCCESS ? "ok" : "none";
        }
        if (Build.VERSION.SDK_INT == 29) {
            BiometricManager bm = act.getSystemService(BiometricManager.class);
            return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
                       ? "ok" : "none";
        }
        // API 28 has no BiometricManager, so "ok" is assumed and any real lack shows up later as
        // an authentication error.
        return "ok"; // API 28
    }

    // A readable device name: manufacturer and model.
    @JavascriptInterface
    public String device() {
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    // Public key (X.509, base64) of our device key, so our signatures can be
    // verified. Created on first use.
    @JavascriptInterface
    public String publicKey() {
        // An empty string covers both a page on another site and any keystore failure.
        if (!ours()) return "";
        try {
            KeyStore ks = keyStore();
            Certificate c = ks.getCertificate(ALIAS);
            return Base64.encodeToString(c.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * load(null) opens the Android Keystore without a file. The pair is generated only when ALIAS
     * is absent, so later calls reuse one P-256 key whose SHA-256 digest matches SHA256withECDSA
     * in sign.
     */
    private KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build();
            kpg.initialize(spec);
            kpg.generateKeyPair();
        }
        return ks;
    }

    // Show the phone's fingerprint/face prompt, then sign the token the page
    // handed us and call back to the named function with the signature.
    @JavascriptInterface
    public void sign(final String challenge, String cb) {
        // Keeps only letters, digits and underscores so the name can be pasted into script, e.g.
        // "done();x" becomes "donex". If nothing is left, answer does nothing at all.
        final String fn = cb == null ? "" : cb.replaceAll("[^A-Za-z0-9_]", "");
        if (!ours() || fn.isEmpty() || Build.VERSION.SDK_INT < 28) {
            answer(fn, null, "Not available here.");
            return;
        }
        // The prompt is built and shown on the UI thread. Every outcome is reported back through
        // answer.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    BiometricPrompt.Builder b = new BiometricPrompt.Builder(act)
                        .setTitle("Check-in")
                        .setSubtitle("Confirm it is you with your fingerprint or face");
                    if (Build.VERSION.SDK_INT >= 30) {
                        b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
                    }
                    // Cancel reports back to the page.
                    b.setNegativeButton("Cancel", act.getMainExecutor(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                answer(fn, null, "Cancelled.");
                            }
                        });
                    // The CancellationSignal is not kept, so only the user or the system can end
                    // the prompt.
                    b.build().authenticate(new CancellationSignal(), act.getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                                try {
                                    KeyStore ks = keyStore();
                                    PrivateKey pk = (PrivateKey) ks.getKey(ALIAS, null);
                                    Signature s = Signature.getInstance("SHA256withECDSA");
                                    s.initSign(pk);
                                    // A verifier must rebuild these exact UTF-8 bytes, e.g.
                                    // challenge "abc" gives "du-attendance:abc", and a null
                                    // challenge gives "du-attendance:null".
                                    s.update(("du-attendance:" + challenge)
                                        .getBytes(StandardCharsets.UTF_8));
                                    String sig = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
                                    answer(fn, sig, null);
                                } catch (Exception e) {
                                    answer(fn, null, "The phone could not sign: " + e.getMessage());
                                }
                            }
                            @Override
                            public void onAuthenticationError(int code, CharSequence msg) {
                                String m = String.valueOf(msg);
                                // These two codes get a setup hint. Other errors pass the system
                                // message through.
                                if (code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                                        || code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT) {
                                    m = "Set up a fingerprint or face unlock in the phone's Settings first.";
                                }
                                answer(fn, null, m);
                            }
                        });
                } catch (Exception e) {
                    // Catches failures while building or showing the prompt.
                    answer(fn, null, "Fingerprint / face is not available: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Builds window.fn&&window.fn(sig,err), so a function the page lacks is skipped. The signature
     * is unwrapped base64 and sits safely in single quotes, and the error is quoted by
     * JSONObject.quote. For example, fn "onSig" with "Cancelled." gives
     * window.onSig&&window.onSig(null,"Cancelled.").
     */
    private void answer(final String fn, final String sig, final String err) {
        if (fn.isEmpty()) return;
        final String js = "window." + fn + "&&window." + fn + "("
            + (sig == null ? "null" : "'" + sig + "'") + ","
            + (err == null ? "null" : JSONObject.quote(err)) + ")";
        // evaluateJavascript must run on the UI thread, but answer is reached from both background
        // and main threads.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web.evaluateJavascript(js, null);
            }
        });
    }
}
