package pk.melvifen.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * The web shell: shows in a WebView what the native screens leave to the web, with the same
 * session as the native requests. Started with the absolute URL in the "url" extra.
 */
public class WebActivity extends Activity {
    private static final int REQ_FILES = 51;
    /**
     * Set when the web shell closes. The ScreenActivity below reads and clears it in onResume,
     * takes the WebView's cookies back and reloads, so a sign-in made here counts there too.
     */
    static boolean cameBack = false;
    /** Site paths (without query) this process has handed to the web shell. */
    private static final Set<String> handed = new HashSet<>();

    /**
     * Paths the native renderer leaves to the WebView: once a site path went to the web shell,
     * the next tap on it opens the web shell at once instead of a native screen that hands over.
     */
    static boolean webOnly(String path) { return handed.contains(noQuery(path)); }

    private static String noQuery(String path) {
        int q = path.indexOf('?');
        return q < 0 ? path : path.substring(0, q);
    }

    private WebView web;
    private ValueCallback<Uri[]> files;
    private long backAt = 0;

    @Override protected void onCreate(Bundle b) {
        setTheme(Ui.apply(this));
        super.onCreate(b);
        // The process may start here (restored after it was killed), so the address and the
        // session are read again.
        Http.init(this);
        String url = getIntent().getStringExtra("url");
        if (Http.sameSite(url)) handed.add(noQuery(Http.pathOf(url)));
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // BioBridge answers only pages of the site itself.
        web.addJavascriptInterface(new BioBridge(this, web), "AppBio");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(java.util.Locale.ROOT);
                if (scheme.equals("http") || scheme.equals("https")) return false;
                // tel:, mailto:, whatsapp:, intent: … belong to other apps.
                try {
                    Intent i = scheme.equals("intent") ? Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                            : new Intent(Intent.ACTION_VIEW, u);
                    startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException | java.net.URISyntaxException e) {
                    toast(Ui.str(WebActivity.this, R.string.no_app));
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser still waiting is answered first, so that page is not left hanging.
                if (files != null) files.onReceiveValue(null);
                files = cb;
                try {
                    startActivityForResult(p.createIntent(), REQ_FILES);
                } catch (ActivityNotFoundException e) {
                    // false hands the callback back to the WebView, which then answers it.
                    files = null;
                    return false;
                }
                return true;
            }
        });
        web.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String u, String agent, String disposition, String mime, long length) {
                String name = URLUtil.guessFileName(u, disposition, mime);
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(u))
                        .setMimeType(mime)
                        // The page's cookies, so a file behind the sign-in downloads too.
                        .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(u))
                        .addRequestHeader("User-Agent", agent)
                        .setTitle(name)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
                toast(Ui.str(WebActivity.this, R.string.downloading));
            }
        });
        setContentView(web);
        Http.toWebView();
        web.loadUrl(url);
    }

    @Override protected void onActivityResult(int req, int res, Intent d) {
        super.onActivityResult(req, res, d);
        if (req != REQ_FILES || files == null) return;
        // The picked file, or null for a cancel, which the page takes as "no file". This is what
        // FileChooserParams.parseResult gives, read here so the result does not depend on the
        // WebView provider that call goes through.
        Uri u = res == RESULT_OK && d != null ? d.getData() : null;
        files.onReceiveValue(u == null ? null : new Uri[]{u});
        files = null;
    }

    /** The app lock counts time here as ScreenActivity does: stamped on pause, asked again after 2 minutes away. */
    @Override protected void onPause() { super.onPause(); LockActivity.lastPause = System.currentTimeMillis(); }

    @Override protected void onResume() {
        super.onResume();
        if (LockActivity.enabled(this) && LockActivity.lastPause > 0
                && System.currentTimeMillis() - LockActivity.lastPause > 120000) {
            LockActivity.unlocked = false; LockActivity.lastPause = 0;
            startActivity(new Intent(this, LockActivity.class));
        }
    }

    /**
     * Back goes through the page history first. At its start the shell closes, except as the
     * task's root (a first screen that was web-only): there a second Back within 2 s is needed.
     */
    @Override public void onBackPressed() {
        if (web.canGoBack()) { web.goBack(); return; }
        long now = System.currentTimeMillis();
        if (isTaskRoot() && now - backAt > 2000) {
            backAt = now;
            toast(Ui.str(this, R.string.exit_again));
            return;
        }
        cameBack = true;
        finish();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
