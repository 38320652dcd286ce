/*
 * Robolectric tests that build WebActivity with a "url" extra, then drive the WebView's client,
 * chrome client, download listener and JavaScript bridge by hand, checking what the activity
 * starts, toasts and evaluates. The helpers give the WebView and fake link and file-picker
 * requests. The static WebActivity.cameBack, WebActivity.webOnly and the Http server setting keep
 * state beyond one activity, so each test sets the parts it checks before acting.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so the WebView exists and has had its first loadUrl
     * by the time this returns.
     */
    private WebActivity open(String url) {
        Intent i = new Intent(app, WebActivity.class).putExtra("url", url);
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, i);
        return c.setup().get();
    }

    /**
     * Relies on the WebView being the first child of the content frame; a layout that wraps it
     * would make this cast fail.
     */
    private static WebView web(Activity a) {
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A main-frame GET with a user gesture and no headers; only the URL differs between calls, so
     * each override decision rests on the URL alone.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Open mode for any type; createIntent gives the GET_CONTENT intent that the activity may
     * start for a result.
     */
    private static WebChromeClient.FileChooserParams picker() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /** Job 6: session, links, downloads, file inputs, Back, and the path remembered as web-only. */
    @Test public void webShellShowsTheSitePageWithTheNativeSession() throws Exception {
        try (Site site = new Site()) {
            // The cookie is set on the native sign-in, before any WebView exists, so the later
            // CookieManager check shows the session being handed to the web side.
            site.page("/login", 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8), "Set-Cookie", "sid=abc; Path=/");
            Http.get(site.url() + "/login");
            // No path is remembered as web-only until the shell has closed over it.
            assertFalse(WebActivity.webOnly("/claims/form"));

            // The query string is kept, so the loaded URL must match exactly, step=2 included.
            WebActivity a = open(site.url() + "/claims/form?step=2");
            WebView w = web(a);
            ShadowWebView sw = Shadows.shadowOf(w);
            assertEquals(site.url() + "/claims/form?step=2", sw.getLastLoadedUrl());
            assertTrue(CookieManager.getInstance().getCookie(site.url()).contains("sid=abc"));
            assertTrue(w.getSettings().getJavaScriptEnabled() && w.getSettings().getDomStorageEnabled());

            // Links: pages stay, tel: leaves to another app, a scheme nothing handles gets no_app.
            ShadowActivity sa = Shadows.shadowOf(a);
            // False lets the WebView load the site's own page itself; true means the activity
            // handled it.
            assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(w, link(site.url() + "/x")));
            assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w, link("tel:03001234567")));
            Intent tel = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tel.getAction());
            assertEquals("tel:03001234567", tel.getDataString());
            // With activity checking on, starting an intent that nothing resolves throws, which is
            // the case that must end in the no_app toast; it is turned off again so later starts
            // in this test are not checked.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            sw.getWebViewClient().shouldOverrideUrlLoading(w, link("whatsapp://send?text=hi"));
            assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

            // A download goes to DownloadManager with the page's cookies.
            sw.getDownloadListener().onDownloadStart(site.url() + "/files/policy.pdf", "UA", "attachment; filename=policy.pdf", "application/pdf", 10);
            ShadowDownloadManager dm = Shadows.shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
            assertEquals(1, dm.getRequestCount());
            ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(dm.getRequest(0));
            assertEquals(site.url() + "/files/policy.pdf", r.getUri().toString());
            // The file name comes from the Content-Disposition value, placed in the public
            // Download folder.
            assertTrue(r.getDestination().toString().endsWith("/Download/policy.pdf"));
            // The Cookie header carries the page's session from CookieManager, so the download is
            // fetched as the signed-in user.
            assertTrue(r.getRequestHeaders().contains(android.util.Pair.create("Cookie", "sid=abc")));
            assertEquals(app.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());

            // File inputs: the picker's result goes back to the page; a cancel answers null.
            Uri[][] got = new Uri[1][];
            // A one-slot array lets the lambda store the answer, since a captured local must be
            // effectively final.
            ValueCallback<Uri[]> cb = v -> got[0] = v;
            Uri doc = Uri.parse("content://docs/1");
            assertTrue(sw.getWebChromeClient().onShowFileChooser(w, cb, picker()));
            // The result is returned against the same intent the chrome client started, which is
            // how the activity routes it back to the pending callback.
            sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
            assertArrayEquals(new Uri[]{doc}, got[0]);
            sw.getWebChromeClient().onShowFileChooser(w, cb, picker());
            // A cancel with no data must still answer, with null; got[0] going from the earlier
            // array to null shows the callback ran again.
            sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertNull(got[0]);

            // Back: first through the page history, then the shell closes over the native screen.
            sa.setIsTaskRoot(false);
            sw.pushEntryToHistory(site.url() + "/claims/form?step=2");
            sw.pushEntryToHistory(site.url() + "/claims/done");
            // cameBack is static and outlives an activity, so it is cleared before the check.
            WebActivity.cameBack = false;
            // Two history entries let the first Back step back inside the page (one goBack) rather
            // than close.
            a.onBackPressed();
            assertEquals(1, sw.getGoBackInvocations());
            assertFalse(a.isFinishing());
            a.onBackPressed();
            assertTrue(a.isFinishing() && WebActivity.cameBack);
            // The closed page's path is remembered without its query: /claims/form and
            // /claims/form?step=1 both match, but the parent /claims does not.
            assertTrue(WebActivity.webOnly("/claims/form"));
            assertTrue(WebActivity.webOnly("/claims/form?step=1"));
            assertFalse(WebActivity.webOnly("/claims"));
        }
    }

    /** As the task's root, a first Back only warns; a second within 2 s closes. */
    @Test public void rootWebShellClosesOnASecondBackWithinTwoSeconds() {
        // The server is set so the shell treats portal.example as the site; nothing is fetched,
        // since the shadow WebView only records loads.
        Http.init(app);
        Http.setServer("https://portal.example");
        WebActivity a = open("https://portal.example/");
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // The first Back at the root only shows the exit_again toast; the second, within the
        // window, finishes.
        assertEquals(app.getString(R.string.exit_again), ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Job 7: a page of the site gets its answer through the callback; another site is refused. */
    @Test public void checkInBridgeAnswersTheSiteAndRefusesOthers() {
        Http.init(app);
        Http.setServer("https://portal.example");
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        WebActivity a = open("https://www.portal.example/hr/checkin");
        ShadowWebView sw = Shadows.shadowOf(web(a));
        BioBridge bio = (BioBridge) sw.getJavascriptInterface("AppBio");
        assertEquals("ok", bio.status());
        assertFalse(bio.device().isEmpty());

        // The callback name "done();x" reaches the page as "donex": the "(", ")" and ";" are
        // dropped before it is put into script.
        bio.sign("c1", "done();x");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "none");
        // The answer is posted to the main looper; idling runs it so evaluateJavascript is
        // recorded.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.donex&&window.donex(null,\"Set up a fingerprint or face unlock in the phone's Settings first.\")",
                sw.getLastEvaluatedJavascript());

        // Making another site the current page shows the bridge checks the page at call time:
        // publicKey gives "" and sign answers with a refusal rather than a prompt.
        sw.pushEntryToHistory("https://evil.example/page");
        assertEquals("", bio.publicKey());
        bio.sign("c2", "done");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.done&&window.done(null,\"Not available here.\")", sw.getLastEvaluatedJavascript());
    }
}
