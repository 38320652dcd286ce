/*
 * Robolectric tests for Push, which registers the messaging token with the site and shows pushed
 * messages as notifications. Tests reach it through screens whose role comes from the stub Site,
 * or call Push.sync, onNewToken and onMessageReceived directly. The sent role is kept in the "app"
 * preferences under push_role, and push_at holds the time of the last send. count() tells whether
 * a given token or text reached the send or forget endpoint.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Registration and removal endpoints; each request body carries the token.
     */
    private static final String SEND = "/api/v1/app/push-token", FORGET = "/api/v1/app/push-token/forget";
    private Site site;
    private Context c;

    @Before public void up() throws Exception {
        site = new Site();
        c = RuntimeEnvironment.getApplication();
    }

    @After public void down() { site.close(); }

    /** How many requests to the uri carried the text. */
    private int count(String uri, String text) {
        int n = 0;
        // Locked because the stub's thread adds requests while the test reads them.
        synchronized (site.got) { for (Site.Req r : site.got) if (r.uri.equals(uri) && r.body.contains(text)) n++; }
        return n;
    }

    private ActivityController<ScreenActivity> screen(String path) {
        return Robolectric.buildActivity(ScreenActivity.class, new Intent(c, ScreenActivity.class).putExtra("path", path)).setup();
    }

    /** Job 19 through the screens: a signed-in screen sends the token; the screen a sign-out starts forgets it. */
    @Test public void signedInScreenSendsTheTokenAndSignOutForgetsIt() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        site.json("/", "{\"role\":\"member\",\"blocks\":[]}");
        ActivityController<ScreenActivity> a = screen("/");
        // The role is known only after the page loads, so pause and resume afterwards to reach the
        // resume-time send.
        Site.until(() -> "member".equals(ScreenActivity.lastRole));
        a.pause().resume();
        Site.until(() -> count(SEND, token) == 1);
        assertEquals("android", new JSONObject(site.last(SEND).body).getString("platform"));

        // A restart while signed in: the first resume comes before the role is known and forgets nothing.
        Site.freshApp();
        screen("/");
        assertEquals("member", c.getSharedPreferences("app", 0).getString("push_role", ""));
        Site.until(() -> "member".equals(ScreenActivity.lastRole));

        site.json("/logout", "{\"role\":\"guest\",\"blocks\":[]}");
        ScreenActivity out = screen("/logout").get();
        // The logout page answers as guest; the screen it starts is the one whose resume forgets
        // the token, while the send count stays at one.
        Site.until(() -> shadowOf(out).peekNextStartedActivity() != null);
        Robolectric.buildActivity(ScreenActivity.class, shadowOf(out).getNextStartedActivity()).setup();
        Site.until(() -> count(FORGET, token) == 1);
        assertEquals(1, count(SEND, token));
    }

    /** The same role is sent again only after 12 hours. */
    @Test public void sameRoleIsSentAgainAfter12Hours() {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Push.sync(c, "member");
        Site.until(() -> count(SEND, token) == 1);
        Push.sync(c, "member");
        // The second sync sent nothing; pushing push_at back 13 hours puts it past the 12-hour
        // window, so the third sends again.
        c.getSharedPreferences("app", 0).edit().putLong("push_at", System.currentTimeMillis() - 13L * 3600 * 1000).apply();
        Push.sync(c, "member");
        Site.until(() -> count(SEND, token) == 2);
    }

    @Test public void newTokenIsSentOnlyWhileARoleIsOnRecord() {
        Push push = Robolectric.buildService(Push.class).create().get();
        // No role is on record yet, so "before" is never sent; after sync records member, "fresh"
        // is.
        push.onNewToken("before");
        Push.sync(c, "member");
        push.onNewToken("fresh");
        Site.until(() -> count(SEND, "fresh") == 1);
        assertEquals(0, count(SEND, "before"));
    }

    @Test public void messageIsShownAsANotification() {
        Push push = Robolectric.buildService(Push.class).create().get();
        site.json("/api/v1/app/updates", "{\"who\":\"a\",\"items\":[]}");
        // The first check records the feed, still empty, as last seen.
        Live.check(c, false);                       // the feed as the app last saw it
        // A message with no data shows nothing, so only the one below is counted.
        push.onMessageReceived(new RemoteMessage(new HashMap<String, String>()));
        Map<String, String> d = new HashMap<>();
        d.put("key", "m1");
        d.put("title", "Payment received");
        d.put("href", "/payments/9");
        push.onMessageReceived(new RemoteMessage(d));
        ShadowNotificationManager nm = shadowOf(c.getSystemService(NotificationManager.class));
        assertEquals(1, nm.size());
        // The notification id is the key's hashCode, so a repeated key reuses the same id.
        Notification n = nm.getNotification("m1".hashCode());
        assertEquals("Payment received", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/payments/9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(ScreenActivity.EXTRA_PATH));

        // The next check finds the pushed item in the feed and does not announce it again.
        c.getSystemService(NotificationManager.class).cancelAll();
        site.json("/api/v1/app/updates", "{\"who\":\"a\",\"items\":[{\"key\":\"m1\",\"title\":\"Payment received\"}]}");
        // The feed now holds m1, already notified by the push, so the check adds no notification.
        Live.check(c, true);
        assertEquals(0, nm.size());
    }
}
